package com.zalrevo.tanthada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Search, the favourites tab, the singers and albums lists and the album/singer page. */
@Config(qualifiers = "w400dp-h1600dp")
public class ListsTest extends Host {

    @Test
    public void searchListsExactTitlesAndReplaysTheStoredSearch() throws Exception {
        String url = audio(1);
        // Writes 21 matching songs, s01 to s21, one more than the 20 rows the search is expected
        // to show; the %02d format keeps the ids two digits long.
        for (int i = 1; i <= 21; i++) {
            put(String.format("Seishak_Audio/s%02d", i), song("Rain", "Singer " + i, url, i));
        }
        put("Seishak_Audio/h1", song("Hail", "Bo", url, 22));
        New_Dashboard dashboard = dashboard();
        dashboard.findViewById(R.id.navigation_search).performClick();
        idle();
        View tab = dashboard.searchFragment.getView();
        EditText field = tab.findViewById(R.id.searchText);
        RecyclerView list = tab.findViewById(R.id.list);

        search(field, "Rain");
        // The search returns at most 20 results, even though 21 documents match.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Rain", "Rain"), texts(list, R.id.title).subList(0, 2));
        assertEquals("Rain", prefs().getLastSearch());
        // Submitting an empty search leaves the previous 20 results in place.
        search(field, "");
        assertEquals(20, list.getAdapter().getItemCount());

        row(list, 1).performClick();
        // With no one signed in, the started song is recorded under the nogmail user; row 1 is the
        // second result, s02.
        assertEquals(Collections.singleton("s02"), started("nogmail", 1));

        // When nothing matches, a toast appears and the list empties. The stored last search keeps
        // the last search that did match, and the playing queue keeps the 20 songs it was given.
        search(field, "Snow");
        assertEquals("Oops! Data not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Rain", prefs().getLastSearch());
        assertEquals(20, queue(dashboard).size());
        // a search sent before the last one's answer came back: only the last fills the list
        submit(field, "Hail");
        search(field, "Rain");
        assertEquals(20, list.getAdapter().getItemCount());

        // A fresh dashboard replays the stored last search, "Rain", when the search tab opens,
        // without the user typing anything.
        New_Dashboard again = dashboard();
        again.findViewById(R.id.navigation_search).performClick();
        run(200);
        RecyclerView replayed = again.searchFragment.getView().findViewById(R.id.list);
        assertEquals(20, replayed.getAdapter().getItemCount());
    }

    @Test
    public void favouritesListNewestFirstRefreshAndOpenTheLists() throws Exception {
        signIn();
        String url = audio(1);
        favourite("f1", "Old", url, 100);
        favourite("f2", "New", url, 300);
        // The times 100, 300 and 200 were written out of order so that the list's newest-first
        // sort is what puts them in order.
        favourite("f3", "Mid", url, 200);
        put("Seishak_Singers/a1", named("Ama", "NaN", 0));
        put("Seishak_Album/b1", named("Blue", "NaN", 0));
        New_Dashboard dashboard = dashboard();
        dashboard.findViewById(R.id.navigation_favorite).performClick();
        run(200);
        View tab = dashboard.favoriteFragment.getView();
        RecyclerView list = tab.findViewById(R.id.list);
        assertEquals(Arrays.asList("New", "Mid", "Old"), texts(list, R.id.title));

        favourite("f4", "Newest", url, 400);
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeRefresh);
        // The first pull empties the list before any answer arrives, which the zero laid-out rows
        // show; the second pull, given time, shows the newly added favourite at the top.
        pull(swipe);
        layout(list);
        assertEquals(0, list.getChildCount());
        pull(swipe);
        run(200);
        assertEquals(Arrays.asList("Newest", "New", "Mid", "Old"), texts(list, R.id.title));

        // Opening the singers list hides the favourites tab, and back brings the tab back; the
        // albums list is checked the same way.
        tab.findViewById(R.id.artist).performClick();
        run(200);
        assertFalse(tab.isShown());
        assertEquals(Arrays.asList("Ama"), texts(dashboard.artistListFragment.getView().findViewById(R.id.list), R.id.name));
        dashboard.onBackPressed();
        tab.findViewById(R.id.album).performClick();
        run(200);
        assertEquals(Arrays.asList("Blue"), texts(dashboard.albumListFragment.getView().findViewById(R.id.list), R.id.name));
        dashboard.onBackPressed();
        idle();
        assertTrue(tab.isShown());

