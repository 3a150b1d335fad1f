/*
 * Base for the Robolectric tests, giving each test a fresh Firebase and an empty Firestore before
 * it runs. It records every New_Dashboard created during a test and releases that screen's player
 * afterwards. It also offers shared setup helpers: signing in, running the main looper for a span
 * of time, drawing frames, building day keys, writing silent WAV files, building song documents,
 * and addressing Firestore documents by slash-separated paths. Subclasses write through put, which
 * does not wait for completion, and then let time pass with run or idle before they read back
 * through get.
 */
package com.zalrevo.tanthada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the host does for every test: a fresh process (Firebase set up by its init provider, an
 * empty Firestore stand-in), plus the data the tests hand in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Filled by the lifecycle callback below, so that endProcess can reach every dashboard the
     * test built, including ones the test never kept a reference to.
     */
    private final List<New_Dashboard> dashboards = new ArrayList<>();

    @Before
    public void startProcess() {
        // The order matters: clearing the Firebase instances first lets the init provider set up a
        // new default app, and clearing persistence afterwards stops documents written by an
        // earlier test from showing up in this one.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        db.clearPersistence();
        // Registered on the application rather than on any one activity, so dashboards created
        // through Robolectric.buildActivity, or started by another screen, are caught too.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof New_Dashboard) {
                    dashboards.add((New_Dashboard) activity);
                }
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** The process ends with the test: its players stop, so they use no time in later tests. */
    @After
    public void endProcess() {
        for (New_Dashboard dashboard : dashboards) {
            // Releasing the player stops its threads, so a player left running cannot take time
            // from the next test's run() calls.
            player(dashboard).release();
        }
    }

    protected static AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void signIn() {
        // Stores a login for the user whose email appears in the Seishak_UserData paths that the
        // tests use.
        prefs().saveLogin("token", "Ann", "ann@example.com", "noimage");
    }

    /** Lets the main looper and the player's threads run for about the given time. */
    protected static void run(long millis) {
        // Time advances in 50 ms steps, so the total rounds up to the next multiple of 50:
        // run(200) makes four steps, while run(120) makes three steps, or 150 ms of looper time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real 10 ms sleep gives the player's and Firestore's background threads real
                // time to run; idling the looper alone only moves the clock.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dashboard's player, as the system's media controls see it. */
    protected static SimpleExoPlayer player(New_Dashboard dashboard) {
        // Reads the dashboard's private exoPlayer field by reflection, so renaming that field
        // breaks every test that uses this helper.
        return ReflectionHelpers.getField(dashboard, "exoPlayer");
    }

    /** Draws the screen for a second of frames, as the display does, so that slides finish. */
    protected static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, because Bitmap.createBitmap rejects a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws 60 frames 16 ms apart, about 960 ms, which lets animations that advance on drawn
        // frames run to their end.
        for (int i = 0; i < 60; i++) {
            screen.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The app's key for the day that many days from today. */
    protected static String day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // Uses the default locale's month abbreviation, so the key has the same form as one the
        // app builds on the same device; day(0) is today and day(7) is a week ahead.
        return new SimpleDateFormat("dd-MMM-yyyy").format(calendar.getTime());
    }

    /** A silent 8 kHz mono WAV file of the given length, as a file: URL. */
    protected static String audio(int seconds) throws IOException {
        File file = File.createTempFile("song", ".wav");
        file.deleteOnExit();
        // Each 16-bit mono sample takes 2 bytes, so one second is 16000 bytes and audio(10) writes
        // 160000 bytes of samples.
        int rate = 8000, bytes = rate * seconds * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV stores its numbers little-endian while DataOutputStream writes big-endian, hence
            // the reverseBytes calls. The RIFF size is 36 plus the data size: the 44-byte header
            // minus the 8 bytes of "RIFF" and of this size field itself.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            // The fmt chunk declares 16 bytes of format data: PCM, one channel, the sample rate, a
            // byte rate of rate * 2, a 2-byte block and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            // All-zero 16-bit PCM samples are silence.
            out.write(new byte[bytes]);
        }
        return file.toURI().toString();
    }

    /** A song document's fields as the app stores them. */
    protected static Map<String, Object> song(String title, String singer, String songUrl, long slno) {
        Map<String, Object> data = new HashMap<>();
        data.put("title", title);
        data.put("singer", singer);
        data.put("othersinger", "");
        data.put("songUrl", songUrl);
        // Setting "NaN" makes SongAdapter show the song's bundled image instead of loading a URL.
        data.put("image", "NaN");
        data.put("music", "M " + title);
        data.put("lyrics", "L " + title);
        data.put("album", "Album " + title);
        data.put("isDownload", true);
        // count and slno are stored as longs, the type Firestore hands back for whole numbers.
        data.put("count", 0L);
        data.put("slno", slno);
        return data;
    }

    /** The document at a path such as "Seishak_UserData/ann@example.com/Favorite/s1". */
    protected DocumentReference doc(String path) {
        // The path must alternate collection and document. For example, "A/b/C/d" splits into four
        // parts and gives A/b, then C/d. An odd number of parts throws
        // ArrayIndexOutOfBoundsException when parts[i + 1] is read.
        String[] parts = path.split("/");
        DocumentReference doc = db.collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            doc = doc.collection(parts[i]).document(parts[i + 1]);
        }
        return doc;
    }

    protected void put(String path, Map<String, Object> data) {
        // Merging keeps any fields the document already has. The write is not waited for; callers
        // let time pass with run or idle before anything reads it.
        doc(path).set(data, SetOptions.merge());
    }

    protected DocumentSnapshot get(String path) {
        // Takes the task's result at once, without waiting, so it is only meant to be called once
        // the read has completed.
        return doc(path).get().getResult();
    }
}
