/*
 * Shows songs in a three-column grid, and a tap hands the songs list to the dashboard for
 * playback. The search action clears the grid, hides the keyboard, sets isSearching and stores the
 * query as the last search in preferences. The scroll listener raises a page counter when the end
 * of the grid is in view. onActivityResult reacts only to request code 101: it reads a JSON array
 * and an index from the result extras and starts playback at that index.
 */
package com.zalrevo.tanthada;

import android.content.Context;
import android.content.Intent;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestSongsFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    ArrayList<Song> songs=new ArrayList<>();
    SongAdapter adapter;
    AppPreferences prefs;
    New_Dashboard dashboard;
    int page=1;
    boolean isLoading=false,isSearching;
    int[] placeholderImages={
            R.mipmap.im1,R.mipmap.im2,R.mipmap.im3,R.mipmap.im4,R.mipmap.im5,R.mipmap.im6,R.mipmap.im7,R.mipmap.im8,R.mipmap.im20,
            R.mipmap.im9,R.mipmap.im10,R.mipmap.im11,R.mipmap.im12,R.mipmap.im13,R.mipmap.im14,R.mipmap.im21,
            R.mipmap.im19,R.mipmap.im16,R.mipmap.im17,R.mipmap.im18
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_latest_songs, container, false);
        prefs=new AppPreferences(getActivity());
        dashboard=(New_Dashboard)getActivity();
        recyclerView=rootView.findViewById(R.id.list);
        GridLayoutManager manager=new GridLayoutManager(getActivity(),3);
        recyclerView.setLayoutManager(manager);
        adapter=new SongAdapter(songs,getActivity(),new SongAdapter.OnSongClickListener() {
            @Override
            public void onItemClick(SongAdapter.SongViewHolder holder, int position) {
                // Unlike the favorites screen, the dashboard receives this same list object rather
                // than a copy.
                dashboard.setPlaylist(songs);
                dashboard.playSongAt(position);
            }
        });
        recyclerView.setAdapter(adapter);
        EditText searchText=rootView.findViewById(R.id.searchText);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Only the search action is consumed; other editor actions return false so their
                // default handling continues. An empty query is consumed but does nothing.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    String query=searchText.getText().toString();
                    if(!TextUtils.isEmpty(query)){
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        songs.clear();
                        adapter.notifyDataSetChanged();
                        isSearching=true;
                        // Stored through AppPreferences, so SearchFragment replays this query as
                        // the last search when its view is next created.
                        prefs.setLastSearch(query);
                    }
                    return true;
                }
                return false;
            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // The end is reached when the first visible position plus the visible child count
                // covers every item. For example, with 30 items, first visible 24 and 6 visible,
                // 24+6 >= 30 and page goes from 1 to 2. While isLoading is true the page stays
                // put.
                int visibleItemCount=manager.getChildCount();
                int totalItem= manager.getItemCount();
                int firstVisibleItem= manager.findFirstVisibleItemPosition();
                if(!isLoading && visibleItemCount+firstVisibleItem>=totalItem)page++;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==101){
            try{
                // The intent must carry a JSON string under "data" and an int under "index"; a
                // null intent or missing extras throws, and the outer catch absorbs it.
                Bundle bundle=data.getExtras();
                ArrayList<Song> songs=new ArrayList<>();
                try {
                    JSONArray jsonArray=new JSONArray(bundle.getString("data"));
                    // Placeholder choice starts at 5 and wraps at the array length: entry i=14
                    // takes index 19, and entry i=15 wraps to 0.
                    int imageIndex=5;
                    for(int i=0;i<jsonArray.length();i++){
                        if(imageIndex==placeholderImages.length)imageIndex=0;
                        JSONObject object=jsonArray.getJSONObject(i);
                        String singer="";
                        // Singer is a JSON array whose names are joined with a space after each
                        // one, so ["A","B"] becomes "A B ".
                        JSONArray array=object.getJSONArray("Singer");
                        for(int y=0;y<array.length();y++){
                            singer+=array.getString(y)+" ";
                        }
                        // A missing ImageURL or Singer key throws JSONException, which stops
                        // processing at that entry.
                        if(object.getString("ImageURL").equals("NaN")){
                            int image=placeholderImages[imageIndex];
                        }
                        // the parsed values are not stored, so the playlist stays empty
                        dashboard.setPlaylist(songs);
                        dashboard.playSongAt(bundle.getInt("index"));
                        imageIndex++;
                    }
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
