/*
 * Checks how a playing New_Dashboard deals with the outside system: the media session and its
 * notification, media buttons, audio focus, phone calls, screen destruction, the back key and ads.
 * The two shadows stand in for the system's media session service. SystemSession keeps the last
 * session and metadata the app published, and SystemController reads that metadata and routes
 * media keys back into that session. Most tests start from open(), which signs in, stores single
 * repeat and opens a ten-second silent song. They then poke the views, the system managers or the
 * notification's actions, and check the player and the views. notification() must be called to
 * start the service with the intents the app sent before its notification can be read.
 */
package com.zalrevo.tanthada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.support.v4.media.MediaMetadataCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.ads.AdView;
import com.ohoussein.playpause.PlayPauseView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The playback notification and media buttons, audio focus and calls, back, ads. */
@Config(shadows = {PlaybackSessionTest.SystemSession.class, PlaybackSessionTest.SystemController.class})
public class PlaybackSessionTest extends Host {
    /**
     * The system's media session service, which Robolectric leaves out: it keeps what the app's
     * session publishes and hands a controller's media button to that session.
     */
    @Implements(MediaSession.class)
    public static class SystemSession extends ShadowMediaSession {
        /**
         * Static, so the controller shadow can reach whichever session last published metadata;
         * later sessions overwrite these values.
         */
        static MediaSession session;
        static MediaMetadata metadata;
        @RealObject MediaSession real;

        @Implementation
        protected void setMetadata(MediaMetadata data) {
            session = real;
            metadata = data;
        }
    }

    @Implements(MediaController.class)
    public static class SystemController extends ShadowMediaController {
        @Implementation
        protected MediaMetadata getMetadata() {
            // Every controller sees the metadata the last session published, whichever session it
            // was made for.
            return SystemSession.metadata;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            // Hands the key to the recorded session's hidden dispatchMediaButton, wrapped in an
            // ACTION_MEDIA_BUTTON intent as coming from the "android" package, and always reports
            // the key as handled.
            ReflectionHelpers.callInstanceMethod(SystemSession.session, "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("android", 0, 0)),
                    ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Built from the first intent the app sends, then reused for every later start command, as the
    // system keeps one running service.
    private ServiceController<SeishakService> service;
    private ActivityController<New_Dashboard> screen;

    /**
     * Opens the dashboard on Seishak_Audio/s1 as a shared link does, with single repeat stored so
     * that the silent song, which the player runs through faster than real time, never ends.
     */
    private New_Dashboard open() throws Exception {
        signIn();
        repeatOne();
        put("Seishak_Audio/s1", song("Rain", "Ann", audio(10), 1));
        screen = Robolectric.buildActivity(New_Dashboard.class,
                new Intent(app, New_Dashboard.class).putExtra("song", "s1")).setup();
        // A full second lets the song document load and the player start.
        run(1000);
        return screen.get();
    }

    private void repeatOne() {
        app.getSharedPreferences("seishak", Context.MODE_PRIVATE).edit().putInt("repeat", 1).commit();
    }

    /** Starts SeishakService with every intent the app sent it, as the system does. */
    private Notification notification() {
        // Delivers every queued start intent in order, then reads notification id 125; this
        // returns null once the notification has been cancelled.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(SeishakService.class, i).create();
            }
            service.withIntent(i).startCommand(0, 1);
        }
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(125);
    }

    private static boolean showsPlay(New_Dashboard a) {
        // True only when both play buttons, the panel's and the mini player's, show the play icon.
        return ((PlayPauseView) a.findViewById(R.id.main_play)).isPlayIconShown() && ((PlayPauseView) a.findViewById(R.id.play_pause_view)).isPlayIconShown();
    }

    private static String text(New_Dashboard a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationFollowsThePlayerAndCloseStopsIt() throws Exception {
        New_Dashboard a = open();
        MediaMetadataCompat meta = New_Dashboard.mediaSession.getController().getMetadata();
        assertEquals("Rain", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Ann", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        Notification n = notification();
        assertEquals("Rain", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TEXT));
        // The actions are, in order, Restart, Pause, Next and Close; index 1 switches between
        // Pause and Play with the player's state.
        assertEquals(4, n.actions.length);
        String[] titles = {"Restart", "Pause", "Next", "Close"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], n.actions[i].title.toString());
        }
        assertEquals(New_Dashboard.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        a.findViewById(R.id.main_play).performClick();
        run(300);
        assertEquals("Play", notification().actions[1].title.toString());
        a.findViewById(R.id.main_play).performClick();
        run(300);
        assertEquals("Pause", notification().actions[1].title.toString());

        // Close pauses the player, switches both buttons to play and removes the notification.
        notification().actions[3].actionIntent.send();
        run(300);
        assertFalse(player(a).getPlayWhenReady());
        assertTrue(showsPlay(a));
        assertNull(notification());
    }

