/*
 * Lists the audio files in the device's shared media store and hands the chosen one back to the
 * calling activity. onCreate sets up optional ads and the ListView. requestStoragePermission then
 * either loads at once or asks for read access, and onRequestPermissionsResult loads once access
 * is granted. loadSongs fills the display lists titles and artists plus a parallel JSON array,
 * songs, in the same order, so a row's position is also its index into songs. A tap returns that
 * position together with the whole array as a JSON string.
 */
package com.zalrevo.tanthada;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class New_Offline_song extends AppCompatActivity {

    /**
     * Reads titles and artists of the enclosing activity, so it shows whatever loadSongs has
     * appended so far.
     */
    OfflineSongAdapter adapter = new OfflineSongAdapter();
    /**
     * Twenty placeholder images; loadSongs stores only a position in this array under the "bitmap"
     * key, not a resource id.
     */
    int imageIds[] = new int[]{R.mipmap.im1, R.mipmap.im2, R.mipmap.im3, R.mipmap.im4, R.mipmap.im5, R.mipmap.im6, R.mipmap.im7,
            R.mipmap.im8, R.mipmap.im20, R.mipmap.im9, R.mipmap.im10, R.mipmap.im11, R.mipmap.im12, R.mipmap.im13, R.mipmap.im14
            , R.mipmap.im21, R.mipmap.im19, R.mipmap.im16, R.mipmap.im17, R.mipmap.im18};
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> artists = new ArrayList<>();
    /**
     * One object per track, holding the same keys a song record carries; fields unknown for a
     * local file hold empty strings, zero or false.
     */
    JSONArray songs=new JSONArray();
    AppPreferences prefs;

    private void loadSongs() {
        // Rows come back sorted by title ignoring case, even though TITLE is not among the fetched
        // columns; DATA is the file path later stored as songUrl.
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DATA
                }, null, null,
                "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC");
        // imageIndex wraps at the array length of 20, so the first song gets placeholder 0, the
        // twentieth gets 19 and the twenty-first gets 0 again.
        int imageIndex = 0;
        while (cursor.moveToNext()) {
            // cycle through the placeholder images
            if (imageIndex == imageIds.length) {
                imageIndex = 0;
            }
            // The artist falls back to "Unknown" when either the artist or the display name is
            // empty; only when both are present is the stored artist used.
            String name = "Unknown";
            if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))) || cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)).isEmpty()) {

            } else {
                name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
            }
            titles.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
            artists.add(name);
            try {
                JSONObject songObject=new JSONObject();
                songObject.put("title",cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                songObject.put("singer",name);
                // Parsing the path as a Uri and turning it back into a string leaves the file path
                // text in songUrl.
                songObject.put("songUrl",Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))).toString());
                songObject.put("album","");
                songObject.put("id","");
                songObject.put("bitmap",imageIndex);
                songObject.put("image","");
                songObject.put("isDownload",false);
                songObject.put("count",0);
                songObject.put("lyrics","");
                songObject.put("slno",0);
                songObject.put("music","");
                songs.put(songObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            imageIndex++;
        }
        // Refreshes the list once, after every cursor row has been read.
        adapter.notifyDataSetChanged();
        cursor.close();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // onBackPressed finishes this activity, so the up arrow behaves like the back button.
        return super.onSupportNavigateUp();
    }


    /**
     * Loads straight away when read access is already granted; otherwise the answer arrives in
     * onRequestPermissionsResult under request code 105.
     */
    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(New_Offline_song.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(New_Offline_song.this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 105);
        else {
            loadSongs();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_offline_songs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs=new AppPreferences(this);
        if (prefs.isAdsEnabled()) {
            MobileAds.initialize(this, getString(R.string.ads_id));

            AdView adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // The interstitial is shown from onAdLoaded as soon as it is ready; the other
            // callbacks do nothing.
            final InterstitialAd interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.ads_full));
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(interstitialRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLoaded() {
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked() {

                }
            });
        }
        else
        {
            // With ads turned off, the banner is taken out of the layout rather than just made
            // invisible.
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
        ListView listView = findViewById(R.id.current_listView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                // setResult has to come before finish for the caller to receive the index and the
                // full songs array under result code 110.
                intent.putExtra("index",position);
                intent.putExtra("data",songs.toString());
                setResult(110,intent);
                finish();
            }
        });

        // Runs last so that the adapter is already attached when loadSongs notifies it.
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 105: {
                // A denied or cancelled request, which arrives with empty grantResults, leaves the
                // list empty with no message.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadSongs();

                }
            }
        }
    }

    class OfflineSongAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Builds a new row on each call; DecimalFormat("00") pads the number, so position 0
            // shows "01", 9 shows "10" and 99 shows "100".
            View view = getLayoutInflater().inflate(R.layout.new_track_block, null);

            ((TextView)view.findViewById(R.id.count)).setText(new DecimalFormat("00").format(position+1));
            ((TextView)view.findViewById(R.id.track_name)).setText(titles.get(position));
            ((TextView)view.findViewById(R.id.track_tags)).setText(artists.get(position));
            return view;
        }
    }
}
