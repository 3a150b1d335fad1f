/*
 * Displays the current play queue, passed in as a JSON string, and returns the position of the
 * tapped entry. onCreate sets up an optional banner ad and parses the "data" extra into the
 * parallel titles and artists lists. It then attaches QueueAdapter and a click listener that
 * reports the index under result code 101 and closes the screen.
 */
package com.zalrevo.tanthada;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class New_Songs_in_queue extends AppCompatActivity {

    /**
     * Reads the activity's titles and artists, so rows exist only for the entries parsed in
     * onCreate.
     */
    QueueAdapter adapter=new QueueAdapter();
    ArrayList<String> titles=new ArrayList<>();
    ArrayList<String> artists=new ArrayList<>();
    AppPreferences prefs;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_current_playing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs=new AppPreferences(this);
        if (prefs.isAdsEnabled()) {
            MobileAds.initialize(this, getString(R.string.ads_id));

            AdView adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);


        }
        else
            findViewById(R.id.adView).setVisibility(View.GONE);
        Bundle extras=getIntent().getExtras();
        try {
            // Expects an array of objects with "title" and "singer" keys, the same shape
            // New_Offline_song builds. A parse failure is only logged and keeps any entries added
            // before it, so the list can end up empty or short.
            JSONArray queueData=new JSONArray(extras.getString("data"));

            for (int i = 0; i < queueData.length(); i++) {
                JSONObject object=queueData.getJSONObject(i);
                // Both lists grow together, so a row's position matches the queue index the caller
                // holds.
                artists.add(object.getString("singer"));
                titles.add(object.getString("title"));
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ListView listView=findViewById(R.id.current_listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setResult precedes finish so the caller receives the position; only the index is
                // sent back, not the queue itself.
                Intent intent=new Intent();
                intent.putExtra("index",position);
                setResult(101,intent);
                finish();
            }
        });
    }
    class QueueAdapter extends BaseAdapter {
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

            // A new row is inflated per call, and the count shows position plus one padded to two
            // digits, so the first row reads "01".
            View view = getLayoutInflater().inflate(R.layout.new_track_block, null);

            ((TextView)view.findViewById(R.id.count)).setText(new DecimalFormat("00").format(position+1));
            ((TextView)view.findViewById(R.id.track_name)).setText(titles.get(position));
            ((TextView)view.findViewById(R.id.track_tags)).setText(artists.get(position));
            return view;
        }
    }

}
