/*
 * Builds the home screen from a chain of Firestore queries, each started from the previous one's
 * completion callback: a version check, then the user's recent plays, today's most listened songs,
 * the newest uploads, today's top singers and today's top albums. Each result fills its own
 * RecyclerView or row layout. Taps hand a Song list to the hosting New_Dashboard through
 * setPlaylist and playSongAt. Singer and album taps open New_Album_Detail with request code 101,
 * and onActivityResult turns the returned JSON into a playlist.
 */
package com.zalrevo.tanthada;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    View rootView;
    RecyclerView recentRecycler,latestRecycler,singerRecycler,albumRecycler;
    FirebaseFirestore firestore;
    New_Dashboard dashboard;
    AppPreferences session;

    ArrayList<String> singers = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<Song> recentSongs = new ArrayList<>();
    ArrayList<Song> alldayTrending = new ArrayList<>();
    /**
     * Placeholder covers for songs without artwork. Every loader walks this array with a cover
     * index that wraps to 0 at its length of 20, so the 21st item reuses the first cover. The
     * adapters' lists get the bare index, while each Song gets the resource id taken from this
     * array.
     */
    int[] coverImageResIds = new int[]
            {
                    R.mipmap.im1,R.mipmap.im2,R.mipmap.im3,R.mipmap.im4,R.mipmap.im5, R.mipmap.im6,R.mipmap.im7,R.mipmap.im8,R.mipmap.im20
                    ,R.mipmap.im9,R.mipmap.im10,R.mipmap.im11,R.mipmap.im12,R.mipmap.im13,R.mipmap.im14
                    ,R.mipmap.im21,R.mipmap.im19,R.mipmap.im16,R.mipmap.im17,R.mipmap.im18
            };

    public HomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_home,container,false);
        this.session = new AppPreferences(getActivity());
        // The cast requires a New_Dashboard host; any other activity makes it throw
        // ClassCastException here.
        this.dashboard = (New_Dashboard) getActivity();
        this.firestore = FirebaseFirestore.getInstance();

        recentRecycler = this.rootView.findViewById(R.id.recent);
        recentRecycler.setHasFixedSize(true);
        recentRecycler.setItemViewCacheSize(5);
        recentRecycler.setDrawingCacheEnabled(true);

        latestRecycler = this.rootView.findViewById(R.id.latest);
        latestRecycler.setHasFixedSize(true);
        latestRecycler.setItemViewCacheSize(5);
        latestRecycler.setDrawingCacheEnabled(true);

        singerRecycler = this.rootView.findViewById(R.id.artist);
        singerRecycler.setHasFixedSize(true);
        singerRecycler.setItemViewCacheSize(5);
        singerRecycler.setDrawingCacheEnabled(true);

        albumRecycler = this.rootView.findViewById(R.id.album);
        albumRecycler.setHasFixedSize(true);
        albumRecycler.setItemViewCacheSize(5);
        albumRecycler.setDrawingCacheEnabled(true);

        // Starts the chain last, because every callback writes into the views assigned above.
        checkForUpdate();
        return this.rootView;
    }
    /**
     * The loading indicator is hidden only in loadTopAlbums. So a failed query here, or the
     * update-dialog branch, stops the chain with the indicator still shown.
     */
    public void checkForUpdate()
    {
        dashboard.showLoading();
        firestore.collection("Seishak_Update").limit(1).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful())
                {
                    for (QueryDocumentSnapshot document: task.getResult()) {

                        // Any version other than "5.0" asks the user to update
                        if(document.getString("vr").equals("5.0"))
                        {loadRecentSongs();
                        }else{
                            // On this path loadRecentSongs is not called, so none of the lists
                            // below load.
                            showUpdateDialog(document.getString("vr"),document.getString("desc"));
                        }
                    }
                }
            }
        });
    }
    /**
     * Shows a dialog whose only wired button opens the app's store listing through an ACTION_VIEW
     * intent. Nothing here dismisses the dialog.
     */
    public void showUpdateDialog(String vr, String desc)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.update,null);
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        dialog.show();
        // Setting cancelable to false blocks both the back key and outside taps, so the button is
        // the only way out.
        dialog.setCancelable(false);
        TextView vrTxt = dialogView.findViewById(R.id.vr);
        TextView descTxt = dialogView.findViewById(R.id.desc);

        vrTxt.setText("Version "+vr);
        descTxt.setText("What's new: "+desc);
        dialogView.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zalrevo.tanthada"));
                startActivity(intent);
            }
        });
    }

    /**
     * Fetches the ten newest entries of the Recent subcollection under the document keyed by the
     * session's user identifier, sorted by "time" descending.
     */
    public void loadRecentSongs()
    {
        dashboard.showLoading();
        final ArrayList<Song> recent_songs = new ArrayList<>();

        firestore.collection("Seishak_UserData").document(session.getUserGmail()).collection("Recent").orderBy("time", Query.Direction.DESCENDING).limit(10).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // This runs before the success check, so the next query starts even if this one
                // failed. Every loader does the same, which keeps the chain going until
                // loadTopAlbums.
                loadWeeklyHits();

                if(task.isSuccessful())
                {
                    // The recent heading appears only when there is at least one play. Marking
                    // first play done here, in the same callback pass, means loadLatestSongs finds
                    // the flag already cleared for a user with history.
                    if(task.getResult().size()!=0)
                    {rootView.findViewById(R.id.recentTxt).setVisibility(View.VISIBLE);
                        session.markFirstPlayDone();
                    }

                    final ArrayList<String> img = new ArrayList<>();
                    ArrayList<String> name = new ArrayList<>();
                    ArrayList<Integer> ids = new ArrayList<>();

                    int coverIndex = 0;
                    for(QueryDocumentSnapshot document:task.getResult())
                    {
                        // The wrap check comes before use, which keeps coverIndex within 0..19.
                        // With the limit of ten, indexes 0-9 are used and no wrap occurs.
                        if(coverIndex==coverImageResIds.length)
                        {coverIndex = 0;}
                        name.add(document.getString("title"));
                        img.add(document.getString("image"));
                        ids.add(coverIndex);
                        recent_songs.add(new Song(document.getString("title"),document.getString("singer"),document.getString("songUrl"),
                                document.getString("image"),document.getString("music"),document.getString("lyrics"),document.getString("album"),
                                document.getId(),coverImageResIds[coverIndex],document.getBoolean("isDownload").booleanValue(),document.getLong("count").intValue(),document.getLong("slno").intValue(),
                                document.getString("othersinger")));
                        coverIndex++;
                    }
                    // The recent list replaces the playlist on load only when
                    // dashboard.playPauseView.isPlayIconShown() is true and the session is not shared.
                    if(dashboard.playPauseView.isPlayIconShown()&&!session.isShared())
                    {dashboard.setPlaylist(recent_songs);}

                    // The handler captures recent_songs, so tapping item n plays that list from
                    // position n, in the order the adapter shows.
                    RecentSongsAdapter recentAdapter = new RecentSongsAdapter(img,name,ids,getActivity(), new RecentSongsAdapter.OnRecentSongClickListener() {
                        @Override
                        public void onItemClick(RecentSongsAdapter.RecentSongsViewHolder holder, int position) {
                            dashboard.setPlaylist(recent_songs);
                            dashboard.playSongAt(position);
                        }
                    });
                    recentRecycler.setAdapter(recentAdapter);
                }
            }
        });
    }

    /**
     * Takes the twenty highest "count" entries from today's Top_Listen subcollection, whose
     * document is named by dashboard.todayDate(). It builds the rows by inflating views by hand
     * rather than through an adapter.
     */
    public void loadWeeklyHits()
    {
        final ArrayList<Song> songs = new ArrayList<>();
        firestore.collection("Seishak_DailyData").document(dashboard.todayDate()).collection("Top_Listen").orderBy("count", Query.Direction.DESCENDING).limit(20).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task)
            {
                loadLatestSongs();
                if(task.isSuccessful()) {
                    LinearLayout weekly1 = rootView.findViewById(R.id.weeklyhit1);
                    // Clearing both rows first stops a repeat load from stacking duplicate views.
                    weekly1.removeAllViews();
                    LinearLayout weekly2 = rootView.findViewById(R.id.weeklyhit2);
                    weekly2.removeAllViews();
                    int index = 0;
                    // Starting at cover 5 shifts the cycle. With twenty results, items 1-15 use
                    // covers 5-19 and items 16-20 wrap to covers 0-4.
                    int coverIndex = 5;
                    for (QueryDocumentSnapshot doc : task.getResult()) {
                        if(coverIndex==coverImageResIds.length)
                        {coverIndex = 0;}
                        View songView = getLayoutInflater().inflate(R.layout.new_block_songs,null);
                        TextView txt = songView.findViewById(R.id.title);
                        txt.setText(doc.getString("title"));
                        TextView total = songView.findViewById(R.id.total_listen);
                        total.setText(doc.getLong("count").intValue()+"");
                        // "NaN" in the image field marks a song without artwork, which gets the
                        // current placeholder; any other value is loaded from its URL with Glide.
                        if(doc.getString("image").equals("NaN"))
                        {((ImageView)songView.findViewById(R.id.image)).setImageResource(coverImageResIds[coverIndex]);
                        }else{Glide.with(getActivity()).load(doc.getString("image")).into((ImageView)songView.findViewById(R.id.image));}
                        // First half of the results goes to the first row, the rest to the second
                        if (task.getResult().size() / 2 > index) {
                            weekly1.addView(songView);
                        } else {
                            weekly2.addView(songView);
                        }
                        // Copied to a final local for the click handler. The Song for this view is
                        // added to songs in the same iteration, so i is its index in songs.
                        final int i = index;
                        songView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dashboard.setPlaylist(songs);
                                dashboard.playSongAt(i);
                            }
                        });
                        // The listener is set before this add, but it reads songs only when
                        // tapped, after the loop has filled the list.
                        songs.add(new Song(doc.getString("title"),doc.getString("singer"),doc.getString("songUrl"),doc.getString("image"),doc.getString("music"),
                                doc.getString("lyrics"),doc.getString("album"),doc.getId(),coverImageResIds[coverIndex],doc.getBoolean("isDownload").booleanValue(),doc.getLong("count").intValue(),doc.getLong("slno").intValue(),
                                doc.getString("othersinger")));
                        index++;
                        coverIndex++;
                    }
                }
            }
        });
    }

    /**
     * Takes the ten documents of the audio collection with the highest "slno", in that descending
     * order.
     */
    public void loadLatestSongs()
    {
        final ArrayList<Song> songs = new ArrayList<>();
        firestore.collection("Seishak_Audio").orderBy("slno", Query.Direction.DESCENDING).limit(10).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                loadTopSingers();
                if(task.isSuccessful()) {
                    final ArrayList<String> image_url = new ArrayList<>();
                    ArrayList<String> name = new ArrayList<>();
                    ArrayList<String> singer = new ArrayList<>();
                    ArrayList<Integer> image_ids = new ArrayList<>();

                    int coverIndex = 0;
                    for(QueryDocumentSnapshot document:task.getResult())
                    {

                        if(coverIndex==coverImageResIds.length)
                        {coverIndex = 0;}
                        name.add(document.getString("title"));
                        image_url.add(document.getString("image"));
                        image_ids.add(coverIndex);
                        // The two singer fields are joined with no separator. A null othersinger
                        // shows as the text "null" through string concatenation.
                        singer.add(document.getString("singer")+document.getString("othersinger"));
                        songs.add(new Song(document.getString("title"),document.getString("singer"),document.getString("songUrl"),document.getString("image"),document.getString("music"),
                                document.getString("lyrics"),document.getString("album"),document.getId(),coverImageResIds[coverIndex],document.getBoolean("isDownload").booleanValue(),document.getLong("count").intValue(),document.getLong("slno").intValue(),
                                document.getString("othersinger")));

                        coverIndex++;
                    }
                    // This list becomes the playlist only while the first-play flag is set. The
                    // flag is then cleared, so later loads leave the dashboard's playlist alone.
                    if(session.isFirstPlay())
                    {
                        dashboard.setPlaylist(songs);
                        session.markFirstPlayDone();
                    }

                    LatestSongsAdapter latestAdapter = new LatestSongsAdapter(image_url,name,image_ids,singer,getActivity(), new LatestSongsAdapter.OnLatestSongClickListener() {
                        @Override
                        public void onItemClick(LatestSongsAdapter.LatestSongsViewHolder holder, int position) {
                            dashboard.setPlaylist(songs);
                            dashboard.playSongAt(position);
                        }
                    });
                    latestRecycler.setAdapter(latestAdapter);
                }
            }
        });
    }

    /**
     * Takes today's twenty highest-count singers and builds four parallel lists indexed by adapter
     * position. A tap sends that position's values to New_Album_Detail with type "singer".
     */
    public void loadTopSingers()
    {
        firestore.collection("Seishak_DailyData").document(dashboard.todayDate()).collection("Top_Singers").orderBy("count", Query.Direction.DESCENDING).limit(20).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                loadTopAlbums();
                if(task.isSuccessful()) {
                    final ArrayList<String> image_url = new ArrayList<>();
                    final ArrayList<String> name = new ArrayList<>();
                    final ArrayList<String> id = new ArrayList<>();
                    final ArrayList<Integer> image_ids = new ArrayList<>();

                    int coverIndex = 0;
                    for (QueryDocumentSnapshot document : task.getResult()) {

                        if(coverIndex==coverImageResIds.length)
                        {coverIndex = 0;}
                        name.add(document.getString("name"));
                        image_url.add(document.getString("image"));
                        image_ids.add(coverIndex);
                        id.add(document.getId());
                        coverIndex++;
                    }

                    SingerAdapter singerAdapter = new SingerAdapter(image_url, name, image_ids,getActivity(), new SingerAdapter.SingerClickListener() {
                        @Override
                        public void onItemClick(SingerAdapter.SingerHolder holder, int position) {
                            Intent intent = new Intent(getActivity(), New_Album_Detail.class);
                            intent.putExtra("image", image_url.get(position));
                            // This extra is the placeholder index, not a resource id.
                            intent.putExtra("image_id", image_ids.get(position));
                            intent.putExtra("name", name.get(position));
                            intent.putExtra("type", "singer");
                            intent.putExtra("id", id.get(position));
                            // The album list uses the same request code, so onActivityResult
                            // handles both lists the same way.
                            startActivityForResult(intent, 101);
                        }
                    });
                    singerRecycler.setAdapter(singerAdapter);

                }
            }

        });
    }
    /**
     * Last link of the chain. It hides the loading indicator as soon as its query completes,
     * whether or not it succeeded, then builds the album list the same way as loadTopSingers, with
     * type "album".
     */
    public void loadTopAlbums()
    {
        firestore.collection("Seishak_DailyData").document(dashboard.todayDate()).collection("Top_Album").orderBy("count", Query.Direction.DESCENDING).limit(10).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                dashboard.hideLoading();
                if(task.isSuccessful()) {
                    final ArrayList<String> img = new ArrayList<>();
                    // img and images hold the same URLs: the adapter gets one and the click
                    // handler reads the other.
                    final ArrayList<String> images = new ArrayList<>();
                    final ArrayList<String> names = new ArrayList<>();
                    final ArrayList<String> ids = new ArrayList<>();
                    final ArrayList<Integer> image_id = new ArrayList<>();

                    int coverIndex = 0;
                    for (QueryDocumentSnapshot document : task.getResult()) {

                        if(coverIndex==coverImageResIds.length)
                        {coverIndex = 0;}
                        names.add(document.getString("name"));
                        img.add(document.getString("image"));
                        images.add(document.getString("image"));
                        ids.add(document.getId());
                        image_id.add(coverIndex);
                        coverIndex++;
                    }

                    AlbumAdapter albumAdapter = new AlbumAdapter(img, names, image_id,getActivity(), new AlbumAdapter.AlbumClickListener() {
                        @Override
                        public void onItemClick(AlbumAdapter.AlbumHolder holder, int position) {
                            Intent intent = new Intent(getActivity(), New_Album_Detail.class);
                            intent.putExtra("image", images.get(position));
                            intent.putExtra("image_id", image_id.get(position));
                            intent.putExtra("name", names.get(position));
                            intent.putExtra("type", "album");
                            intent.putExtra("id", ids.get(position));
                            startActivityForResult(intent, 101);
                        }
                    });
                    albumRecycler.setAdapter(albumAdapter);
                }
            }
        });
    }
    /**
     * Expects two extras: "data", a JSON array string of song objects with the same fields as the
     * Firestore documents plus "id", and "index", the position to start playing. Covers start at 5
     * and wrap, as in loadWeeklyHits.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==101)
        {
            try {
                // When no intent comes back, data is null, and the resulting NullPointerException
                // is caught by the outer catch, so nothing plays.
                Bundle extras = data.getExtras();
                ArrayList<Song> songs = new ArrayList<>();
                try {
                    // A malformed string or a missing key throws JSONException before setPlaylist
                    // runs, so the current playlist is kept.
                    JSONArray array = new JSONArray(extras.getString("data"));
                    int coverIndex = 5;
                    for (int i =0;i<array.length();i++)
                    {

                        if(coverIndex==coverImageResIds.length)
                        {coverIndex = 0;}
                        JSONObject obj = array.getJSONObject(i);
                        songs.add(new Song(
                                obj.getString("title"),
                                obj.getString("singer"),
                                obj.getString("songUrl"),
                                obj.getString("image"),
                                obj.getString("music"),
                                obj.getString("lyrics"),
                                obj.getString("album"),
                                obj.getString("id"),
                                coverImageResIds[coverIndex],
                                obj.getBoolean("isDownload"),
                                obj.getInt("count"),
                                obj.getInt("slno"),
                                obj.getString("othersinger")
                        ));
                        coverIndex++;
                    }

                    dashboard.setPlaylist(songs);
                    dashboard.playSongAt(extras.getInt("index"));
                } catch (JSONException e) { e.printStackTrace(); }

            } catch (Exception e)
            { e.printStackTrace(); }

        }
    }
}
