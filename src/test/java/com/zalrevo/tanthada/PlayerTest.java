/*
 * Robolectric tests that seed stored documents, build the dashboard activity and drive it only
 * through its views, then check views, toasts, started intents and stored documents. Data must be
 * put before open(), because the dashboard reads it while open() runs the clock for 1.5 s. click
 * and tap run the clock the same way after each press, so loads and player callbacks settle before
 * the asserts. PacedAudioTrack shadows every audio track in the class, so a song's position moves
 * with the run clock instead of jumping to its end. The small helpers at the bottom read views by
 * id and compare drawables by the resource they came from.
 */
package com.zalrevo.tanthada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's home lists and player, each job driven through the screen. */
@Config(shadows = PlayerTest.PacedAudioTrack.class)
public class PlayerTest extends Host {
    /**
     * Path prefix of the signed-in user's documents; the Recent and Favorite collections the tests
     * read and write sit under it.
     */
    private static final String USER = "Seishak_UserData/ann@example.com/";

    /**
     * The audio output as a device has it: the play head moves with the clock while playing.
     * (Robolectric's own moves it as soon as data is written, so songs would race to their end.)
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        /**
         * The track being shadowed; its play state and sample rate pace the head below.
         */
        @RealObject AudioTrack track;
        /**
         * playedMs is the time counted as played so far; lastMs is -1 until the first call, so
         * that call adds nothing.
         */
        private long playedMs, lastMs = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // The whole interval since the previous call counts as played only if the track is
            // playing at the moment of this call.
            long now = SystemClock.uptimeMillis();
            if (lastMs >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                playedMs += now - lastMs;
            }
            lastMs = now;
            // Turns played time into frames, capped at what the base shadow reports. Example: at
            // 44100 Hz, 500 ms gives 500 * 44100 / 1000 = 22050 frames, unless fewer were written.
            long frames = Math.min(playedMs * track.getSampleRate() / 1000, super.getPlaybackHeadPosition());
            // Derives the time back from the capped frames, so time spent past the written data is
            // not banked. Example: 800 ms played but only 22050 frames written at 44100 Hz leaves
            // playedMs at 500. The division truncates.
            playedMs = frames * 1000 / track.getSampleRate();
            return (int) frames;
        }
    }

    /**
     * A stored version of 4.0 makes the update dialog appear. Its yes button opens the store
     * listing, and the loading indicator stays visible. With version 5.0 the home lists load.
     */
    @Test
    public void homeListsLoadInOrderOrTheUpdateDialogAsks() throws Exception {
        signIn();
        // Seeded before the first open, so the dashboard finds a version that differs from its
        // own.
        put("Seishak_Update/app", map("vr", "4.0", "desc", "Bug fixes"));
        New_Dashboard old = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version 4.0", text(dialog.findViewById(R.id.vr)));
        assertEquals("What's new: Bug fixes", text(dialog.findViewById(R.id.desc)));
        dialog.findViewById(R.id.yes).performClick();
        Intent store = shadowOf(old).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zalrevo.tanthada", store.getDataString());
        assertEquals(View.VISIBLE, old.findViewById(R.id.avi).getVisibility());

        // Matches the version the about screen shows, so no dialog blocks the second and third
        // opens.
        put("Seishak_Update/app", map("vr", "5.0"));
        // A one-second clip serves every song. The day path is today's daily data.
        String url = audio(1), day = "Seishak_DailyData/" + day(0);
        // 21 hits and singers and 11 latest songs and albums, one more than each list holds. This
        // shows the extra entry is cut off.
        for (int i = 1; i <= 21; i++) {
            Map<String, Object> hit = song("Hit " + i, "S", url, i);
            hit.put("count", (long) i);
            put(day + "/Top_Listen/h" + i, hit);
            put(day + "/Top_Singers/s" + i, map("name", "Singer " + i, "image", "NaN", "count", (long) i));
            if (i <= 11) {
                put("Seishak_Audio/a" + i, song("New " + i, "S", url, i));
                put(day + "/Top_Album/b" + i, map("name", "Album " + i, "image", "NaN", "count", (long) i));
            }
        }
        New_Dashboard first = open();
        LinearLayout row1 = first.findViewById(R.id.weeklyhit1), row2 = first.findViewById(R.id.weeklyhit2);
        // Two rows of ten hold 20 of the 21 hits, highest count first. Row 1 starts at Hit 21, and
        // row 2 ends at Hit 2, so Hit 1 is dropped.
        assertEquals(10, row1.getChildCount());
        assertEquals(10, row2.getChildCount());
        assertEquals("Hit 21", text(row1.getChildAt(0).findViewById(R.id.title)));
        assertEquals("21", text(row1.getChildAt(0).findViewById(R.id.total_listen)));
        assertEquals("Hit 2", text(row2.getChildAt(9).findViewById(R.id.title)));
        // Eleven latest songs show as ten, starting with the one seeded with the highest last
        // argument, New 11.
        assertEquals(10, items(first, R.id.latest));
        assertEquals("New 11", text(row(first, R.id.latest, 0).findViewById(R.id.title)));
        // Singers are capped at 20 and albums at 10, highest count first.
        assertEquals(20, items(first, R.id.artist));
        assertEquals("Singer 21", text(row(first, R.id.artist, 0).findViewById(R.id.name)));
        assertEquals(10, items(first, R.id.album));
        // With no recent plays, the recent heading stays hidden.
        assertEquals(View.GONE, first.findViewById(R.id.recentTxt).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.avi).getVisibility());
        // on a first run the latest list is the playlist, so its newest song waits in the player
        assertEquals("New 11", text(first, R.id.song_title));

        // Eleven recent plays with times 1 to 11. The list shows ten, with the largest time,
        // Played 11, first.
        for (int i = 1; i <= 11; i++) {
            Map<String, Object> play = song("Played " + i, "S", url, i);
            play.put("time", (long) i);
            put(USER + "Recent/r" + i, play);
        }
        New_Dashboard later = open();
        assertEquals(View.VISIBLE, later.findViewById(R.id.recentTxt).getVisibility());
        assertEquals(10, items(later, R.id.recent));
        assertEquals("Played 11", text(row(later, R.id.recent, 0).findViewById(R.id.title)));
    }

    /**
     * Each home list plays the tapped song: weekly hits, latest and recent.
     */
    @Test
    public void tappingASongInAListPlaysThatList() throws Exception {
        signIn();
        put("Seishak_Update/app", map("vr", "5.0"));
        // A 60-second clip keeps each song playing through the checks.
        String url = audio(60), day = "Seishak_DailyData/" + day(0);
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> hit = song("Hit " + i, "Hs" + i, url, i), play = song("Played " + i, "Ps" + i, url, i);
            hit.put("count", (long) i);
            put(day + "/Top_Listen/h" + i, hit);
            play.put("time", (long) i);
            put(USER + "Recent/r" + i, play);
            put("Seishak_Audio/a" + i, song("New " + i, "Ns" + i, url, i));
        }
        New_Dashboard a = open();
        // three weekly hits: the first row holds one, the second the other two
        tap(a, ((LinearLayout) a.findViewById(R.id.weeklyhit2)).getChildAt(1));
        assertPlaying(a, "Hit 1", "Hs1");
        // Back is pressed between taps, and each following assertPlaying checks again that the
        // panel is expanded.
        a.onBackPressed();
        // Latest is ordered by the last song argument, highest first (New 3, New 2, New 1), so
        // position 1 is New 2.
        tap(a, row(a, R.id.latest, 1));
        assertPlaying(a, "New 2", "Ns2");
        a.onBackPressed();
        // Recent is ordered by time, highest first, so row 0 is Played 3.
        tap(a, row(a, R.id.recent, 0));
        assertPlaying(a, "Played 3", "Ps3");
    }

    /**
     * Starting a play increments the song's count, writes a recent entry, and adds a count of 1 to
     * Top_Listen for today and the seven days around it. The heart shows whether the user's
     * Favorite holds the song.
     */
    @Test
    public void aPlayIsCountedRecordedAndChecksTheHeart() throws Exception {
        signIn();
        put("Seishak_Update/app", map("vr", "5.0"));
        String url = audio(60);
        // Alpha is seeded with the higher ordering value, so it is the first song in the playlist.
        Map<String, Object> alpha = song("Alpha", "Ann", url, 2);
        alpha.put("count", 5L);
        put("Seishak_Audio/alpha", alpha);
        put("Seishak_Audio/beta", song("Beta", "Bo", url, 1));
        put(USER + "Favorite/alpha", map("title", "Alpha"));
        New_Dashboard a = open();
        click(a, R.id.main_play);
        // The stored count of 5 goes to 6 after one play.
        assertEquals(6L, (long) get("Seishak_Audio/alpha").getLong("count"));
        DocumentSnapshot recent = get(USER + "Recent/alpha");
        assertEquals("Alpha", recent.getString("title"));
        assertNotNull(recent.getLong("time"));
        // day(0) through day(7) each get a count of 1, and day(8) gets nothing, so exactly eight
        // daily documents are written.
        for (int k = 0; k <= 7; k++) {
            DocumentSnapshot daily = get("Seishak_DailyData/" + day(k) + "/Top_Listen/alpha");
            assertEquals("Alpha", daily.getString("title"));
            assertEquals(1L, (long) daily.getLong("count"));
        }
        assertFalse(get("Seishak_DailyData/" + day(8) + "/Top_Listen/alpha").exists());
        // Filled heart, because Favorite/alpha was seeded before open.
        assertEquals(R.drawable.ic_favorite_black_24dp, icon(a, R.id.favorite));

        click(a, R.id.next);
        assertEquals("Beta", text(a, R.id.song_title));
        // Beta had no count, and one play leaves it at 1.
        assertEquals(1L, (long) get("Seishak_Audio/beta").getLong("count"));
        assertTrue(get(USER + "Recent/beta").exists());
        assertEquals(R.drawable.ic_favorite_border_black_24dp, icon(a, R.id.favorite));
    }

    /** A first run's dashboard, whose playlist is the latest songs A, B and C of the given length. */
    private New_Dashboard openOnThreeSongs(int seconds) throws Exception {
        // Ordering values 3, 2 and 1 put A first, then B, then C.
        signIn();
        put("Seishak_Update/app", map("vr", "5.0"));
        String url = audio(seconds);
        put("Seishak_Audio/a", song("A", "Sa", url, 3));
        put("Seishak_Audio/b", song("B", "Sb", url, 2));
        put("Seishak_Audio/c", song("C", "Sc", url, 1));
        return open();
    }

    /**
     * The play, pause and seek controls, next and previous, and the shuffle and repeat toggles,
     * each checked on the player, its session state, its icons and the stored preferences.
     */
    @Test
    public void playerControlsDriveThePlayer() throws Exception {
        New_Dashboard a = openOnThreeSongs(10);
        // The session controller reports the state the player publishes, separate from the icons.
        MediaControllerCompat session = New_Dashboard.mediaSession.getController();

        click(a, R.id.main_play);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        assertEquals(android.R.drawable.ic_media_pause, icon(a, R.id.play_pause_view));
        assertEquals(android.R.drawable.ic_media_pause, icon(a, R.id.main_play));
        // The duration label matches the 10-second clip.
        assertEquals("00:10", text(a, R.id.durationView));
        click(a, R.id.play_pause_view);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
        assertEquals(android.R.drawable.ic_media_play, icon(a, R.id.main_play));
        assertEquals(android.R.drawable.ic_media_play, icon(a, R.id.play_pause_view));
        SeekBar seekBar = a.findViewById(R.id.seek_main);
        // Seeks to 7000 ms as if the user dragged; the label reads 00:07 after half a second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        run(500);
        assertEquals("00:07", text(a, R.id.positionView));

        click(a, R.id.next);
        assertEquals("B", text(a, R.id.song_title));
        // Two more nexts from B stay on C, the last song, since repeat is still off.
        click(a, R.id.next);
        click(a, R.id.next);
        assertEquals("C", text(a, R.id.song_title));
        click(a, R.id.previous);
        click(a, R.id.previous);
        assertEquals("A", text(a, R.id.song_title));
        // Seeks into A before previous. On the first song, previous restarts it at 00:00 instead
        // of moving.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        click(a, R.id.previous);
        assertEquals("A", text(a, R.id.song_title));
        assertEquals("00:00", text(a, R.id.positionView));

        // shuffle flips on and off; repeat steps 0 -> 2 -> 1 -> 0
        String[] shuffleToasts = {"Shuffle On", "Shuffle Off"};
        // Icons line up with the toasts by index. Each press is also checked against the player
        // and the stored preference, so both must change together.
        int[] shuffleIcons = {R.drawable.ic_shuffle_on, R.drawable.ic_shuffle_off};
        for (int i = 0; i < 2; i++) {
            click(a, R.id.shuffle);
            assertEquals(shuffleToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(i == 0, prefs().isShuffleOn());
            assertEquals(i == 0, player(a).getShuffleModeEnabled());
            assertEquals(shuffleIcons[i], icon(a, R.id.shuffle));
        }
        String[] repeatToasts = {"Repeat ON", "Single Repeat ON", "Repeat OFF"};
        // The expected player repeat modes, in the order the button cycles through them.
        int[] repeatModes = {Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF};
        int[] repeatIcons = {R.drawable.ic_repeat_on, R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_off};
        for (int i = 0; i < 3; i++) {
            click(a, R.id.repeat);
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeatModes[i], player(a).getRepeatMode());
            assertEquals(repeatModes[i], prefs().getRepeatMode());
            assertEquals(repeatIcons[i], icon(a, R.id.repeat));
        }
    }

    /**
     * The heart writes and deletes the Favorite document and switches its icon. For a song played
     * from downloads, it does nothing.
     */
    @Test
    public void theHeartAddsAndRemovesAFavourite() throws Exception {
        signIn();
        put("Seishak_Update/app", map("vr", "5.0"));
        String url = audio(60);
        put("Seishak_Audio/alpha", song("Alpha", "Ann", url, 1));
        New_Dashboard a = open();
        click(a, R.id.main_play);
        assertEquals(R.drawable.ic_favorite_border_black_24dp, icon(a, R.id.favorite));
        click(a, R.id.favorite);
        assertEquals("Alpha", get(USER + "Favorite/alpha").getString("title"));
        assertEquals(R.drawable.ic_favorite_black_24dp, icon(a, R.id.favorite));
        click(a, R.id.favorite);
        assertFalse(get(USER + "Favorite/alpha").exists());
        assertEquals(R.drawable.ic_favorite_border_black_24dp, icon(a, R.id.favorite));

        // a downloaded song has no id: the heart does nothing
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".seishak");
        dir.mkdirs();
        Files.copy(Paths.get(java.net.URI.create(url)), new File(dir, "d1").toPath());
        new SongDatabaseHelper(RuntimeEnvironment.getApplication()).insertSong("d1", "Kept", "Ko", "M", "L", "Al");
        click(a, R.id.navigation_mymusic);
        click(a, R.id.download);
        // The downloads screen is started for a result. It is built from that intent, and its
        // result is handed back to the dashboard by hand.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Activity downloads = Robolectric.buildActivity(New_Downloaded_song.class, started.intent).setup().get();
        ListView list = downloads.findViewById(R.id.current_listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(a).receiveResult(started.intent, shadowOf(downloads).getResultCode(), shadowOf(downloads).getResultIntent());
        run(1500);
        assertEquals("Kept", text(a, R.id.song_title));
        click(a, R.id.favorite);
        assertEquals(R.drawable.ic_favorite_border_black_24dp, icon(a, R.id.favorite));
        // Checks the whole Favorite collection is empty, not only the alpha document.
        assertEquals(0, doc("Seishak_UserData/ann@example.com").collection("Favorite").get().getResult().size());
    }

    /**
     * The album art opens the song detail screen. It shows singer, music, lyrics and album, loads
     * the cover from its image address, and shows the title only once the bar collapses.
     */
    @Test
    public void theAlbumArtOpensTheSongDetail() throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // A local server on a free port serves an 8×8 PNG as the cover; it is stopped in the
        // finally block.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            signIn();
            put("Seishak_Update/app", map("vr", "5.0"));
            String url = audio(60);
            Map<String, Object> alpha = song("Alpha", "Ann", url, 2), beta = song("Beta", "Bo", url, 1);
            alpha.put("image", "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");
            // othersinger is appended to the singer, giving "Ann & Cy".
            alpha.put("othersinger", " & Cy");
            // An empty music field shows as Unknown.
            alpha.put("music", "");
            beta.put("image", "");
            put("Seishak_Audio/alpha", alpha);
            put("Seishak_Audio/beta", beta);
            New_Dashboard a = open();
            click(a, R.id.main_play);

            Activity detail = detail(a);
            assertEquals("Ann & Cy", text(detail, R.id.singer));
            assertEquals("Unknown", text(detail, R.id.music));
            assertEquals("L Alpha", text(detail, R.id.lyrics));
            assertEquals("Album Alpha", text(detail, R.id.film_album));
            run(1500);
            assertNotNull(((ImageView) detail.findViewById(R.id.image)).getDrawable());
            CollapsingToolbarLayout bar = detail.findViewById(R.id.toolbar_layout);
            // While the bar is expanded, the title is a single space.
            assertEquals(" ", String.valueOf(bar.getTitle()));
            ((AppBarLayout) detail.findViewById(R.id.app_bar)).setExpanded(false, false);
            // Collapsing without animation still needs the clock to run before the title is
            // updated.
            run(200);
            assertEquals("Alpha", String.valueOf(bar.getTitle()));

            click(a, R.id.next);
            Activity second = detail(a);
            assertEquals("Bo", text(second, R.id.singer));
            // the second latest song's bundled cover
            assertEquals(R.mipmap.im2, icon(second, R.id.image));
        } finally {
            server.stop(0);
        }
    }

    /**
     * The queue screen lists the playlist with two-digit numbers, finishes when a row is tapped,
     * and returns that song to play.
     */
    @Test
    public void theQueueListsThePlaylistAndPlaysTheChosenSong() throws Exception {
        New_Dashboard a = openOnThreeSongs(60);
        click(a, R.id.play_list);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Activity queue = Robolectric.buildActivity(New_Songs_in_queue.class, started.intent).setup().get();
        ListView list = queue.findViewById(R.id.current_listView);
        String[][] rows = {{"01", "A", "Sa"}, {"02", "B", "Sb"}, {"03", "C", "Sc"}};
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row.findViewById(R.id.count)));
            assertEquals(rows[i][1], text(row.findViewById(R.id.track_name)));
            assertEquals(rows[i][2], text(row.findViewById(R.id.track_tags)));
        }
        // Taps C, the third row; the screen finishes at once and its result is forwarded to the
        // dashboard.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertTrue(queue.isFinishing());
        shadowOf(a).receiveResult(started.intent, shadowOf(queue).getResultCode(), shadowOf(queue).getResultIntent());
        run(1500);
        assertPlaying(a, "C", "Sc");

        // a song stored without a singer ends the list there
        queue = Robolectric.buildActivity(New_Songs_in_queue.class, new Intent().putExtra("data",
                "[{\"title\":\"A\",\"singer\":\"Sa\"},{\"title\":\"B\"}]")).setup().get();
        assertEquals(1, ((ListView) queue.findViewById(R.id.current_listView)).getChildCount());
    }

    /**
     * Builds and resumes the dashboard, then runs 1.5 s so its loads finish.
     */
    private static New_Dashboard open() {
        New_Dashboard a = Robolectric.buildActivity(New_Dashboard.class).setup().get();
        run(1500);
        return a;
    }

    /**
     * Clicks the album art and builds the detail screen from the intent it started, after checking
     * that intent targets the detail screen.
     */
    private static Activity detail(New_Dashboard a) {
        click(a, R.id.album_images);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(New_Song_Detail.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(New_Song_Detail.class, intent).setup().get();
    }

    /**
     * Every click is followed by 1.5 s of clock, so asserts see the settled state.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        run(1500);
    }

    private static void tap(Activity a, View item) {
        item.performClick();
        run(1500);
    }

    /**
     * A song counts as playing when the panel is expanded, both play buttons show pause, and the
     * title and singer match.
     */
    private static void assertPlaying(New_Dashboard a, String title, String singer) {
        frames(a);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED,
                ((SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout)).getPanelState());
        assertEquals(android.R.drawable.ic_media_pause, icon(a, R.id.play_pause_view));
        assertEquals(android.R.drawable.ic_media_pause, icon(a, R.id.main_play));
        assertEquals(title, text(a, R.id.song_title));
        assertEquals(singer, text(a, R.id.songsinger));
    }

    /**
     * Takes the row's view from its view holder, so the position must already be laid out.
     */
    private static View row(Activity a, int list, int position) {
        return ((RecyclerView) a.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int items(Activity a, int list) {
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Compares drawables by the resource id they were created from, not by their pixels.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }


    /**
     * Reads pairs as key then value. Keys must be strings, a later duplicate key overwrites the
     * earlier one, and an odd count runs past the end of the array.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }
}
