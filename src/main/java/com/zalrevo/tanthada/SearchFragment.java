/*
 * Searches the Seishak_Audio collection for songs whose title equals the typed text and shows up
 * to 20 matches in a single-column list. When the view is created it replays the last stored
 * search, unless preferences still hold the "nodata" default. Each searchSongs call replaces the
 * songs field with a new list, and its callback compares that field with its own list, so only the
 * most recent query fills the screen. A query that finds results is saved as the last search. Each
 * completed search installs a new SongAdapter whose taps hand that list to the dashboard.
 */
package com.zalrevo.tanthada;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    FirebaseFirestore db;
    ArrayList<Song> songs=new ArrayList<>();
    AppPreferences prefs;
    int[] placeholderImages={
            R.mipmap.im1,R.mipmap.im2,R.mipmap.im3,R.mipmap.im4,R.mipmap.im5,R.mipmap.im6,R.mipmap.im7,R.mipmap.im8,R.mipmap.im20,
            R.mipmap.im9,R.mipmap.im10,R.mipmap.im11,R.mipmap.im12,R.mipmap.im13,R.mipmap.im14,R.mipmap.im21,
            R.mipmap.im19,R.mipmap.im16,R.mipmap.im17,R.mipmap.im18
    };
    New_Dashboard dashboard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_search, container, false);
        prefs=new AppPreferences(getActivity());
        // The host must be New_Dashboard, or this cast throws ClassCastException.
        dashboard=(New_Dashboard)getActivity();
        db=FirebaseFirestore.getInstance();
        recyclerView=rootView.findViewById(R.id.list);
        GridLayoutManager manager=new GridLayoutManager(getActivity(),1);
        recyclerView.setLayoutManager(manager);
        // Restores the previous results as soon as the view exists; "nodata" means no search was
        // ever stored.
        if(!prefs.getLastSearch().equals("nodata")) {
            searchSongs(prefs.getLastSearch());
        }
        EditText searchText=rootView.findViewById(R.id.searchText);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // The search action is consumed even when the text is empty, and then nothing
                // happens.
                boolean handled=false;
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    String query=searchText.getText().toString();
                    if(!TextUtils.isEmpty(query)){
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        searchSongs(query);
                    }
                    handled=true;
                }
                return handled;
            }
        });
        return rootView;
    }
    public void searchSongs(final String query){
        dashboard.showLoading();
        // A new list object per call marks which search is current. Search A creates list L1 and
        // search B creates L2; when A's answer arrives, songs is L2, so A returns without hiding
        // the loader or touching the view.
        songs=new ArrayList<>();
        final ArrayList<Song> results=songs;
        db.collection("Seishak_Audio")
                .whereEqualTo("title", query)
                .limit(20L)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // A newer search has started: its answer, not this one, fills its list.
                        if(songs!=results)return;
                        dashboard.hideLoading();
                        if(task.isSuccessful()){
                            // An empty result still continues below. It installs an adapter over
                            // the empty list, which clears earlier results, while the stored last
                            // search keeps its old value.
                            if(task.getResult().size()==0){
                                Toast.makeText(getActivity(),"Oops! Data not found.",Toast.LENGTH_SHORT).show();
                            }else{
                                prefs.setLastSearch(query);
                            }
                            int imageIndex=0;
                            for(DocumentSnapshot doc:task.getResult()){
                                // Wraps the index so the 21st result gets placeholderImages[0]
                                // again.
                                if(imageIndex==placeholderImages.length)imageIndex=0;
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
                            // A fresh adapter bound to this search's list means the rows on screen
                            // and the playlist handed over on a tap are the same object.
                            SongAdapter adapter=new SongAdapter(songs, getActivity(), new SongAdapter.OnSongClickListener() {
                                @Override
                                public void onItemClick(SongAdapter.SongViewHolder holder, int position) {
                                    dashboard.setPlaylist(songs);
                                    dashboard.playSongAt(position);
                                }
                            });
                            recyclerView.setAdapter(adapter);
                        }
                    }
                });
    }
}
