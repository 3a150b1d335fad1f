/*
 * Robolectric tests of the dashboard's other screens and services: the profile tab and its links,
 * the about screen, downloading a song, the downloaded-song and device-song lists, feedback, the
 * account screen and push messages. List screens are opened from the profile buttons as
 * started-for-result intents. Each one is built from that intent, and a row tap's result is passed
 * back to the dashboard with receiveResult, so the dashboard then plays the picked song.
 * Permissions are granted on the application, and the callback is invoked by hand with the
 * matching request code. A small content provider stands in for the device's audio table.
 */
package com.zalrevo.tanthada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends Host {
    /**
     * The test application; its system services, permissions and external files folder are the
     * ones the screens use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null intent is allowed. idle() drains the main looper so setup work has run.
     */
    private static New_Dashboard dashboard(Intent intent) {
        New_Dashboard dashboard = Robolectric.buildActivity(New_Dashboard.class, intent).setup().get();
        idle();
        return dashboard;
    }

    /** The dashboard with the profile tab open. */
    private static New_Dashboard profile() {
        New_Dashboard dashboard = dashboard(null);
        dashboard.findViewById(R.id.navigation_mymusic).performClick();
        idle();
        return dashboard;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the notification's body text; a notification without text fails here.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Clicks a profile entry, opens the list it starts, and returns it set up. */
    private static <T extends Activity> T open(New_Dashboard dashboard, int button, Class<T> type, IntentForResult[] started) {
        dashboard.findViewById(button).performClick();
        started[0] = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0].intent).setup().get();
    }

    /** Taps a row of a list screen, hands its result to the dashboard and lets it play. */
    private static void pick(New_Dashboard dashboard, Activity list, int row, IntentForResult started, String title, String length) {
        ListView view = list.findViewById(R.id.current_listView);
        view.performItemClick(view.getChildAt(row), row, 0);
        assertTrue(list.isFinishing());
        assertEquals(110, shadowOf(list).getResultCode());
        shadowOf(dashboard).receiveResult(started.intent, 110, shadowOf(list).getResultIntent());
        run(1500);
        assertEquals(title, text(dashboard, R.id.song_title));
        assertEquals(length, text(dashboard, R.id.durationView));
        assertFalse(text(dashboard, R.id.positionView).equals("00:00"));
    }

    private static String row(Activity list, int row, int id) {
        ListView view = list.findViewById(R.id.current_listView);
        return ((TextView) view.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * The raw bytes of a clip of the given length, as served or stored.
     */
    private static byte[] wav(int seconds) throws Exception {
        return Files.readAllBytes(Paths.get(URI.create(audio(seconds))));
    }

    @Test
    public void profileShowsUserAndOpensItsLinks() {
        // A bundled image's file URI stands in as the profile photo. Comparing against the
        // layout's default drawable state proves the picture was replaced.
        prefs().saveLogin("token", "Ann", "ann@example.com", new File("src/main/res/mipmap-mdpi/im3.png").toURI().toString());
        New_Dashboard dashboard = profile();
        ImageView picture = dashboard.findViewById(R.id.profile_image);
        Drawable layoutPicture = app.getDrawable(R.mipmap.seishak_icon);
        run(500);
        assertEquals("Ann", text(dashboard, R.id.personName));
        assertTrue(picture.getDrawable() != null && picture.getDrawable().getConstantState() != layoutPicture.getConstantState());

        dashboard.findViewById(R.id.about).performClick();
        assertEquals(New_About_us.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // Each link must start a view intent for its page, in this order.
        int[] links = {R.id.privacy_policy, R.id.rateUs, R.id.like_facebook};
        String[] pages = {"https://songbook.example/privacypolicy.html",
                "https://play.google.com/store/apps/details?id=com.zalrevo.tanthada", "https://www.facebook.com/examplepage/"};
        for (int i = 0; i < links.length; i++) {
            dashboard.findViewById(links[i]).performClick();
            Intent view = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(pages[i], view.getDataString());
        }
        // Share goes through a chooser, which wraps the real share intent in its extra.
        dashboard.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://songbookapp.example/androidApp", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsVersionAndGoesBack() {
        New_About_us about = Robolectric.buildActivity(New_About_us.class).setup().get();
        // The same version string the dashboard accepts without an update dialog.
        assertEquals("5.0", text(about, R.id.textView4));
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    /**
     * A download asks for permission and fails cleanly on a server error. On retry it saves the
     * file, records the song and reports completion. A third press fetches nothing.
     */
    @Test
    public void downloadFetchesSongOnceRecordsItAndNotifies() throws Exception {
        byte[] wav = wav(1);
        // fetches counts every request; broken makes the handler answer 500 with no body.
        AtomicInteger fetches = new AtomicInteger();
        AtomicBoolean broken = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s1", exchange -> {
            fetches.incrementAndGet();
            if (broken.get()) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        server.start();
        try {
            signIn();
            put("Seishak_Audio/s1", song("Rain", "Bo", "http://127.0.0.1:" + server.getAddress().getPort() + "/s1", 1));
            // The song extra opens the dashboard on song s1.
            New_Dashboard dashboard = dashboard(new Intent().putExtra("song", "s1"));
            run(1500);
            ImageView button = dashboard.findViewById(R.id.download_img);
            // The button's fill colour before any download; it must still be the same after the
            // failure.
            assertEquals(0xFF616161, ((GradientDrawable) button.getDrawable()).getColor().getDefaultColor());

            button.performClick();
            // Request code 102 is what the grant below is delivered with.
            assertEquals(102, shadowOf(dashboard).getLastRequestedPermission().requestCode);
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // the first try meets a server error: nothing is recorded, and the user is told
            broken.set(true);
            // The grant is delivered by hand with the same code, which starts the download.
            dashboard.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            NotificationManager notifications = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
            assertEquals("Download in progress", text(shadowOf(notifications).getNotification(122)));
            // One second is enough for the failed request to end and the notification to switch to
            // failed.
            run(1000);
            assertFalse(new SongDatabaseHelper(app).hasSong("s1"));
            assertEquals("Download failed", text(shadowOf(notifications).getNotification(122)));
            assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
            assertEquals(0xFF616161, ((GradientDrawable) button.getDrawable()).getColor().getDefaultColor());

            broken.set(false);
            // Counts the requests made so far, so the next check sees that the retry fetched
            // again.
            int played = fetches.get();
            button.performClick();
            run(1000);

            // The file is saved in the .seishak folder under the song's id.
            assertArrayEquals(wav, Files.readAllBytes(new File(app.getExternalFilesDir(null), ".seishak/s1").toPath()));
            Notification done = shadowOf(notifications).getNotification(122);
            assertEquals("Download completed", text(done));
            assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
            assertTrue(new SongDatabaseHelper(app).hasSong("s1"));
            // After a successful download the button takes a second colour, distinct from the
            // earlier one.
            assertEquals(0xFFD6D6D6, ((GradientDrawable) button.getDrawable()).getColor().getDefaultColor());
            assertEquals("Downloaded completed.", ShadowToast.getTextOfLatestToast());
            assertTrue(fetches.get() > played);

            // A third press on a downloaded song makes no request and shows no toast.
            played = fetches.get();
            ShadowToast.reset();
            button.performClick();
            run(500);
            assertEquals(played, fetches.get());
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Downloaded songs are listed from the database and files, a row's delete button removes both,
     * and tapping a row plays its file.
     */
    @Test
    public void downloadedSongsListDeleteAndPlay() throws Exception {
        SongDatabaseHelper songs = new SongDatabaseHelper(app);
        File folder = new File(app.getExternalFilesDir(null), ".seishak");
        folder.mkdirs();
        String[] titles = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < titles.length; i++) {
            // Songs d0 to d2 get clips of 2, 3 and 4 seconds, so each one's duration tells them
            // apart.
            songs.insertSong("d" + i, titles[i], "Singer " + i, "M", "L", "Album");
            Files.write(new File(folder, "d" + i).toPath(), wav(i + 2));
        }
        New_Dashboard dashboard = profile();
        IntentForResult[] started = new IntentForResult[1];
        New_Downloaded_song list = open(dashboard, R.id.download, New_Downloaded_song.class, started);
        assertEquals("01", row(list, 0, R.id.count));
        assertEquals("Alpha", row(list, 0, R.id.track_name));
        assertEquals("03", row(list, 2, R.id.count));
        assertEquals("Singer 2", row(list, 2, R.id.track_tags));

        ((ListView) list.findViewById(R.id.current_listView)).getChildAt(0).findViewById(R.id.delete).performClick();
        idle();
        assertFalse(new File(folder, "d0").exists());
        assertFalse(songs.hasSong("d0"));
        assertEquals(2, ((ListView) list.findViewById(R.id.current_listView)).getAdapter().getCount());
        // After d0 is deleted, Beta moves to row 0 and Gamma to row 1. That is why the pick at row
        // 1 plays a 4-second clip.
        assertEquals("Beta", row(list, 0, R.id.track_name));

        pick(dashboard, list, 1, started[0], "Gamma", "00:04");
    }

    /** MediaStore's audio table as the device holds it. */
    public static class MediaStoreProvider extends ContentProvider {
        static String[] paths;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Media.DISPLAY_NAME, Media.ARTIST, Media.ALBUM, Media.DATA});
            cursor.addRow(new Object[]{"one.wav", "Cara", "", paths[0]});
            // Rows two and three share the 3-second clip. One has an empty artist and the other a
            // null artist; both must show as Unknown.
            cursor.addRow(new Object[]{"two.wav", "", "", paths[1]});
            cursor.addRow(new Object[]{"three.wav", null, "", paths[1]});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Reports the provider ready; the write methods below do nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The device-song list asks for storage permission with code 105, stays empty until granted,
     * then lists the provider's rows and plays the picked one.
     */
    @Test
    public void deviceSongsAskPermissionListAndPlay() throws Exception {
        // Set before registering under the media authority, so the provider has paths when
        // queried.
        MediaStoreProvider.paths = new String[]{Paths.get(URI.create(audio(2))).toString(), Paths.get(URI.create(audio(3))).toString()};
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        New_Dashboard dashboard = profile();
        IntentForResult[] started = new IntentForResult[1];
        New_Offline_song list = open(dashboard, R.id.offline, New_Offline_song.class, started);
        assertEquals(105, shadowOf(list).getLastRequestedPermission().requestCode);
        assertEquals(0, ((ListView) list.findViewById(R.id.current_listView)).getChildCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        list.onRequestPermissionsResult(105, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("01", row(list, 0, R.id.count));
        assertEquals("one.wav", row(list, 0, R.id.track_name));
        assertEquals("Cara", row(list, 0, R.id.track_tags));
        assertEquals("Unknown", row(list, 1, R.id.track_tags));
        assertEquals("Unknown", row(list, 2, R.id.track_tags));

        // Row 2 is three.wav on the 3-second clip, so the player shows 00:03.
        pick(dashboard, list, 2, started[0], "three.wav", "00:03");
    }

    /**
     * The send action leaves the screen open with its text kept; the up button finishes it.
     */
    @Test
    public void feedbackToolbarSendAndUp() {
        New_Feedback feedback = Robolectric.buildActivity(New_Feedback.class).setup().get();
        idle();
        androidx.appcompat.widget.Toolbar toolbar = feedback.findViewById(R.id.toolbar);
        assertTrue(toolbar.getNavigationIcon() != null && toolbar.getMenu().findItem(R.id.send).isVisible());
        ((EditText) feedback.findViewById(R.id.feedback_edit_text)).setText("Nice app");
        feedback.findViewById(R.id.send).performClick();
        assertFalse(feedback.isFinishing());
        assertEquals("Nice app", text(feedback, R.id.feedback_edit_text));
        shadowOf(feedback).clickMenuItem(android.R.id.home);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void accountScreenHasNoActionBar() {
        My_Account_Balance account = Robolectric.buildActivity(My_Account_Balance.class).setup().get();
        assertFalse(account.getSupportActionBar().isShowing());
        // The content view holds exactly one child under the hidden action bar.
        assertEquals(1, ((android.view.ViewGroup) account.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void pushMessageWithDataNotifies() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
        // A message with no data shows no notification.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(0, shadowOf(notifications).size());

        Bundle data = new Bundle();
        data.putString("title", "Hi");
        // With data, the notification's text is the data map's string form, and tapping it opens
        // the dashboard.
        service.onMessageReceived(new RemoteMessage(data));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Seishak", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("{title=Hi}", text(shown));
        assertEquals(New_Dashboard.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