        // Row 2 is Mid, which is document f3; playing it hands the whole favourites list to the
        // player as its queue.
        row(list, 2).performClick();
        assertEquals(Collections.singleton("f3"), started("ann@example.com", 1));
        assertEquals(Arrays.asList("Newest", "New", "Mid", "Old"), queue(dashboard));
        // a refresh after a favourite went leaves the playing list as it was
        doc("Seishak_UserData/ann@example.com/Favorite/f1").delete();
        pull(swipe);
        run(200);
        assertEquals(Arrays.asList("Newest", "New", "Mid"), texts(list, R.id.title));
        assertEquals(Arrays.asList("Newest", "New", "Mid", "Old"), queue(dashboard));
    }

    @Test
    public void detailPageRecordsTheViewListsTheSongsAndItsOpenerPlaysThem() throws Exception {
        // Port 0 lets the system pick a free port. Every request gets an 8x8 PNG, and its path is
        // recorded so the test can check that the cover was fetched exactly once.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> served = new ArrayList<>();
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = audio(1);
            put("Seishak_Update/u", Collections.singletonMap("vr", "5.0"));
            // Today's top-album document starts with a count of 3.
            put("Seishak_DailyData/" + day(0) + "/Top_Album/b1", named("Blue", "NaN", 3));
            put("Seishak_Album/b2", named("Red", "http://127.0.0.1:" + server.getAddress().getPort() + "/red.png", 0));
            put("Seishak_Singers/a1", named("Ama", "NaN", 0));
            put("Seishak_Audio/s1", album(song("One", "Ama", url, 1), "Blue"));
            put("Seishak_Audio/s2", album(song("Two", "Bo", url, 2), "Blue"));
            put("Seishak_Audio/s3", album(song("Three", "Ama", url, 3), "Red"));
            New_Dashboard dashboard = dashboard();

            // An album of the home page's top list, with no Seishak_Album document: the play button.
            row(dashboard.homeFragment.getView().findViewById(R.id.album), 0).performClick();
            New_Album_Detail page = detail(dashboard);
            // Opening the album records the view in eight daily documents. Today's count goes from
            // 3 to 4, and each of the next seven days gets a new document with the same name and
            // image and a count of 1.
            for (int d = 0; d < 8; d++) {
                DocumentSnapshot top = get("Seishak_DailyData/" + day(d) + "/Top_Album/b1");
                assertEquals(Arrays.asList("Blue", "NaN", d == 0 ? 4L : 1L), Arrays.asList(top.getString("name"), top.getString("image"), top.getLong("count")));
            }
            assertFalse(get("Seishak_Album/b1").exists());
            // An image of "NaN" makes the page show the bundled R.mipmap.im1 picture.
            assertEquals(R.mipmap.im1, shadowOf(((ImageView) page.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
            // Only songs whose album field is Blue are listed; s3 belongs to Red.
            assertEquals(Arrays.asList("One", "Two"), texts(page.findViewById(R.id.list), R.id.title));
            page.findViewById(R.id.mbplay).performClick();
            returnTo(dashboard, page);
            // The play button starts the page's first song, and the page's songs become the queue.
            assertEquals(Collections.singleton("s1"), started("nogmail", 1));
            assertEquals(Arrays.asList("One", "Two"), queue(dashboard));

            // A singer of the singers list: tapping a song.
            dashboard.findViewById(R.id.navigation_favorite).performClick();
            idle();
            dashboard.favoriteFragment.getView().findViewById(R.id.artist).performClick();
            run(200);
            row(dashboard.artistListFragment.getView().findViewById(R.id.list), 0).performClick();
            page = detail(dashboard);
            // Opening a singer from the singers list counts the view in the daily Top_Singers
            // documents, checked here on the day a week ahead, and in the singer's own document,
            // whose count goes from 0 to 1.
            assertEquals(1L, (long) get("Seishak_DailyData/" + day(7) + "/Top_Singers/a1").getLong("count"));
            assertEquals(1L, (long) get("Seishak_Singers/a1").getLong("count"));
            // The singer page lists the songs whose singer is Ama: One and Three.
            assertEquals(Arrays.asList("One", "Three"), texts(page.findViewById(R.id.list), R.id.title));
            row(page.findViewById(R.id.list), 1).performClick();
            returnTo(dashboard, page);
            // Tapping row 1 starts Three; together with One from the album, the Recent collection
            // then holds two songs.
            assertEquals(new TreeSet<>(Arrays.asList("s1", "s3")), started("nogmail", 2));
            assertEquals(Arrays.asList("One", "Three"), queue(dashboard));

            // An album of the albums list, with a cover URL.
            dashboard.findViewById(R.id.navigation_favorite).performClick();
            idle();
            dashboard.favoriteFragment.getView().findViewById(R.id.album).performClick();
            run(200);
            row(dashboard.albumListFragment.getView().findViewById(R.id.list), 0).performClick();
            page = detail(dashboard);
            // Gives the cover download over the local server time to finish, so the image view
            // holds the loaded bitmap instead of a placeholder.
            run(1000);
            assertEquals(Arrays.asList("/red.png"), served);
            assertTrue(((ImageView) page.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
            assertEquals(1L, (long) get("Seishak_Album/b2").getLong("count"));
            assertEquals(Arrays.asList("Three"), texts(page.findViewById(R.id.list), R.id.title));
            page.findViewById(R.id.mbplay).performClick();
            returnTo(dashboard, page);
            assertEquals(Arrays.asList("Three"), queue(dashboard));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void singersListSearchResetAndOpen() throws Exception {
        checkList(R.id.artist, "Seishak_Singers", "singer", 1);
    }

    @Test
    public void albumsListSearchResetAndOpenInTwoColumns() throws Exception {
        checkList(R.id.album, "Seishak_Album", "album", 2);
    }

    /** The singers and albums lists are two copies of one screen over their own collection. */
    private void checkList(int button, String collection, String type, int columns) throws Exception {
        // Names are written out of order so the list's sort by name shows Ama, Bo, Cara, then Dee.
        // Cara alone has an image URL, which the test later finds in the opened page's intent.
        put(collection + "/x1", named("Cara", "file:///cara.png", 0));
        put(collection + "/x2", named("Ama", "NaN", 0));
        put(collection + "/x3", named("Bo", "NaN", 0));
        for (int i = 0; i < 21; i++) {
            put(collection + "/y" + i, named("Dee", "NaN", 0));
        }
        New_Dashboard dashboard = dashboard();
        dashboard.findViewById(R.id.navigation_favorite).performClick();
        idle();
        dashboard.favoriteFragment.getView().findViewById(button).performClick();
        run(200);
        Fragment screen = button == R.id.artist ? dashboard.artistListFragment : dashboard.albumListFragment;
        View view = screen.getView();
        RecyclerView list = view.findViewById(R.id.list);
        assertEquals(Arrays.asList("Ama", "Bo", "Cara", "Dee"), texts(list, R.id.name).subList(0, 4));
        // Unlike search, the full list shows all 24 entries with no cap at 20.
        assertEquals(24, list.getAdapter().getItemCount());
        // In the two-column albums list the first two rows share a top edge; in the one-column
        // singers list they do not.
        assertEquals(columns == 2, row(list, 0).getTop() == row(list, 1).getTop());

        search(view.findViewById(R.id.searchText), "Dee");
        // A search over this list also stops at 20, although 21 names match.
        assertEquals(20, list.getAdapter().getItemCount());
        // the emptied list shows no rows while the answer is on its way
        submit(view.findViewById(R.id.searchText), "Cara");
        layout(list);
        assertEquals(0, list.getChildCount());
        run(200);
        assertEquals(Arrays.asList("Cara"), texts(list, R.id.name));
        // With a search shown, the button resets the list to all entries, emptying it first while
        // the answer comes back. Pressed again, it switches the dashboard to the search tab.
        view.findViewById(R.id.search_img).performClick();
        layout(list);
        assertEquals(0, list.getChildCount());
        run(200);
        assertEquals(24, list.getAdapter().getItemCount());
        // After sorting, row 2 is Cara, document x1. The opened page gets the name, image, id and
        // the list's type through the intent.
        row(list, 2).performClick();
        Intent opened = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(New_Album_Detail.class.getName(), opened.getComponent().getClassName());
        assertEquals("Cara", opened.getStringExtra("name"));
        assertEquals("file:///cara.png", opened.getStringExtra("image"));
        assertEquals("x1", opened.getStringExtra("id"));
        assertEquals(type, opened.getStringExtra("type"));

        view.findViewById(R.id.search_img).performClick();
        run(200);
        assertEquals(R.id.navigation_search, ((BottomNavigationView) dashboard.findViewById(R.id.navigation)).getSelectedItemId());
        assertTrue(dashboard.searchFragment.getView().isShown());
    }

    // ---- helpers ----

    private static New_Dashboard dashboard() {
        // setup() takes the activity through create, start and resume; the run afterwards lets its
        // first Firestore reads answer.
        New_Dashboard dashboard = Robolectric.buildActivity(New_Dashboard.class).setup().get();
        run(200);
        return dashboard;
    }

    private static Map<String, Object> named(String name, String image, long count) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("image", image);
        data.put("count", count);
        return data;
    }

    private static Map<String, Object> album(Map<String, Object> song, String album) {
        // Changes the given map and returns the same map, not a copy.
        song.put("album", album);
        return song;
    }

    /** Opens the album or singer page that the dashboard's screen asked for. */
    private static New_Album_Detail detail(New_Dashboard dashboard) {
        // The page is built from the exact intent the dashboard sent, so the page reads the same
        // extras the app would pass it.
        Intent intent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        New_Album_Detail page = Robolectric.buildActivity(New_Album_Detail.class, intent).setup().get();
        run(200);
        return page;
    }

    /** The page has finished: the host hands its result to the screen that opened it. */
    private static void returnTo(New_Dashboard dashboard, New_Album_Detail page) {
        // The result is handed over only once the page has finished, just as the system delivers a
        // result only after the page closes.
        assertTrue(page.isFinishing());
        shadowOf(dashboard).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
    }

    private void favourite(String id, String title, String url, long time) {
        Map<String, Object> data = song(title, "Ama", url, time);
        // The time field is what the favourites list sorts on; slno takes the same value.
        data.put("time", time);
        put("Seishak_UserData/ann@example.com/Favorite/" + id, data);
    }

    /** Types the text and presses the keyboard's search action. */
    private static void submit(EditText field, String text) {
        field.setText(text);
        // Gives the activity a focused view, as a tap on the field would, before the search action
        // is fired.
        shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void search(EditText field, String text) {
        submit(field, text);
        run(200);
    }

    /** A frame's layout pass over the list, as the display makes one after a change is announced. */
    private static void layout(View list) {
        // Measures at the list's current size and lays it out, so changes the adapter has
        // announced become laid-out rows that the tests can count.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /**
     * Pull to refresh: the layout hands a released pull to its refresh listener at the end of an
     * animation that runs on drawn frames, which Robolectric does not draw; this calls that listener.
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Reads the layout's private listener field by reflection, so the helper depends on that
        // field's name in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static View row(RecyclerView list, int position) {
        // Works only for a row that is laid out; a position off screen gives a null holder and
        // throws here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts the list's laid-out rows show in the given view, in order. */
    private static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Positions without a laid-out row are skipped, so the list covers only the rows on
            // screen.
            if (holder != null) {
                texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }

    /**
     * The songs whose playback has started (the player adds each to the user's Recent list), once
     * there are the given number or after ten seconds. Under Robolectric a song plays in moments.
     */
    private Set<String> started(String gmail, int songs) {
        Set<String> ids = new TreeSet<>();
        // Polls at most 100 times, with 100 ms of looper time each, or ten seconds in all, and
        // stops early once enough songs have appeared.
        for (int i = 0; i < 100 && ids.size() < songs; i++) {
            run(100);
            for (DocumentSnapshot doc : db.collection("Seishak_UserData").document(gmail).collection("Recent").get().getResult()) {
                ids.add(doc.getId());
            }
        }
        return ids;
    }

    /** The titles the queue screen gets when the player's playlist button is pressed. */
    private static List<String> queue(New_Dashboard dashboard) throws Exception {
        dashboard.findViewById(R.id.play_list).performClick();
        // The queue screen receives the playlist as a JSON array string in the "data" extra; only
        // the titles are kept.
        JSONArray data = new JSONArray(shadowOf(dashboard).getNextStartedActivityForResult().intent.getStringExtra("data"));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            titles.add(data.getJSONObject(i).getString("title"));
        }
        return titles;
    }
}
