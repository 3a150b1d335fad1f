/*
 * Lists every singer from the Firestore singers collection in a one-column grid of cards, offers
 * exact-name search, and turns a song list returned from the singer detail screen into the
 * dashboard's playlist. onCreateView sets up the grid, the search icon and the keyboard search
 * action, then calls loadArtists. loadArtists and searchArtists append to five parallel lists that
 * the adapter and the click handler both read by position. The isSearching flag switches the
 * search icon between clearing a search with a full reload and handing the click to the dashboard.
 * Request code 101 links a card's detail screen to onActivityResult, which rebuilds the playlist
 * and starts playback.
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

public class ArtistListFragment extends Fragment {

    View rootView;

    /**
     * Host activity, cast in onCreateView; it shows and hides loading, handles the plain
     * search-icon click and receives the playlist.
     */
    New_Dashboard dashboard;
    FirebaseFirestore firestore;
    int page;
    boolean hasMore;

    RecyclerView recyclerView;
    SingerCardAdapter adapter;

    /**
     * Twenty placeholder drawables in a fixed order that is not numeric; both cycling loops index
     * into it, so changing the order changes each song's placeholder.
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
     * Five lists kept aligned by position: every loaded document adds one entry to each, and every
     * clear empties all of them. coverUrls feeds the adapter and imageUrls feeds the click
     * handler, though both receive the same image field.
     */
    final ArrayList<String> coverUrls = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();
    final ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Stores the cycling position 0 to 19 into images, not a drawable value; it is passed on as
     * image_id.
     */
    final ArrayList<Integer> imageIds = new ArrayList<>();
    final ArrayList<String> ids = new ArrayList<>();

    /**
     * Handles only request code 101, from the singer detail screen, whatever the result code.
     * Extras must hold a JSON array string under data and a start position under index.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            try {
                // A detail screen closed without a result gives a null intent; the call throws,
                // the outer catch prints it, and the playlist stays as it was.
                Bundle extras = data.getExtras();

                final ArrayList<Song> playList = new ArrayList<>();
                try {
                    // The first entry with a missing key or a wrong type throws JSONException,
                    // skipping setPlaylist, so the playlist changes only if every entry parses.
                    JSONArray array = new JSONArray(extras.getString("data"));
                    // Placeholder images are cycled, starting at the sixth one
                    int imageIndex = 5;

                    for (int i = 0; i < array.length(); i++) {

                        // Wrapping before use means, with twenty images, entry 0 takes index 5,
                        // entry 14 takes index 19 and entry 15 takes index 0.
                        if (imageIndex == images.length) {
                            imageIndex = 0;
                        }

                        JSONObject object = array.getJSONObject(i);
                        // The constructor is positional, so keys must be passed in its order; the
                        // last argument is the entry's othersinger value.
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

                    // The new playlist must be set before playSongAt, because the index is a
                    // position in this list.
                    dashboard.setPlaylist(playList);

                    // An absent index reads as 0 from the Bundle, so playback would begin at the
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
     * Inflates the artist layout and caches the host activity and Firestore instance. The adapter
     * is installed before loadArtists because the query callback notifies it. The cast throws if
     * the fragment is hosted by any other activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.new_more_artist, container, false);

        dashboard = (New_Dashboard) getActivity();
        firestore = FirebaseFirestore.getInstance();
        recyclerView = rootView.findViewById(R.id.list);
        // One column, so each singer card spans the full width. The adapter shares the lists the
        // loaders fill, so notifyDataSetChanged is enough to show appended rows.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(manager);

        // The handler reads all five lists at the tapped position and relies on their equal
        // length. It opens the same New_Album_Detail screen as the album list but with type
        // singer, and code 101 routes its result back here.
        adapter = new SingerCardAdapter(coverUrls, names, imageIds, getActivity(), ((holder, position) -> {
            Intent intent = new Intent(getActivity(), New_Album_Detail.class);
            intent.putExtra("image", imageUrls.get(position));
            intent.putExtra("image_id", imageIds.get(position));
            intent.putExtra("name", names.get(position));
            intent.putExtra("type", "singer");
            intent.putExtra("id", ids.get(position));
            startActivityForResult(intent, 101);
        }));
        recyclerView.setAdapter(adapter);

       loadArtists();

        // While search results are shown, a tap clears the five lists, notifies the adapter so
        // rows do not read past the emptied lists, resets the paging fields and reloads all
        // singers. Otherwise the dashboard handles the tap.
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
                loadArtists();
            } else {
                dashboard.onSearchIconClick();
            }
        });

        final EditText searchText = rootView.findViewById(R.id.searchText);
        // Only the keyboard search action is handled; it returns true even for empty text,
        // consuming the event, while other actions return false.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String txt = searchText.getText().toString();
                if (!TextUtils.isEmpty(txt)) {
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is closed through the focused view's window token before
                    // the search runs.
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    searchArtists(txt);
                }
                return true;
            }
            return false;
        });

        return rootView;
    }

    /**
     * Fetches all singer documents ordered by name, without a limit, appending one row each. It
     * never clears the lists itself, so a fresh load needs all five emptied beforehand.
     */
    public void loadArtists() {
        dashboard.showLoading();
        firestore.collection("Seishak_Singers").orderBy("name").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {

                // Runs whether or not the query succeeded; on failure the lists keep their
                // contents and no message is shown.
                dashboard.hideLoading();

                if (task.isSuccessful()) {

                    // Each load restarts the placeholder cycle at 0, while the playlist cycle
                    // begins at 5; with twenty images the 21st singer is back at index 0.
                    int imageIndex = 0;
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        // A missing field makes getString return null, which is added to the list
                        // unchanged.
                        names.add(document.getString("name"));
                        coverUrls.add(document.getString("image"));
                        imageUrls.add(document.getString("image"));
                        // The document id identifies the singer for the detail screen.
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
     * Turned on as soon as searchArtists starts and off only by the search-icon reset, so a tap
     * during a pending search already resets.
     */
    boolean isSearching = false;

    /**
     * Clears and notifies before querying so the grid empties immediately and no row reads a
     * cleared list. On success a new adapter is installed instead of notifying the current one.
     */
    public void searchArtists(String text) {
        dashboard.showLoading();
        isSearching = true;
        coverUrls.clear();
        names.clear();
        imageIds.clear();
        imageUrls.clear();
        ids.clear();
        adapter.notifyDataSetChanged();

        dashboard.showLoading();
        // An equality filter matches only the exact stored name, so partial or differently cased
        // input returns nothing; results stop at 20.
        firestore.collection("Seishak_Singers")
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
                    // Builds a fresh adapter over the same lists with the same click handling; the
                    // field is updated so a later reset notifies the adapter on screen.
                    adapter = new SingerCardAdapter(coverUrls, names, imageIds, getActivity(), ((holder, position) -> {
                        Intent intent = new Intent(getActivity(), New_Album_Detail.class);
                        intent.putExtra("image", imageUrls.get(position));
                        intent.putExtra("image_id", imageIds.get(position));
                        intent.putExtra("name", names.get(position));
                        intent.putExtra("type", "singer");
                        intent.putExtra("id", ids.get(position));
                        startActivityForResult(intent, 101);
                    }));
                    recyclerView.setAdapter(adapter);

                }
            }
        });
    }
}
