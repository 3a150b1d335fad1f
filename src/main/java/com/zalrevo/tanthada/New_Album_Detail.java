/*
 * Shows one album's or singer's songs and hands the chosen playlist back to the screen that opened
 * it. onCreate reads the intent extras (type, id, name, image, image_id), records a view by
 * raising counters in Firestore, wires the collapsing toolbar and both tap handlers, then calls
 * loadSongs. loadSongs queries Seishak_Audio and fills both the songs list for the adapter and
 * playlistJson. Both tap paths return the whole playlistJson as a string plus a start index under
 * result code 101 and finish, so songs and playlistJson must keep the same order.
 */
package com.zalrevo.tanthada;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class New_Album_Detail extends AppCompatActivity {

    // Declaring the View components. Firestore and Variables.
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Built in onCreate around the songs list, so it renders whatever loadSongs appends.
     */
    SongAdapter adapter;
    /**
     * Created with new rather than launched; it is used only for its date-key methods.
     */
    New_Dashboard dashboard;
    Bundle extras;
    FirebaseFirestore db;
    RecyclerView recyclerView;
    /**
     * Twenty fallback artworks: image_id indexes this array for the header, and loadSongs cycles
     * songs through it in order.
     */
    int[] images = {R.mipmap.im1, R.mipmap.im2, R.mipmap.im3, R.mipmap.im4, R.mipmap.im5,
            R.mipmap.im6, R.mipmap.im7, R.mipmap.im8, R.mipmap.im20, R.mipmap.im9,
            R.mipmap.im10, R.mipmap.im11, R.mipmap.im12, R.mipmap.im13, R.mipmap.im14,
            R.mipmap.im21, R.mipmap.im19, R.mipmap.im16, R.mipmap.im17, R.mipmap.im18};
    /**
     * Parallel to playlistJson: entry n of each describes the same song.
     */
    ArrayList<Song> songs = new ArrayList<>();
    /**
     * Serialised into the data result extra; positions here are the index values returned to the
     * caller.
     */
    JSONArray playlistJson = new JSONArray();

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_album);

        // Declarations
        dashboard = new New_Dashboard();
        // Set the custom toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull fails at once if the toolbar did not become the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Firebase firestore
        db = FirebaseFirestore.getInstance();

        // Get the arguments from the intent
        extras = getIntent().getExtras();

        // Set the image based on whether it's a local resource or a remote URL
        if (extras.getString("image").equals("NaN"))
            ((ImageView) findViewById(R.id.image)).setImageResource(images[extras.getInt("image_id")]);
        else
            Glide.with(this).load(extras.getString("image")).into((ImageView) findViewById(R.id.image));

        // Update the album/singer Firebase's Document data
        Map<String, Object> docData = new HashMap<>();
        // The same docData map, with name, image and the increment, is reused for all eight daily
        // writes below.
        docData.put("name", extras.getString("name"));
        docData.put("image", extras.getString("image"));
        // The increment is applied on the server; on a field or document that does not exist yet
        // it starts from 0, so the first view stores count 1.
        docData.put("count", FieldValue.increment(1));

        // Checking it's an album or singer detail page
        if (extras.getString("type").equals("album")) {
            // One visit is merged into the Top_Album documents under the keys from todayDate() and
            // dateAfter1Day() through dateAfter7Days(), adding 1 to eight counters. Merge keeps
            // any other fields and creates a missing document.
            db.collection("Seishak_DailyData").document(dashboard.todayDate()).collection("Top_Album").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter1Day()).collection("Top_Album").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter2Days()).collection("Top_Album").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter3Days()).collection("Top_Album").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter4Days()).collection("Top_Album").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter5Days()).collection("Top_Album").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter6Days()).collection("Top_Album").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter7Days()).collection("Top_Album").document(extras.getString("id")).set(docData, SetOptions.merge());
            // Unlike set, update fails when the Seishak_Album document does not exist, and with no
            // listener attached that failure is not reported.
            db.collection("Seishak_Album").document(extras.getString("id")).update("count", FieldValue.increment(1));
        } else {
            // Any type other than album is treated as a singer and written under Top_Singers with
            // the same eight date keys.
            db.collection("Seishak_DailyData").document(dashboard.todayDate()).collection("Top_Singers").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter1Day()).collection("Top_Singers").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter2Days()).collection("Top_Singers").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter3Days()).collection("Top_Singers").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter4Days()).collection("Top_Singers").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter5Days()).collection("Top_Singers").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter6Days()).collection("Top_Singers").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_DailyData").document(dashboard.dateAfter7Days()).collection("Top_Singers").document(extras.getString("id")).set(docData, SetOptions.merge());
            db.collection("Seishak_Singers").document(extras.getString("id")).update("count", FieldValue.increment(1));
        }

        // Set up a listener for when the app bar is scrolled
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        // verticalOffset runs from 0 when expanded down to minus getTotalScrollRange when fully
        // collapsed. With a range of 300, an offset of -300 sums to 0 and shows the name, while
        // -299 keeps the one-space title.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // Show the title in the app bar only when it's scrolled down
                if (appBarLayout.getTotalScrollRange() + verticalOffset == 0)
                    collapsingToolbar.setTitle(extras.getString("name"));
                else
                    collapsingToolbar.setTitle(" ");
            }
        });

        // Set up a listener for the play button
        findViewById(R.id.mbplay).setOnClickListener(new View.OnClickListener() {

            // Handle click events
            @Override
            public void onClick(View v) {

                // Return the playlist data to the calling activity, starting at the first song
                Intent result = new Intent();
                // Index 0 starts playback from the first song in playlistJson; if loadSongs has
                // not finished, data is the empty array [].
                result.putExtra("index", 0);
                result.putExtra("data", playlistJson.toString());
                // Result code 101 sets this screen's result apart from the 110 that
                // New_Downloaded_song returns.
                setResult(101, result);
                finish();
            }
        });

        // Set up the song adapter to handle song click events
        adapter = new SongAdapter(songs, this, new SongAdapter.OnSongClickListener() {

            // Handle when a song is clicked
            @Override
            public void onItemClick(SongAdapter.SongViewHolder holder, int position) {

                // Return the playlist data to the calling activity, starting at the clicked song
                Intent result = new Intent();
                // The adapter position doubles as the playlist index because songs and
                // playlistJson are filled in the same order.
                result.putExtra("index", position);
                result.putExtra("data", playlistJson.toString());
                setResult(101, result);
                finish();

            }
        });

        loadingIndicator = findViewById(R.id.avi);

        // Set up a RecyclerView with a GridLayoutManager to display the song data
        recyclerView = findViewById(R.id.list);
        // A span count of 1 lays the grid out as a single-column list.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        // Load the song data from the Firebase Firestore database
        loadSongs();
    }

    /**
     * Called from onCreate after loadingIndicator, adapter and extras are set, because the
     * callback uses all three. Results are appended to the lists, not swapped in.
     */
    public void loadSongs() {

        // Show the loading indicator while data is being fetched
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();

        CollectionReference songsCollection = db.collection("Seishak_Audio");
        // The field named by the type extra must equal the name extra: type album with name X
        // matches songs whose album field is X.
        Query query = songsCollection.whereEqualTo(extras.getString("type"), extras.getString("name"));

        // The completion listener runs on the main thread, so views and the adapter can be updated
        // directly.
        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {

                // Hide the loading indicator once the data has finished fetching
                loadingIndicator.setVisibility(View.GONE);
                // The indicator is hidden whether or not the query worked; on failure the list
                // simply stays empty.
                loadingIndicator.hide();

                // Check if the task was successful
                if (task.isSuccessful()) {

                    // Index into the placeholder images, cycling through them
                    int i = 0;

                    // Iterate through each document in the collection and add the song data to the songs ArrayList
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        // Wraps the artwork index: with 20 images, the 21st song gets images[0]
                        // again.
                        if (i == images.length)
                            i = 0;
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // org.json drops a key whose value is null, so a missing Firestore
                            // field is absent from the JSON rather than stored as null.
                            jsonObject.put("music", document.getString("music"));
                            jsonObject.put("album", document.getString("album"));
                            jsonObject.put("lyrics", document.getString("lyrics"));
                            jsonObject.put("image", document.getString("image"));
                            jsonObject.put("singer", document.getString("singer"));
                            jsonObject.put("othersinger", document.getString("othersinger"));
                            jsonObject.put("title", document.getString("title"));
                            jsonObject.put("songUrl", document.getString("songUrl"));
                            jsonObject.put("isDownload", document.getBoolean("isDownload"));
                            jsonObject.put("id", document.getId());
                            // getLong returns null for a missing field, and the catch covers only
                            // JSONException, so a document without count or slno ends the loop
                            // with a NullPointerException.
                            jsonObject.put("count", document.getLong("count").intValue());
                            jsonObject.put("slno", document.getLong("slno").intValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Added even when a put failed, which keeps playlistJson the same length
                        // as songs.
                        playlistJson.put(jsonObject);

                        songs.add(new Song(
                                document.getString("title"),
                                document.getString("singer"),
                                document.getString("songUrl"),
                                document.getString("image"),
                                document.getString("music"),
                                document.getString("lyrics"),
                                document.getString("album"),
                                document.getId(),
                                images[i],
                                document.getBoolean("isDownload"),
                                document.getLong("count").intValue(),
                                document.getLong("slno").intValue(),
                                document.getString("othersinger")
                        ));
                        // Advanced once per document, so song n uses images[n % 20].
                        i += 1;
                    }
                    // One refresh after the whole result is added, rather than one per song.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
