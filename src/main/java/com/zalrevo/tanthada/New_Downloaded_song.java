/*
 * Lists songs saved on the device and returns the chosen one as a playlist to the calling screen.
 * onCreate optionally sets up ads, then walks every row from SongDatabaseHelper. Rows that hasSong
 * accepts go into three parallel lists (ids, titles, singers) plus playlistJson; the rest are
 * deleted. The inner adapter renders the lists with a delete button that removes a song from the
 * database and from all four collections at the same position. A row tap returns playlistJson and
 * that position under result code 110.
 */
package com.zalrevo.tanthada;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

public class New_Downloaded_song extends AppCompatActivity {

    /**
     * Source of the saved rows; it also deletes a song's row and file, given its id and path.
     */
    SongDatabaseHelper dbHelper;
    // Ad Declartions
    AppPreferences prefs;
    /**
     * Created with the activity; it reads titles, singers and songIds directly, so those lists are
     * its data.
     */
    DownloadedSongAdapter adapter = new DownloadedSongAdapter();
    int[] images = {R.mipmap.im1, R.mipmap.im2, R.mipmap.im3, R.mipmap.im4, R.mipmap.im5,
            R.mipmap.im6, R.mipmap.im7, R.mipmap.im8, R.mipmap.im20, R.mipmap.im9,
            R.mipmap.im10, R.mipmap.im11, R.mipmap.im12, R.mipmap.im13, R.mipmap.im14,
            R.mipmap.im21, R.mipmap.im19, R.mipmap.im16, R.mipmap.im17, R.mipmap.im18};
    /**
     * Parallel lists: index n of each, and of playlistJson, is the same song.
     */
    ArrayList<String> titles = new ArrayList<>(), singers = new ArrayList<>(), songIds = new ArrayList<>();
    JSONArray playlistJson = new JSONArray();

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_downloaded_songs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Declaration
        dbHelper = new SongDatabaseHelper(this);

        prefs = new AppPreferences(this);

        AdView adView;

        // With ads disabled, nothing ad-related is set up and the banner view is taken out of the
        // layout.
        if (prefs.isAdsEnabled()) {
            // Ads Initilization
            MobileAds.initialize(this, getString(R.string.ads_id));
            // Init banner ads
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // Create an instance of the InterstitialAd class
            final InterstitialAd interstitialAd = new InterstitialAd(this);

            // Set the ad unit ID for the interstitial ad
            interstitialAd.setAdUnitId(getString(R.string.ads_full));

            // Load the interstitial ad
            interstitialAd.loadAd(new AdRequest.Builder().build());

            // Set an AdListener to handle ad events
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Show the interstitial ad
                    interstitialAd.show();
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }
            });
        } else {
            // Hide ad view
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        // Columns read below: 0 id, 1 title, 2 singer, 3 music, 4 lyrics, 5 album.
        Cursor cursor = dbHelper.getAllSongs();
        int i = 0;
        // Moving the cursor to next value from first
        while (cursor.moveToNext()) {
            // Wraps the artwork index at 20, as the album screen does.
            if (i == images.length)
                i = 0;
            // Adding value to arrayList from database
            if (dbHelper.hasSong(cursor.getString(0))) {
                // The id doubles as the file name in the .seishak folder of the app's external
                // files directory.
                songIds.add(cursor.getString(0));
                titles.add(cursor.getString(1));
                singers.add(cursor.getString(2));
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", cursor.getString(1));
                    jsonObject.put("singer", cursor.getString(2));
                    jsonObject.put("album", cursor.getString(5));
                    jsonObject.put("id", "");
                    // bitmap stores the artwork index rather than an image; id and image are empty
                    // and isDownload is false for these local entries.
                    jsonObject.put("bitmap", i);
                    jsonObject.put("image", "");
                    jsonObject.put("isDownload", false);
                    jsonObject.put("count", 0);
                    jsonObject.put("lyrics", cursor.getString(4));
                    jsonObject.put("slno", 0);
                    jsonObject.put("music", cursor.getString(3));
                    jsonObject.put("image", "");
                    // Points the player at the local file instead of a remote URL, in the form
                    // external files dir, then /.seishak/, then the id.
                    jsonObject.put("songUrl", getExternalFilesDir(null) + "/.seishak/" + cursor.getString(0));
                    playlistJson.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Rows that hasSong rejects are removed together with their file path during the
                // scan and never listed.
                dbHelper.deleteSong(cursor.getString(0), getExternalFilesDir(null) + "/.seishak/" + cursor.getString(0));
            }
            // Counted for every row, kept or deleted, so bitmap follows the cursor row, not the
            // list position.
            i += 1;
        }

        // Closed once the scan is done; everything needed has been copied into the lists.
        cursor.close();
        ListView currentListView = findViewById(R.id.current_listView);

        currentListView.setAdapter(adapter);

        currentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent result = new Intent();
                // position equals the playlist index while the lists stay aligned.
                result.putExtra("index", position);
                result.putExtra("data", playlistJson.toString());
                // 110 marks a result from this screen; the album screen returns 101.
                setResult(110, result);
                finish();
            }
        });
    }

    /**
     * getItem and getItemId return placeholders; rows are built from the position alone.
     */
    class DownloadedSongAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // A fresh row is inflated on every call. The number column shows position + 1 padded
            // to two digits: position 0 shows 01, position 11 shows 12, position 99 shows 100.
            view = getLayoutInflater().inflate(R.layout.new_track_block_delete, null);

            // Slno
            ((TextView) view.findViewById(R.id.count)).setText(new DecimalFormat("00").format(i + 1));

            // Title
            ((TextView) view.findViewById(R.id.track_name)).setText(titles.get(i));

            // Singer
            ((TextView) view.findViewById(R.id.track_tags)).setText(singers.get(i));

            // Delete button
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                // i is the position captured when this row was bound; the list is rebound after
                // each delete, so the remaining rows get their new positions.
                @Override
                public void onClick(View view) {
                    // Deleting Song
                    Toast.makeText(getApplicationContext(), "Delete", Toast.LENGTH_SHORT).show();
                    // Deleting song from sqLite database
                    dbHelper.deleteSong(songIds.get(i), getExternalFilesDir(null)
                            + "/.seishak/" + songIds.get(i));
                    // The id is read before these removals; removing at the same i from every list
                    // keeps them aligned and shifts later songs down by one.
                    titles.remove(i);
                    singers.remove(i);
                    songIds.remove(i);
                    // Keep the playlist aligned with the list positions
                    playlistJson.remove(i);
                    // Rebinds all rows so the numbering and click handlers use the new positions.
                    adapter.notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
