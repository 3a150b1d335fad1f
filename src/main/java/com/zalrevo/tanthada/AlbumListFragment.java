/*
 * Shows every album from the Firestore album collection in a two-column grid, supports exact-name
 * search, and turns a song list returned from the album detail screen into the dashboard's
 * playlist. onCreateView connects the grid, the search icon and the keyboard search action, then
 * calls loadAlbums. loadAlbums and searchAlbums fill five parallel lists that the adapter and the
 * click handler both read by position. The isSearching flag decides whether the search icon clears
 * a search and reloads everything or passes the click to the dashboard. Opening an album uses
 * request code 101, which onActivityResult matches to build the playlist and start playback.
 */
package com.zalrevo.tanthada;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListFragment extends Fragment {

    View rootView;

    /**
     * Host activity, cast in onCreateView; used for the loading indicator, the search icon
     * hand-off and playback.
     */
    New_Dashboard dashboard;
    FirebaseFirestore firestore;
    int page;
    boolean hasMore;

    RecyclerView recyclerView;
    AlbumAdapter adapter;

    /**
     * Twenty placeholder drawables in a fixed, non-numeric order; both cycling loops index into
     * this order, so reordering it changes which placeholder each song gets.
     */
    int[] images = {
            R.mipmap.im1,
            R.mipmap.im2,
            R.mipmap.im3,
            R.mipmap.im4,
            R.mipmap.im5,
            R.mipmap.im6,
            R.mipmap.im7,
            R.mipmap.im8,
            R.mipmap.im20,
            R.mipmap.im9,
            R.mipmap.im10,
            R.mipmap.im11,
            R.mipmap.im12,
            R.mipmap.im13,
            R.mipmap.im14,
            R.mipmap.im21,
            R.mipmap.im19,
            R.mipmap.im16,
            R.mipmap.im17,
            R.mipmap.im18
    };

    /**
     * Parallel lists kept in step: each loaded document appends exactly one entry to all five, and
     * every clear empties all five, so index n in each list describes the same album. coverUrls
     * and imageUrls get the same image field; the adapter reads coverUrls and the click handler
     * reads imageUrls.
     */
    final ArrayList<String> coverUrls = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();
    /**
     * Holds the cycling position 0 to 19 into images rather than a drawable value; the detail
     * screen receives it as image_id.
     */
    final ArrayList<Integer> imageIds = new ArrayList<>();
    final ArrayList<String> imageUrls = new ArrayList<>();
    final ArrayList<String> ids = new ArrayList<>();

    /**
     * Acts only on request code 101, from the album detail screen, and accepts any result code.
     * The extras are expected to carry a JSON array string under data and a start position under
     * index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            try {
                // A null result intent, as when the detail screen closes without setting a result,
                // throws here and is caught by the outer catch, so the current playlist is left as
                // it was.
                Bundle extras = data.getExtras();

                final ArrayList<Song> playList = new ArrayList<>();
                try {
                    // A missing key or wrong type in any entry throws JSONException and leaves the
                    // loop before setPlaylist, so one bad entry means no playlist change at all.
                    JSONArray array = new JSONArray(extras.getString("data"));
                    // Placeholder images are cycled, starting at the sixth one
                    int imageIndex = 5;

                    for (int i = 0; i < array.length(); i++) {

                        // The wrap is checked before the index is used, so with twenty images
                        // entry 0 uses index 5, entry 14 uses index 19 and entry 15 goes back to
                        // 0.
                        if (imageIndex == images.length) {
                            imageIndex = 0;
                        }

                        JSONObject object = array.getJSONObject(i);
                        // Arguments are positional and must follow the Song constructor's order;
                        // swapping two string keys would still compile but put values in the wrong
                        // fields.
                        Song song = new Song(
                                object.getString("title"),
                                object.getString("singer"),
                                object.getString("songUrl"),
                                object.getString("image"),
                                object.getString("music"),
                                object.getString("lyrics"),
                                object.getString("album"),
                                object.getString("id"),
                                images[imageIndex],
                                object.getBoolean("isDownload"),
                                object.getInt("count"),
                                object.getInt("slno"),
                                object.getString("othersinger")
                        );
                        playList.add(song);

                        imageIndex++;
                    }

                    // The playlist is replaced before playSongAt so that the index refers to a
                    // position in this new list.
                    dashboard.setPlaylist(playList);

                    // Bundle.getInt returns 0 when index is absent, so playback would start at the
                    // first song.
                    dashboard.playSongAt(extras.getInt("index"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates the layout and caches the host activity and Firestore instance. The adapter must be
     * installed before loadAlbums runs, because the query callback calls
     * adapter.notifyDataSetChanged. A host activity that is not a New_Dashboard makes the cast
     * throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.new_more_album, container, false);

        dashboard = (New_Dashboard) getActivity();
        firestore = FirebaseFirestore.getInstance();
        recyclerView = rootView.findViewById(R.id.list);
        // Two columns. The adapter holds the same list objects the loaders fill, so appended rows
        // appear after notifyDataSetChanged without building a new adapter.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(manager);

        // Reads all five lists at the clicked position, which depends on them having equal length.
        // The type extra album, against singer in the artist list, goes to the same
        // New_Album_Detail screen, and code 101 sends its result back to onActivityResult.
        adapter = new AlbumAdapter(coverUrls, names, imageIds, getActivity(), (holder, position) -> {
            Intent intent = new Intent(getActivity(), New_Album_Detail.class);
            intent.putExtra("image", imageUrls.get(position));
            intent.putExtra("image_id", imageIds.get(position));
            intent.putExtra("name", names.get(position));
            intent.putExtra("type", "album");
            intent.putExtra("id", ids.get(position));
            startActivityForResult(intent, 101);
        });
        recyclerView.setAdapter(adapter);

       loadAlbums();

        // While a search result is shown, the icon acts as a reset: it empties all five lists and
        // notifies the adapter so no row points past the emptied lists, resets the paging fields
        // and reloads the full ordered list. Otherwise the click goes to the dashboard.
        rootView.findViewById(R.id.search_img).setOnClickListener(v -> {
            if (isSearching) {
                coverUrls.clear();
                names.clear();
                imageIds.clear();
                imageUrls.clear();
                ids.clear();
                adapter.notifyDataSetChanged();
                isSearching = false;
                page = 1;
                hasMore = false;
                loadAlbums();
            } else {
                dashboard.onSearchIconClick();
            }
        });

        final EditText searchText = rootView.findViewById(R.id.searchText);
        // Reacts only to the keyboard search action. It returns true for that action even when the
        // text is empty, so the event is consumed; other actions return false and get default
        // handling.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String txt = searchText.getText().toString();
                if (!TextUtils.isEmpty(txt)) {
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden using the focused view's window token before the
                    // query starts.
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    searchAlbums(txt);
                }
                return true;
            }
            return false;
        });

        return rootView;
    }

    /**
     * Fetches every album document sorted by name, with no limit, and appends one row per
     * document. Nothing here clears the lists, so a caller wanting a fresh list must empty all
     * five first, as the search reset does.
     */
    public void loadAlbums() {
        dashboard.showLoading();
        firestore.collection("Seishak_Album").orderBy("name").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {

                // The indicator is hidden on success and on failure alike; a failed query leaves
                // the lists unchanged and shows no message.
                dashboard.hideLoading();

                if (task.isSuccessful()) {

                    // The placeholder cycle restarts at 0 for every load, unlike the playlist
                    // cycle that starts at 5; with twenty images the 21st album gets index 0
                    // again.
                    int imageIndex = 0;
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        // getString returns null for a document without the field, and that null
                        // is stored in the list as is.
                        names.add(document.getString("name"));
                        coverUrls.add(document.getString("image"));
                        imageUrls.add(document.getString("image"));
                        // The document id, not a field, is what the detail screen receives as the
                        // album id.
                        ids.add(document.getId());
                        if (imageIndex == images.length) {
                            imageIndex = 0;
                        }

                        imageIds.add(imageIndex);
                        imageIndex++;
                    }
                    adapter.notifyDataSetChanged();

                }
            }
        });
    }

    /**
     * Set to true when searchAlbums starts, before its query finishes, and false again only by the
     * search-icon reset, so the icon resets even while a search is still loading.
     */
    boolean isSearching = false;

    /**
     * Empties all five lists and notifies the adapter before querying, so the grid clears at once
     * and no row can read a cleared list. The result replaces the adapter instead of notifying the
     * old one.
     */
    public void searchAlbums(String text) {
        dashboard.showLoading();
        isSearching = true;
        coverUrls.clear();
        names.clear();
        imageIds.clear();
        imageUrls.clear();
        ids.clear();
        adapter.notifyDataSetChanged();

        dashboard.showLoading();
        // Firestore equality matching is exact, so partial or differently cased text finds
        // nothing; at most 20 albums come back.
        firestore.collection("Seishak_Album")
                .whereEqualTo("name", text).limit(20L)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {

                dashboard.hideLoading();

                if (task.isSuccessful()) {

                    int imageIndex = 0;
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        names.add(document.getString("name"));
                        coverUrls.add(document.getString("image"));
                        imageUrls.add(document.getString("image"));
                        ids.add(document.getId());
                        if (imageIndex == images.length) {
                            imageIndex = 0;
                        }

                        imageIds.add(imageIndex);
                        imageIndex++;
                    }
                    // A new adapter over the same lists, with the same click handling, is
                    // installed on success. The field is reassigned so a later reset notifies the
                    // adapter actually shown.
                    adapter = new AlbumAdapter(coverUrls, names, imageIds, getActivity(), (holder, position) -> {
                        Intent intent = new Intent(getActivity(), New_Album_Detail.class);
                        intent.putExtra("image", imageUrls.get(position));
                        intent.putExtra("image_id", imageIds.get(position));
                        intent.putExtra("name", names.get(position));
                        intent.putExtra("type", "album");
                        intent.putExtra("id", ids.get(position));
                        startActivityForResult(intent, 101);
                    });
                    recyclerView.setAdapter(adapter);

                }
            }
        });
    }
}
