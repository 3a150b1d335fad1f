/*
 * Shows the signed-in user's favorite songs from Firestore in a single-column list and passes taps
 * to the hosting dashboard for playback. onCreateView sets up the list, the artist and album
 * shortcuts and pull-to-refresh, then starts loadFavorites. Each load reads the user's Favorite
 * subcollection newest first and appends Song objects to the songs list that the adapter displays.
 * A running count of loads lets a late response be dropped once a newer load has begun, so a
 * refresh never mixes old rows with new ones.
 */
package com.zalrevo.tanthada;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

public class FavoriteSongsFragment extends Fragment {
    View rootView;
    FirebaseFirestore db;
    RecyclerView recyclerView;
    ArrayList<Song> songs=new ArrayList<>();
    SongAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    AppPreferences prefs;
    New_Dashboard dashboard;
    int page;
    boolean isLoading;
    /**
     * Raised by every loadFavorites call; a callback fills the list only while its own number
     * still equals this.
     */
    int loads;
    /**
     * Fallback artwork handed out by row order, cycling through these 20 resources.
     */
    int[] placeholderImages={
            R.mipmap.im1,R.mipmap.im2,R.mipmap.im3,R.mipmap.im4,R.mipmap.im5,R.mipmap.im6,R.mipmap.im7,R.mipmap.im8,R.mipmap.im20,
            R.mipmap.im9,R.mipmap.im10,R.mipmap.im11,R.mipmap.im12,R.mipmap.im13,R.mipmap.im14,R.mipmap.im21,
            R.mipmap.im19,R.mipmap.im16,R.mipmap.im17,R.mipmap.im18
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favorite_songs, container, false);
        prefs=new AppPreferences(getActivity());
        // The host activity must be New_Dashboard, or this cast throws ClassCastException.
        dashboard=(New_Dashboard)getActivity();
        recyclerView=rootView.findViewById(R.id.list);
        db=FirebaseFirestore.getInstance();
        GridLayoutManager manager=new GridLayoutManager(getActivity(),1);
        recyclerView.setLayoutManager(manager);
        adapter=new SongAdapter(songs,getActivity(),new SongAdapter.OnSongClickListener() {
            @Override
            public void onItemClick(SongAdapter.SongViewHolder holder, int position) {
                // The dashboard gets a copy, so a later refresh that clears songs does not empty
                // the playlist being played.
                dashboard.setPlaylist(new ArrayList<>(songs));
                dashboard.playSongAt(position);
            }
        });
        recyclerView.setAdapter(adapter);
        loadFavorites();

        rootView.findViewById(R.id.artist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dashboard.showArtistList();
            }
        });
        rootView.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dashboard.showAlbumList();
            }
        });
        swipeRefresh=rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page=1;
                isLoading=false;
                // The list is cleared before the new load because the callback only appends;
                // without this the refreshed rows would follow the old ones. The swipe spinner is
                // stopped at once because load progress shows through the dashboard.
                songs.clear();
                adapter.notifyDataSetChanged();
                loadFavorites();
                swipeRefresh.setRefreshing(false);
            }
        });
        return rootView;
    }
    public void loadFavorites(){
        // Only the newest load's callback hides this again; an outdated callback returns before
        // reaching hideLoading.
        dashboard.showLoading();
        // Pre-increment gives each call its own number: the first load gets 1, a refresh during it
        // gets 2, and when the first answer arrives it sees 1 != 2 and returns.
        final int load=++loads;
        // Reads Seishak_UserData/<stored gmail>/Favorite, sorted by the time field in descending
        // order so the most recent favorites come first.
        db.collection("Seishak_UserData").document(prefs.getUserGmail()).collection("Favorite")
                .orderBy("time", Query.Direction.DESCENDING)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // A refresh started since: only the newest load fills the list.
                        if(load!=loads)return;
                        dashboard.hideLoading();
                        if(task.isSuccessful()){
                            int imageIndex=0;
                            for(DocumentSnapshot doc:task.getResult()){
                                // Wraps the index so the 21st document gets placeholderImages[0]
                                // again.
                                if(imageIndex==placeholderImages.length)imageIndex=0;
                                // Fields count and slno must exist as numbers; getLong returns
                                // null for an absent field, and intValue on it throws.
                                songs.add(new Song(doc.getString("title"),
                                        doc.getString("singer"),
                                        doc.getString("songUrl"),
                                        doc.getString("image"),
                                        doc.getString("music"),
                                        doc.getString("lyrics"),
                                        doc.getString("album"),
                                        doc.getId(),
                                        placeholderImages[imageIndex],
                                        doc.getBoolean("isDownload"),
                                        doc.getLong("count").intValue(),
                                        doc.getLong("slno").intValue(),
                                        doc.getString("othersinger")
                                ));
                                imageIndex++;
                            }
                            // A failed query leaves the list unchanged; only the loading indicator
                            // is removed.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }
}