    @Test
    public void mediaButtonsReachTheSession() throws Exception {
        signIn();
        repeatOne();
        put("Seishak_Update/u", Map.of("vr", "5.0"));
        String today = "Seishak_DailyData/" + day(0) + "/Top_Listen/";
        Map<String, Object> one = song("One", "Ann", audio(10), 1), two = song("Two", "Ben", audio(10), 2);
        // One gets a count of 9 against Two's 0; the test then expects the first weekly-hit row to
        // start One, with Two as the next song.
        one.put("count", 9L);
        put(today + "s1", one);
        put(today + "s2", two);
        New_Dashboard a = Robolectric.buildActivity(New_Dashboard.class).setup().get();
        idle();
        ((LinearLayout) a.findViewById(R.id.weeklyhit1)).getChildAt(0).performClick();
        run(1000);
        assertTrue(player(a).isPlaying());

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player(a).getPlayWhenReady());
        assertTrue(showsPlay(a));
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player(a).getPlayWhenReady());
        assertFalse(showsPlay(a));
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Two", text(a, R.id.song_title));
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("One", text(a, R.id.song_title));
    }

    private void press(int key) {
        // Sent explicitly to New_Dashboard.MediaReceiver as a key-down event, then given 500 ms
        // for the player and the views to follow.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, New_Dashboard.MediaReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        run(500);
    }

    @Test
    public void audioFocusAndCallsPauseAndResume() throws Exception {
        New_Dashboard a = open();
        SimpleExoPlayer p = player(a);
        // The listener of the last audio-focus request, which the dashboard made when playback
        // started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A duckable loss drops the volume to 0 and a regained focus puts it back to 1; a
        // transient or permanent loss pauses playback instead.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0f, p.getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, p.getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(p.getPlayWhenReady());
        assertTrue(showsPlay(a));
        // Resumes playback first, so the permanent loss has a playing player to pause.
        a.findViewById(R.id.main_play).performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(p.getPlayWhenReady());
        assertTrue(showsPlay(a));

        a.findViewById(R.id.main_play).performClick();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE));
        // Ringing and off-hook pause playback, and returning to idle resumes it, but only when the
        // call itself caused the pause.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(p.getPlayWhenReady());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(p.getPlayWhenReady());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(p.getPlayWhenReady());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(p.getPlayWhenReady());
        a.findViewById(R.id.main_play).performClick();
        // When the user has already paused, a call that ends does not start playback.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(p.getPlayWhenReady());

        a.findViewById(R.id.main_play).performClick();
        assertTrue(p.getPlayWhenReady());
        // After Close, a call that ends leaves the player paused.
        notification().actions[3].actionIntent.send();
        run(300);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(p.getPlayWhenReady());
        assertTrue(showsPlay(a));
    }

    @Test
    public void closingTheScreenReleasesWhatItStarted() throws Exception {
        New_Dashboard a = open();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertTrue(notification() != null && player(a).isPlaying());
        // Destroying the screen stops the player, abandons the same focus listener it requested,
        // removes its call-state listener and stops SeishakService.
        screen.pause().stop().destroy();
        assertEquals(Player.STATE_IDLE, player(a).getPlaybackState());
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        Iterable<?> calls = ReflectionHelpers.callInstanceMethod(shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)),
                "getListenersForFlags", ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        assertFalse(calls.iterator().hasNext());
        assertEquals(SeishakService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        SeekBar seek = a.findViewById(R.id.seek_main);
        // Once the player is released, nothing moves the seek bar, so the value set here remains.
        seek.setProgress(1);
        run(500);
        assertEquals(1, seek.getProgress());
    }

    @Test
    public void backCollapsesLeavesListsThenAsksTwice() throws Exception {
        New_Dashboard a = open();
        SlidingUpPanelLayout panel = a.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        a.onBackPressed();
        // The panel slides on drawn frames, so frames must be drawn before the collapsed state is
        // reached.
        frames(a);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());

        a.findViewById(R.id.navigation_favorite).performClick();
        idle();
        for (int list : new int[] {R.id.artist, R.id.album}) {
            a.favoriteFragment.getView().findViewById(list).performClick();
            idle();
            assertTrue(a.favoriteFragment.isHidden());
            a.onBackPressed();
            idle();
            assertFalse(a.favoriteFragment.isHidden());
        }

        // The first back shows a toast. A second back soon after sends the user home without
        // finishing the screen, and the music keeps playing.
        a.onBackPressed();
        assertEquals("Please click BACK again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.onBackPressed();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());
        assertTrue(player(a).isPlaying());
        // After two seconds the previous press no longer counts, so this back only shows the toast
        // again.
        run(2000);
        a.onBackPressed();
        assertNull(shadowOf(a).getNextStartedActivity());

        // With default_back stored as true, back finishes the screen at once.
        app.getSharedPreferences("seishak", Context.MODE_PRIVATE).edit().putBoolean("default_back", true).commit();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void adsAreRequestedAndTheAdBarShowsAtFiveSeconds() throws Exception {
        New_Dashboard a = open();
        assertTrue(((AdView) a.findViewById(R.id.adView)).isLoading());
        assertTrue(((AdView) a.findViewById(R.id.adView_small)).isLoading());
        assertTrue(a.interstitialAd.isLoading());

        // Pauses playback so the position stays where each drag puts it.
        a.findViewById(R.id.main_play).performClick();
        View bar = a.findViewById(R.id.adsLayout);
        // At 3 s the ad bar can be closed. Dragging to 5.5 s shows the bar again, with the
        // position reading 00:05, and close hides it again.
        drag(a, 3000);
        a.findViewById(R.id.close).performClick();
        run(300);
        assertEquals(View.GONE, bar.getVisibility());
        drag(a, 5500);
        run(300);
        assertEquals("00:05", text(a, R.id.positionView));
        assertEquals(View.VISIBLE, bar.getVisibility());
        a.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        // With showads stored as false, a new dashboard hides the small banner and never requests
        // an ad for it.
        app.getSharedPreferences("seishak", Context.MODE_PRIVATE).edit().putBoolean("showads", false).commit();
        AdView small = Robolectric.buildActivity(New_Dashboard.class).setup().get().findViewById(R.id.adView_small);
        assertEquals(View.GONE, small.getVisibility());
        assertFalse(small.isLoading());
    }

    /** The user drags the seek bar to a position. */
    private static void drag(New_Dashboard a, int millis) {
        SeekBar seek = a.findViewById(R.id.seek_main);
        // Calls the bar's listener directly with fromUser set to true; the progress is a position
        // in milliseconds.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, millis, true);
    }
}
