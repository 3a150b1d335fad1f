package com.zalrevo.tanthada;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import c.a.b.b.c0;
import c.a.b.b.d0;
import c.a.b.b.q0.y;
import c.a.b.b.u;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ohoussein.playpause.PlayPauseView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.wang.avi.AVLoadingIndicatorView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: bottom navigation fragments, the sliding player panel, the player with its media
 * session, audio focus and call handling, downloads, and Firestore counters, favorites and
 * history. Every method that reads playlist.get(exoPlayer.P()) assumes the playlist is not empty.
 */
public class New_Dashboard extends androidx.appcompat.app.c_2 {

    private c0 exoPlayer;
    ArrayList<Song> playlist = new ArrayList<>();
    ArrayList<Song> downloadQueue = new ArrayList<>();
    private Handler handler = new Handler();
    private Runnable progressUpdater;
    String songTitle = "";
    String songArtist = "";
    private d0.c_2 window;
    static MediaSessionCompat mediaSession;
    PlaybackStateCompat.b_2 stateBuilder;
    int[] imageIds = {R.mipmap.im1, R.mipmap.im2, R.mipmap.im3, R.mipmap.im4, R.mipmap.im5, R.mipmap.im6, R.mipmap.im7, R.mipmap.im8, R.mipmap.im20, R.mipmap.im9, R.mipmap.im10, R.mipmap.im11, R.mipmap.im12, R.mipmap.im13, R.mipmap.im14, R.mipmap.im21, R.mipmap.im19, R.mipmap.im16, R.mipmap.im17, R.mipmap.im18};
    boolean favorited = false;
    boolean userPlaying = false;
    SlidingUpPanelLayout slidingPanel;
    public PlayPauseView playPauseView, mainPlayPauseView;
    private c.a.b.b.p0.g_2.a_2 dataSourceFactory;
    private c.a.b.b.j0.h extractorsFactory;

    SeekBar seekBar;
    ImageView favoriteButton;

    AppPreferences prefs;
    Fragment homeFragment = new HomeFragment(), searchFragment = new SearchFragment(), favoriteFragment = new FavoriteSongsFragment(), myMusicFragment = new ProfileFragment(), queueFragment = new ArtistListFragment(), settingsFragment = new AlbumListFragment();

    {
        // created together with the other fragments, but never kept
        new SongListFragment();
    }

    /**
     * These flags record which fragments are already in frame_container, so later visits show them
     * instead of adding a second copy.
     */
    boolean searchAdded = false, favoriteAdded = false, myMusicAdded = false, queueAdded = false, settingsAdded = false;

    boolean secondaryScreen = false, resumeOnFocus;


    private BottomNavigationView.d_2 navigationListener = new BottomNavigationView.d_2() {
        @Override
        public boolean a(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    if (currentFragment != homeFragment) {
                        androidx.fragment.app.n transaction = p().a();
                        transaction.j(homeFragment);
                        transaction.h(currentFragment);
                        transaction.e();
                        slidingPanel.setPanelState(SlidingUpPanelLayout.f_2.COLLAPSED);
                        currentFragment = homeFragment;
                    }
                    return true;
                case R.id.navigation_search:
                    if (currentFragment != searchFragment) {
                        if (searchAdded) {
                            androidx.fragment.app.n transaction = p().a();
                            transaction.j(searchFragment);
                            transaction.h(currentFragment);
                            transaction.e();
                        } else {
                            androidx.fragment.app.n transaction = p().a();
                            transaction.b(R.id.frame_container, searchFragment);
                            transaction.h(currentFragment);
                            transaction.e();
                            searchAdded = true;
                        }
                        slidingPanel.setPanelState(SlidingUpPanelLayout.f_2.COLLAPSED);
                        currentFragment = searchFragment;
                    }
                    return true;
                case R.id.navigation_favorite:
                    if (currentFragment != favoriteFragment) {
                        if (favoriteAdded) {
                            androidx.fragment.app.n transaction = p().a();
                            transaction.j(favoriteFragment);
                            transaction.h(currentFragment);
                            transaction.e();
                        } else {
                            androidx.fragment.app.n transaction = p().a();
                            transaction.b(R.id.frame_container, favoriteFragment);
                            transaction.h(currentFragment);
                            transaction.e();
                            favoriteAdded = true;
                        }
                        slidingPanel.setPanelState(SlidingUpPanelLayout.f_2.COLLAPSED);
                        currentFragment = favoriteFragment;
                    }
                    return true;
                case R.id.navigation_mymusic:
                    if (currentFragment != myMusicFragment) {
                        if (myMusicAdded) {
                            androidx.fragment.app.n transaction = p().a();
                            transaction.j(myMusicFragment);
                            transaction.h(currentFragment);
                            transaction.e();
                        } else {
                            androidx.fragment.app.n transaction = p().a();
                            transaction.b(R.id.frame_container, myMusicFragment);
                            transaction.h(currentFragment);
                            transaction.e();
                            myMusicAdded = true;
                        }
                        slidingPanel.setPanelState(SlidingUpPanelLayout.f_2.COLLAPSED);
                        currentFragment = myMusicFragment;
                    }
                    return true;
            }
            return false;
        }
    };
    /**
     * This is declared after navigationListener, but the listener reads it only on a click, and by
     * then it holds homeFragment.
     */
    Fragment currentFragment = homeFragment;
    c.a.b.b.i0.a.b_2 sessionConnector;
    boolean backPressedOnce = false;
    SongDatabaseHelper downloadDb;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener focusListener;
    com.google.firebase.firestore.m firestore;
    com.google.android.gms.ads.j interstitialAd;

    AVLoadingIndicatorView loadingIndicator;
    private void playPrevious() {
        c.a.b.b.d0 timeline = exoPlayer.T();
        // An empty timeline makes this method do nothing.
        if (!timeline.o()) {
            int currentIndex = exoPlayer.P();
            timeline.k(currentIndex, window);
            // The first entry has no earlier index, so the call goes to W(0) instead.
            if (currentIndex > 0) {
                exoPlayer.G(currentIndex - 1, -9223372036854775807L);
            } else {
                exoPlayer.W(0);
            }
        }
    }

    /**
     * The metadata is rebuilt on every call from songTitle and songArtist. The album art is always
     * the seishak_icon resource, not the song's image.
     */
    private void updateMediaSession(PlaybackStateCompat state) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.seishak_icon);
        MediaSessionCompat mediaSession1 = mediaSession;

        MediaMetadataCompat.b_2 metadataBuilder = new MediaMetadataCompat.b_2();
        metadataBuilder.b("android.media.metadata.ALBUM_ART", icon);
        metadataBuilder.e("android.media.metadata.ARTIST", songArtist);
        metadataBuilder.e("android.media.metadata.ALBUM", "");
        metadataBuilder.e("android.media.metadata.TITLE", songTitle);


        mediaSession1.j(metadataBuilder.a());
        Intent intent;
        // 3 is the playing state
        if (state.g() == 3) {
            // The two branches differ only in "status": "true" for the playing state and "false"
            // otherwise.
            intent = new Intent(this, SeishakService.class);
            intent.putExtra("title", songTitle);
            intent.putExtra("tags", songArtist);
            intent.putExtra("status", "true");
        } else {
            intent = new Intent(this, SeishakService.class);
            intent.putExtra("title", songTitle);
            intent.putExtra("tags", songArtist);
            intent.putExtra("status", "false");
        }
        intent.putExtra("service", "true");
        startService(intent);

    }

    /**
     * A static nested class with a public no-argument constructor can be created by the system
     * from its class name alone.
     */
    public static class MediaReceiver extends BroadcastReceiver {

        public MediaReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            androidx.media.m.a_2.d(mediaSession, intent);
        }

    }

    private class MediaCallback extends MediaSessionCompat.c_2 {
        @Override
        public void B() {
            exoPlayer.Q(false);
            userPlaying = true;
            playPauseView.a(true, true);
            mainPlayPauseView.a(true, true);
            Intent intent = new Intent(New_Dashboard.this, SeishakService.class);
            intent.putExtra("title", songTitle);
            intent.putExtra("tags", songArtist);
            intent.putExtra("status", "false");
            intent.putExtra("service", "false");
            startService(intent);
        }

        @Override
        public void h() {
            togglePlayPause();
        }

        @Override
        public void i() {
            togglePlayPause();
        }

        @Override
        public void y() {
            playNext();
        }

        @Override
        public void z() {
            playPrevious();
        }
    }

    /**
     * For example, 125,000 ms gives "02:05". Hours are dropped, so 3,725,000 ms also gives
     * "02:05".
     */
    private String formatTime(long time) {
        long seconds = (time / 1000) % 60;
        long minutes = (time / (1000 * 60)) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }


    public void hideLoading() {
        loadingIndicator.setVisibility(View.GONE);
        loadingIndicator.hide();
    }

    public void addToFavorites() {


        Map<String, Object> data = new HashMap<>();
        data.put("album", playlist.get(exoPlayer.P()).getAlbum());
        data.put("image", playlist.get(exoPlayer.P()).getImage());
        data.put("songUrl", playlist.get(exoPlayer.P()).getSongUrl());
        data.put("title", playlist.get(exoPlayer.P()).getTitle());
        data.put("music", playlist.get(exoPlayer.P()).getMusic());
        data.put("lyrics", playlist.get(exoPlayer.P()).getLyrics());
        data.put("count", playlist.get(exoPlayer.P()).getCount());
        data.put("slno", playlist.get(exoPlayer.P()).getSlno());
        data.put("singer", playlist.get(exoPlayer.P()).getSinger());
        data.put("othersinger", playlist.get(exoPlayer.P()).getOtherSinger());
        data.put("isDownload", playlist.get(exoPlayer.P()).isDownload());
        data.put("time", System.currentTimeMillis());

        // The document is keyed by song id, so adding the same favorite twice writes to the same
        // document. The button and favorited change at once, without waiting for the write.
        firestore
                .a("Seishak_UserData")
                .w(prefs.getUserId())
                .c("Favorite")
                .w(playlist.get(exoPlayer.P()).getId())
                .o(data, com.google.firebase.firestore.c0.c());


        favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        favorited = true;
    }

    public void openSongDetail() {
        Intent intent = new Intent(New_Dashboard.this, New_Song_Detail.class);
        intent.putExtra("image", playlist.get(exoPlayer.P()).getImage());
        intent.putExtra("imageOffline", playlist.get(exoPlayer.P()).getOfflineImage());
        intent.putExtra("Name", playlist.get(exoPlayer.P()).getTitle());
        intent.putExtra("Singer", playlist.get(exoPlayer.P()).getSinger() + playlist.get(exoPlayer.P()).getOtherSinger());
        intent.putExtra("Music", playlist.get(exoPlayer.P()).getMusic());
        intent.putExtra("Lyric", playlist.get(exoPlayer.P()).getLyrics());
        intent.putExtra("Film", playlist.get(exoPlayer.P()).getAlbum());
        intent.putExtra("count", "" + playlist.get(exoPlayer.P()).getCount());
        startActivity(intent);
    }

    public void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
    }

    /**
     * Copies one song into the app's external files directory and reports progress on notification
     * 122. When done, it records the song in downloadDb.
     */
    class DownloadTask extends AsyncTask<String, Integer, Long> {
        String songId;
        String title;
        String singer;
        String music;
        String lyrics;
        String album;
        Song song;
        private NotificationManager notificationManager;
        private androidx.core.app.h.e_2 notificationBuilder;

        @Override
        protected Long doInBackground(String... URL) {
            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(URL[0]);
                // URL[1] is the file name. Both callers pass the song id, so the file becomes
                // .seishak/<id> under the app's external files directory.
                String fileName = URL[1];
                URLConnection conn = url.openConnection();
                conn.connect();
                int lenghtOfFile = conn.getContentLength();


                String PATH = getExternalFilesDir(null) + "/.seishak/";
                File file = new File(PATH);
                if (!file.exists()) {
                    file.mkdir();
                }
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(PATH + fileName);
                byte data[] = new byte[1024 * 10];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // total is a long, so total * 100 does not overflow past about 21 MB the way
                    // an int product would. For example, 2,500,000 of 5,000,000 bytes gives 50.
                    publishProgress((int) (total * 100 / lenghtOfFile));
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            // The hasSong check stops a second completion of the same song from adding a duplicate
            // row.
            if (!downloadDb.hasSong(songId)) {
                downloadDb.insertSong(songId, title, singer, music, lyrics, album);
            }
            ((ImageView) findViewById(R.id.download_img)).setImageResource(R.drawable.download_more_gray);
            // After removal the button's queue check passes again for this song, and from then on
            // hasSong is what blocks a repeat.
            downloadQueue.remove(song);

            notificationBuilder.o(title);
            notificationBuilder.n("Download completed");
            notificationBuilder.k("seishakNotificationchannel");
            notificationBuilder.x(100, 100, false);
            notificationBuilder.z(R.drawable.ic_cloud_download_black_24dp);

            // Every download uses notification id 122, so downloads running at the same time
            // update one shared notification.
            notificationManager.notify(122, notificationBuilder.c());
            Toast.makeText(getApplicationContext(), "Downloaded completed.", Toast.LENGTH_SHORT).show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            notificationBuilder.x(100, 0, false);
            notificationBuilder.k("seishakNotificationchannel");
            notificationManager.notify(122, notificationBuilder.c());

            Toast.makeText(getApplicationContext(), "Downloading...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            notificationBuilder.x(100, values[0], false);
            notificationBuilder.k("seishakNotificationchannel");
            notificationManager.notify(122, notificationBuilder.c());
            super.onProgressUpdate(values);
        }

        /**
         * This must be called before execute(). onPreExecute, the first callback, uses the
         * notificationBuilder and notificationManager set here.
         */
        public void prepare(String songId, String title, String singer, String music, String lyrics, String album, Song song) {
            this.songId = songId;
            this.title = title;
            this.singer = singer;
            this.music = music;
            this.lyrics = lyrics;
            this.album = album;
            this.song = song;
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationBuilder = new androidx.core.app.h.e_2(New_Dashboard.this);
            notificationBuilder.o(title);
            notificationBuilder.n("Download in progress");
            notificationBuilder.k("seishakNotificationchannel");
            notificationBuilder.z(R.drawable.ic_cloud_download_black_24dp);
        }
    }

    public void startDownload() {
        // Request code 102 is answered in onRequestPermissionsResult, which repeats the queueing
        // below once permission is granted. Keep both copies in step.
        if (b.h.h.a_2.a(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.a_2.m(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
        } else {
            downloadQueue.add(playlist.get(exoPlayer.P()));
            New_Dashboard.DownloadTask task = new New_Dashboard.DownloadTask();
            task.prepare(playlist.get(exoPlayer.P()).getId(), playlist.get(exoPlayer.P()).getTitle(), playlist.get(exoPlayer.P()).getSinger(), playlist.get(exoPlayer.P()).getMusic(), playlist.get(exoPlayer.P()).getLyrics(), playlist.get(exoPlayer.P()).getAlbum(), playlist.get(exoPlayer.P()));
            task.execute(playlist.get(exoPlayer.P()).getSongUrl(), playlist.get(exoPlayer.P()).getId());
        }
    }

    /**
     * Targets the same document path as addToFavorites.
     */
    public void removeFromFavorites() {
        firestore
                .a("Seishak_UserData")
                .w(prefs.getUserId())
                .c("Favorite")
                .w(playlist.get(exoPlayer.P()).getId()).d();
        favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        favorited = false;
    }

    public void setupPlayer() {
        // window is reused by playPrevious and playNext, so it must exist before either can run.
        window = new d0.c_2();

        c.a.b.b.p0.k bandwidthMeter = new c.a.b.b.p0.k();
        extractorsFactory = new c.a.b.b.j0.c_2();
        c.a.b.b.o0.a_2.a_3 videoTrackSelectionFactory = new c.a.b.b.o0.a_2.a_3(bandwidthMeter);
        c.a.b.b.o0.c_2 trackSelector = new c.a.b.b.o0.c_2(videoTrackSelectionFactory);
        c.a.b.b.p0.k bandwidthMeter2 = new c.a.b.b.p0.k();
        dataSourceFactory = new c.a.b.b.p0.m(this, y.y(this, "Seishak"), bandwidthMeter2);
        exoPlayer = c.a.b.b.h.a(this, trackSelector);

        // mediaSession is static so that MediaReceiver, which holds no activity reference, can
        // reach it. It is null until setupPlayer runs, and each activity instance that runs
        // setupPlayer replaces it.
        mediaSession = new MediaSessionCompat(this, getPackageName());

        sessionConnector = new c.a.b.b.i0.a.b_2(mediaSession);
        sessionConnector.v(exoPlayer, null, null);


        mediaSession.e(true);
        // handles media buttons and transport controls
        mediaSession.h(3);
        mediaSession.i(null);

        stateBuilder = new PlaybackStateCompat.b_2();
        // stop, pause, play, skip to previous, skip to next and play/pause actions
        stateBuilder.c(567L);
        mediaSession.k(stateBuilder.b());

        mediaSession.f(new MediaCallback());

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Only a full loss clears resumeOnFocus and only a gain sets it. A transient loss
                // leaves it as it was.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    exoPlayer.Q(false);
                    playPauseView.a(true, true);
                    mainPlayPauseView.a(true, true);
                    resumeOnFocus = false;
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    exoPlayer.Q(false);
                    playPauseView.a(true, true);
                    mainPlayPauseView.a(true, true);
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    exoPlayer.u(-1);
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    exoPlayer.u(1);
                    resumeOnFocus = true;
                }
            }
        };
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // The call listener acts only when userPlaying is set, so a song the user paused
                // is not started again when a call ends.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call: Pause music
                    if (userPlaying) {
                        exoPlayer.u(-1);
                        exoPlayer.Q(false);
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    //Not in call: Play music
                    if (userPlaying) {
                        exoPlayer.Q(true);
                        exoPlayer.u(1);
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    if (userPlaying) {
                        exoPlayer.u(-1);
                        exoPlayer.Q(false);
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }

        };
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        exoPlayer.M(new c.a.b.b.v.b_2() {
            @Override
            public void d(boolean isPlaying) {
                if (isPlaying) {
                    // Entries with an empty id get none of the writes below. Only songs that carry
                    // a document id are counted, checked against favorites and logged.
                    if (!playlist.get(exoPlayer.P()).getId().equals("")) {
                        // This runs each time the callback receives true, not once per song.
                        firestore.a("Seishak_Audio").w(playlist.get(exoPlayer.P()).getId()).q("count", com.google.firebase.firestore.l.b(1L));

                        firestore
                                .a("Seishak_UserData")
                                .w(prefs.getUserId())
                                .c("Favorite")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .f()
                                .b(new c.a.b.c.i.c_2<com.google.firebase.firestore.h>() {
                                    @Override
                                    public void b(c.a.b.c.i.h<com.google.firebase.firestore.h> task) {
                                        // The heart is filled only when both checks on the result
                                        // pass. Any other outcome shows it outlined and clears
                                        // favorited.
                                        if (task.r() && task.n().b()) {
                                            favorited = true;
                                            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
                                        } else {
                                            favorited = false;
                                            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                                        }
                                    }
                                });


                        Map<String, Object> recentData = new HashMap<>();
                        recentData.put("album", playlist.get(exoPlayer.P()).getAlbum());
                        recentData.put("image", playlist.get(exoPlayer.P()).getImage());
                        recentData.put("songUrl", playlist.get(exoPlayer.P()).getSongUrl());
                        recentData.put("title", playlist.get(exoPlayer.P()).getTitle());
                        recentData.put("music", playlist.get(exoPlayer.P()).getMusic());
                        recentData.put("lyrics", playlist.get(exoPlayer.P()).getLyrics());
                        recentData.put("count", playlist.get(exoPlayer.P()).getCount());
                        recentData.put("slno", playlist.get(exoPlayer.P()).getSlno());
                        recentData.put("singer", playlist.get(exoPlayer.P()).getSinger());
                        recentData.put("othersinger", playlist.get(exoPlayer.P()).getOtherSinger());
                        recentData.put("isDownload", playlist.get(exoPlayer.P()).isDownload());
                        recentData.put("time", System.currentTimeMillis());

                        // Recent is keyed by song id, so replaying a song writes to the same
                        // document again and does not create a new one.
                        firestore
                                .a("Seishak_UserData")
                                .w(prefs.getUserId())
                                .c("Recent")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .o(recentData, com.google.firebase.firestore.c0.c());


                        // This one map, count included, is written unchanged under eight day keys:
                        // today and each of the next seven days. Each write goes to the song's
                        // document in that day's Top_Listen, so one play reaches eight daily
                        // documents.
                        Map<String, Object> dailyData = new HashMap<>();
                        dailyData.put("album", playlist.get(exoPlayer.P()).getAlbum());
                        dailyData.put("image", playlist.get(exoPlayer.P()).getImage());
                        dailyData.put("songUrl", playlist.get(exoPlayer.P()).getSongUrl());
                        dailyData.put("title", playlist.get(exoPlayer.P()).getTitle());
                        dailyData.put("music", playlist.get(exoPlayer.P()).getMusic());
                        dailyData.put("lyrics", playlist.get(exoPlayer.P()).getLyrics());
                        dailyData.put("count", com.google.firebase.firestore.l.b(1L));
                        dailyData.put("slno", playlist.get(exoPlayer.P()).getSlno());
                        dailyData.put("othersinger", playlist.get(exoPlayer.P()).getOtherSinger());
                        dailyData.put("singer", playlist.get(exoPlayer.P()).getSinger());
                        dailyData.put("isDownload", playlist.get(exoPlayer.P()).isDownload());

                        firestore
                                .a("Seishak_DailyData")
                                .w(todayDate())
                                .c("Top_Listen")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .o(dailyData, com.google.firebase.firestore.c0.c());

                        firestore
                                .a("Seishak_DailyData")
                                .w(dateAfter1Day())
                                .c("Top_Listen")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .o(dailyData, com.google.firebase.firestore.c0.c());

                        firestore
                                .a("Seishak_DailyData")
                                .w(dateAfter2Days())
                                .c("Top_Listen")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .o(dailyData, com.google.firebase.firestore.c0.c());

                        firestore
                                .a("Seishak_DailyData")
                                .w(dateAfter3Days())
                                .c("Top_Listen")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .o(dailyData, com.google.firebase.firestore.c0.c());

                        firestore
                                .a("Seishak_DailyData")
                                .w(dateAfter4Days())
                                .c("Top_Listen")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .o(dailyData, com.google.firebase.firestore.c0.c());

                        firestore
                                .a("Seishak_DailyData")
                                .w(dateAfter5Days())
                                .c("Top_Listen")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .o(dailyData, com.google.firebase.firestore.c0.c());

                        firestore
                                .a("Seishak_DailyData")
                                .w(dateAfter6Days())
                                .c("Top_Listen")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .o(dailyData, com.google.firebase.firestore.c0.c());

                        firestore
                                .a("Seishak_DailyData")
                                .w(dateAfter7Days())
                                .c("Top_Listen")
                                .w(playlist.get(exoPlayer.P()).getId())
                                .o(dailyData, com.google.firebase.firestore.c0.c());

                    }

                }
            }

            @Override
            public void q(boolean isLoading) {

            }

            @Override
            public void t(boolean playWhenReady, int playbackState) {
                c0 player = exoPlayer;
                // 4 is the ended state
                if (playbackState == 4) {
                    userPlaying = false;
                    seekBar.setProgress(0);
                    playPauseView.a(false, false);
                    mainPlayPauseView.a(false, false);
                    ((TextView) findViewById(R.id.durationView)).setText("00:00");
                    ((TextView) findViewById(R.id.positionView)).setText("00:00");
                    seekBar.setProgress(0);

                }

                // 3 is the ready state; the session gets playing (3) or paused (2)
                if (playbackState == 3 && playWhenReady) {
                    stateBuilder.h(3, exoPlayer.U(), 1f);
                } else if (playbackState == 3) {
                    stateBuilder.h(2, exoPlayer.U(), 1f);
                }
                // For states other than ready the builder keeps the state it last held, so
                // buffering or ended republishes the previous playing or paused state.
                mediaSession.k(stateBuilder.b());
                updateMediaSession(stateBuilder.b());
            }

            @Override
            public void w(d0 timeline, Object manifest, int reason) {
                scheduleProgressUpdates();
            }

            @Override
            public void i(c.a.b.b.f_2 error) {

            }

            @Override
            public void D(c.a.b.b.m0.v trackGroups, c.a.b.b.o0.g_2 trackSelections) {
                seekBar.setProgress(0);
                ((TextView) findViewById(R.id.durationView)).setText("00:00");

                // download_gray shows only when the song allows download and is not yet in
                // downloadDb. Every other case shows download_more_gray.
                if (playlist.get(exoPlayer.P()).isDownload()) {
                    if (!downloadDb.hasSong(playlist.get(exoPlayer.P()).getId())) {
                        ((ImageView) findViewById(R.id.download_img)).setImageResource(R.drawable.download_gray);
                    } else {
                        ((ImageView) findViewById(R.id.download_img)).setImageResource(R.drawable.download_more_gray);
                    }
                } else {
                    ((ImageView) findViewById(R.id.download_img)).setImageResource(R.drawable.download_more_gray);
                }

                // An empty image URL means the entry uses its bundled image resource. Otherwise
                // Glide loads the URL into both views.
                if (playlist.get(exoPlayer.P()).getImage().equals("")) {
                    ((CircleImageView) findViewById(R.id.round_img)).setImageResource(playlist.get(exoPlayer.P()).getOfflineImage());
                    ((ImageView) findViewById(R.id.album_images)).setImageResource(playlist.get(exoPlayer.P()).getOfflineImage());
                } else {
                    com.bumptech.glide.b_2.u(New_Dashboard.this).p(playlist.get(exoPlayer.P()).getImage()).A0(((ImageView) findViewById(R.id.album_images)));
                    com.bumptech.glide.b_2.u(New_Dashboard.this).p(playlist.get(exoPlayer.P()).getImage()).A0(((CircleImageView) findViewById(R.id.round_img)));
                }
                // songTitle and songArtist must be set before updateMediaSession, which reads them
                // for the metadata and the service intent.
                songTitle = playlist.get(exoPlayer.P()).getTitle();
                songArtist = playlist.get(exoPlayer.P()).getSinger();
                mediaSession.k(stateBuilder.b());
                updateMediaSession(stateBuilder.b());

                ((TextView) findViewById(R.id.song_title)).setText(playlist.get(exoPlayer.P()).getTitle());
                ((TextView) findViewById(R.id.songsinger)).setText(playlist.get(exoPlayer.P()).getSinger() + playlist.get(exoPlayer.P()).getOtherSinger());

            }

            @Override
            public void c(u params) {

            }

            @Override
            public void e(int repeatMode) {

            }

            @Override
            public void W0(int shuffleModeEnabled) {

            }

            @Override
            public void k() {

            }
        });

    }

    public void setPlaylist(ArrayList<Song> newPlaylist) {
        // The sources are added in playlist order, one per song, so player positions and playlist
        // positions match. Every playlist.get(exoPlayer.P()) lookup in this class relies on that.
        playlist = newPlaylist;
        ArrayList<c.a.b.b.m0.m> mediaSourceList = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i).getId().equals("")) {
                mediaSourceList.add(new c.a.b.b.m0.j(Uri.parse(playlist.get(i).getSongUrl()), dataSourceFactory, extractorsFactory, null, null));
            } else {
                mediaSourceList.add(new c.a.b.b.m0.j(Uri.parse(playlist.get(i).getSongUrl()), dataSourceFactory, extractorsFactory, null, null));
            }
        }
        // With an empty list the player is left with whatever sources it had, while playlist
        // already refers to the new empty list.
        if (mediaSourceList.size() != 0) {
            c.a.b.b.m0.e_2 mediaSource = new c.a.b.b.m0.e_2(mediaSourceList.toArray(new c.a.b.b.m0.m[mediaSourceList.size()]));
            exoPlayer.s(mediaSource);
        }
    }

    public void showSettings() {
        // Like showQueue, this sets secondaryScreen so back returns to favorites. Unlike the
        // bottom bar switches, it leaves the panel as it is.
        if (currentFragment != settingsFragment) {
            if (settingsAdded) {
                androidx.fragment.app.n transaction = p().a();
                transaction.j(settingsFragment);
                transaction.h(currentFragment);
                transaction.e();
            } else {
                androidx.fragment.app.n transaction = p().a();
                transaction.b(R.id.frame_container, settingsFragment);
                transaction.h(currentFragment);
                transaction.e();
                settingsAdded = true;
            }
            currentFragment = settingsFragment;
            secondaryScreen = true;
        }
    }

    public void showQueue() {
        if (currentFragment != queueFragment) {
            if (queueAdded) {
                androidx.fragment.app.n transaction = p().a();
                transaction.j(queueFragment);
                transaction.h(currentFragment);
                transaction.e();
            } else {
                androidx.fragment.app.n transaction = p().a();
                transaction.b(R.id.frame_container, queueFragment);
                transaction.h(currentFragment);
                transaction.e();
                queueAdded = true;
            }
            currentFragment = queueFragment;
            secondaryScreen = true;
        }
    }

    public void showFavorites() {
        if (currentFragment != favoriteFragment) {
            androidx.fragment.app.n transaction = p().a();
            transaction.j(favoriteFragment);
            transaction.h(currentFragment);
            transaction.e();
            slidingPanel.setPanelState(SlidingUpPanelLayout.f_2.COLLAPSED);
            currentFragment = favoriteFragment;
        }
        // secondaryScreen is cleared even when favorites was already showing.
        secondaryScreen = false;
    }

    public void playSongAt(int index) {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Setting userPlaying lets the call listener resume this song after a call ends.
        userPlaying = true;
        slidingPanel.setPanelState(SlidingUpPanelLayout.f_2.EXPANDED);
        exoPlayer.G(index, -9223372036854775807L);
        exoPlayer.Q(true);
        playPauseView.a(false, true);
        mainPlayPauseView.a(false, true);
    }

    public void setupRepeatButton() {
        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click applies the start-up mapping below for the next value in the cycle 0
                // → 2 → 1 → 0. changeRepeatMode() must advance the preference in that order, or
                // the icon and player drift from it.
                if (prefs.getRepeatMode() == 0) {
                    exoPlayer.i0(2);
                    ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_on);
                } else if (prefs.getRepeatMode() == 1) {
                    exoPlayer.i0(0);
                    ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_off);
                } else if (prefs.getRepeatMode() == 2) {
                    exoPlayer.i0(1);
                    ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_one_black_24dp);
                }
                Toast.makeText(getApplicationContext(), prefs.changeRepeatMode(), Toast.LENGTH_SHORT).show();
            }
        });
        // At start-up the preference value goes to i0 unchanged: 0 shows repeat off, 1 repeat one,
        // 2 repeat on.
        if (prefs.getRepeatMode() == 0) {
            exoPlayer.i0(0);
            ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_off);
        } else if (prefs.getRepeatMode() == 1) {
            exoPlayer.i0(1);
            ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_one_black_24dp);
        } else if (prefs.getRepeatMode() == 2) {
            exoPlayer.i0(2);
            ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_on);
        }
    }

    /**
     * Builds a one-song playlist from a document id and plays it. Nothing happens if the query
     * fails or the document is missing, and this method never hides the loading indicator it
     * shows.
     */
    public void loadSongById(String id) {
        ArrayList<Song> results = new ArrayList<>();
        showLoading();
        firestore.a("Seishak_Audio").w(id).f().b(new c.a.b.c.i.c_2<com.google.firebase.firestore.h>() {
            @Override
            public void b(c.a.b.c.i.h<com.google.firebase.firestore.h> task) {
                if (task.r()) {
                    if (task.n().b()) {
                        // The offline image is always imageIds[0]. count and slno are read as
                        // numbers and narrowed to int.
                        results.add(new Song(task.n().l("title"), task.n().l("singer"), task.n().l("songUrl"), task.n().l("image"), task.n().l("music"), task.n().l("lyrics"), task.n().l("album"), task.n().h(), imageIds[0], task.n().g("isDownload"), task.n().j("count").intValue(), task.n().j("slno").intValue(), task.n().l("othersinger")));
                        setPlaylist(results);
                        playSongAt(0);
                    }
                }
            }
        });
    }

    public void setupSlidingPanel() {
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingPanel.o(new SlidingUpPanelLayout.e_2() {
            @Override
            public void a(View panel, float slideOffset) {
            }

            @Override
            public void b(View panel, SlidingUpPanelLayout.f_2 previousState, SlidingUpPanelLayout.f_2 newState) {
                // This reads getPanelState() rather than newState. Any state other than COLLAPSED,
                // including mid-drag, hides the mini controls and shows the back button.
                if (slidingPanel.getPanelState() == SlidingUpPanelLayout.f_2.COLLAPSED) {
                    ((PlayPauseView) findViewById(R.id.play_pause_view)).setVisibility(View.VISIBLE);
                    ((CircleImageView) findViewById(R.id.round_img)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.back)).setVisibility(View.GONE);
                } else {
                    ((PlayPauseView) findViewById(R.id.play_pause_view)).setVisibility(View.GONE);
                    ((CircleImageView) findViewById(R.id.round_img)).setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.back)).setVisibility(View.VISIBLE);
                }

            }
        });
    }

    public void setupShuffleButton() {
        if (prefs.isShuffleOn()) {
            exoPlayer.I(true);
            ((ImageView) findViewById(R.id.shuffle)).setImageResource(R.drawable.ic_shuffle_on);
        } else {
            exoPlayer.I(false);
            ((ImageView) findViewById(R.id.shuffle)).setImageResource(R.drawable.ic_shuffle_off);
        }
        findViewById(R.id.shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is set to the opposite of the stored value before changeShuffleMode()
                // runs, so that method must flip the value.
                if (prefs.isShuffleOn()) {
                    exoPlayer.I(false);
                    ((ImageView) findViewById(R.id.shuffle)).setImageResource(R.drawable.ic_shuffle_off);
                } else {
                    exoPlayer.I(true);
                    ((ImageView) findViewById(R.id.shuffle)).setImageResource(R.drawable.ic_shuffle_on);
                }
                Toast.makeText(getApplicationContext(), prefs.changeShuffleMode(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Day keys use dd-MMM-yyyy with the default locale, so the month abbreviation, and with it the
     * document id, depends on the device language. All eight date methods must keep the same
     * pattern, or writes meant for one day end up under different ids.
     */
    public String todayDate() {
        Date c = Calendar.getInstance().getTime();

        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        return df.format(c);
    }

    /**
     * Same as todayDate but one day ahead. Calendar.add rolls over month and year, so the last day
     * of a month plus one gives the first day of the next month.
     */
    public String dateAfter1Day() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return simpleDateFormat.format(calendar.getTime());
    }

    public String dateAfter2Days() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return simpleDateFormat.format(calendar.getTime());
    }

    public String dateAfter3Days() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return simpleDateFormat.format(calendar.getTime());
    }

    public String dateAfter4Days() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 4);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return simpleDateFormat.format(calendar.getTime());
    }

    public String dateAfter5Days() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 5);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return simpleDateFormat.format(calendar.getTime());
    }

    public String dateAfter6Days() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return simpleDateFormat.format(calendar.getTime());
    }

    public String dateAfter7Days() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        return simpleDateFormat.format(calendar.getTime());
    }

    public void playNext() {
        c.a.b.b.d0 timeline = exoPlayer.T();
        // An empty timeline makes this method do nothing.
        if (!timeline.o()) {
            int currentIndex = exoPlayer.P();
            int lastIndex = timeline.n() - 1;
            if (currentIndex < lastIndex) {
                if (prefs.isShuffleOn()) {
                    // Shuffle picks any index from 0 to playlist.size() - 1, the current one
                    // included. A size of 5 gives nextInt(5), so 0 to 4. This is reached only when
                    // not at the last index.
                    exoPlayer.G(new Random().nextInt((playlist.size() - 1) - 0 + 1) + 0, -9223372036854775807L);
                } else {
                    exoPlayer.G(currentIndex + 1, -9223372036854775807L);
                }
            } else if (timeline.l(currentIndex, window, false).c_4) {
                exoPlayer.G(currentIndex, -9223372036854775807L);
            }
        }
    }


    public void togglePlayPause() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The branch follows playPauseView.d(), the icon's state, not the player's. Both views are
        // always set together so that they agree.
        if (playPauseView.d()) {
            exoPlayer.Q(true);
            userPlaying = true;
            playPauseView.a(false, true);
            mainPlayPauseView.a(false, true);
        } else {
            exoPlayer.Q(false);
            userPlaying = false;
            playPauseView.a(true, true);
            mainPlayPauseView.a(true, true);
            // With ads on, each pause calls h() on the interstitial and then sends a fresh load
            // request.
            if (prefs.isAdsEnabled()) {
                interstitialAd.h();
                interstitialAd.b(new com.google.android.gms.ads.e_2.a_2().d());
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            try {
                int index = data.getExtras().getInt("index");
                playSongAt(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back is handled in this order: pop the back stack, collapse an expanded panel, use
        // default back if preferred, leave a secondary screen for favorites, and only then apply
        // the press-twice check.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.f_2.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.f_2.COLLAPSED);
        } else if (prefs.useDefaultBack()) {
            super.onBackPressed();
        } else {
            if (secondaryScreen) {
                showFavorites();
            } else {
                // A second press within 2000 ms opens the home screen instead of finishing, so
                // this activity and its player stay alive.
                if (backPressedOnce) {
                    Intent a = new Intent(Intent.ACTION_MAIN);
                    a.addCategory(Intent.CATEGORY_HOME);
                    a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(a);
                } else {
                    backPressedOnce = true;
                    Toast.makeText(this, "Please click BACK again", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // A reset is posted on every press, whatever branch ran. The flag clears 2000 ms after the
        // press that set it, even if more presses follow.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_dashboard);
        z().k();
        prefs = new AppPreferences(this);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
        downloadDb = new SongDatabaseHelper(this);

        firestore = com.google.firebase.firestore.m.f();

        com.google.android.gms.ads.m.a(New_Dashboard.this, getString(R.string.ads_id));
        interstitialAd = new com.google.android.gms.ads.j(this);
        interstitialAd.e(getString(R.string.ads_full));
        interstitialAd.b(new com.google.android.gms.ads.e_2.a_2().d());
        interstitialAd.c(new com.google.android.gms.ads.c_2() {
            @Override
            public void k() {
            }

            @Override
            public void g(int i) {
            }

            @Override
            public void f() {
                interstitialAd.b(new com.google.android.gms.ads.e_2.a_2().d());
            }

            @Override
            public void l() {
            }

            @Override
            public void j() {
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        com.google.android.gms.ads.e_2 adRequest = new com.google.android.gms.ads.e_2.a_2().d();
        mAdView.b(adRequest);

        if (prefs.isAdsEnabled()) {
            com.google.android.gms.ads.m.a(getApplicationContext(), getString(R.string.ads_id));
            AdView mAdView1 = findViewById(R.id.adView_small);
            com.google.android.gms.ads.e_2 adRequest1 = new com.google.android.gms.ads.e_2.a_2().d();
            mAdView1.b(adRequest1);
        } else {
            findViewById(R.id.adView_small).setVisibility(View.GONE);
        }

        loadingIndicator = ((AVLoadingIndicatorView) findViewById(R.id.avi));
        favoriteButton = ((ImageView) findViewById(R.id.favorite));
        seekBar = (SeekBar) findViewById(R.id.seek_main);
        // Order matters here. setupSlidingPanel and setupPlayer must run before loadSongById,
        // because playSongAt uses slidingPanel, exoPlayer and audioManager. The views found above
        // are used inside the player callbacks.
        setupSlidingPanel();
        setupPlayer();
        setupShuffleButton();
        setupRepeatButton();
        // If the extras are missing, this throws and the exception is only logged, so the screen
        // opens with an empty playlist.
        try {
            loadSongById(getIntent().getExtras().getString("song"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The play/pause views are assigned only here, after setupPlayer registered callbacks that
        // use them. Those callbacks and the asynchronous result of loadSongById depend on these
        // assignments being done.
        playPauseView = (PlayPauseView) findViewById(R.id.play_pause_view);
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        mainPlayPauseView = (PlayPauseView) findViewById(R.id.main_play);
        mainPlayPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries with an empty id cannot be favorited or unfavorited, so the click does
                // nothing for them.
                if (!favorited) {
                    if (!playlist.get(exoPlayer.P()).getId().equals("")) {
                        addToFavorites();
                    }
                } else {
                    if (!playlist.get(exoPlayer.P()).getId().equals("")) {
                        removeFromFavorites();
                        playlist.set(exoPlayer.P(), new Song(playlist.get(exoPlayer.P()).getTitle(), playlist.get(exoPlayer.P()).getSinger(), playlist.get(exoPlayer.P()).getSongUrl(), playlist.get(exoPlayer.P()).getImage(), playlist.get(exoPlayer.P()).getMusic(), playlist.get(exoPlayer.P()).getLyrics(), playlist.get(exoPlayer.P()).getAlbum(), playlist.get(exoPlayer.P()).getId(), playlist.get(exoPlayer.P()).getOfflineImage(), playlist.get(exoPlayer.P()).isDownload(), playlist.get(exoPlayer.P()).getCount(), playlist.get(exoPlayer.P()).getSlno(), playlist.get(exoPlayer.P()).getOtherSinger()));
                    }
                }
            }
        });

        androidx.fragment.app.n transaction = p().a();
        transaction.b(R.id.frame_container, new HomeFragment());
        transaction.e();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The updater's setProgress calls arrive with
                // fromUser false, so they do not feed back into the player.
                if (fromUser) {
                    exoPlayer.W(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });

        // Only title and singer go to the queue screen. The index it returns under request 101
        // refers back to positions in playlist.
        findViewById(R.id.play_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < playlist.size(); i++) {
                        JSONObject obj = new JSONObject();
                        obj.put("title", playlist.get(i).getTitle());
                        obj.put("singer", playlist.get(i).getSinger());
                        jsonArray.put(obj);
                    }
                    Intent intent = new Intent(getApplicationContext(), New_Songs_in_queue.class);
                    intent.putExtra("data", jsonArray.toString());
                    startActivityForResult(intent, 101);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.download_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playlist.get(exoPlayer.P()).isDownload()) {
                    if (!downloadDb.hasSong(playlist.get(exoPlayer.P()).getId())) {
                        // Three guards apply: the song allows download, it is not yet in
                        // downloadDb, and it is not already in downloadQueue.
                        if (!downloadQueue.contains(playlist.get(exoPlayer.P()))) {
                            startDownload();
                        }
                    }
                }
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) findViewById(R.id.adsLayout)).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.album_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSongDetail();
            }
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                if (grantResults.length > 0) {
                    int audio = grantResults[0];
                }
                break;
            }
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same steps as startDownload's granted path. The entry is taken at the
                    // current player index when the result arrives, which may differ from the one
                    // shown when the button was pressed.
                    downloadQueue.add(playlist.get(exoPlayer.P()));
                    New_Dashboard.DownloadTask task = new New_Dashboard.DownloadTask();
                    task.prepare(playlist.get(exoPlayer.P()).getId(), playlist.get(exoPlayer.P()).getTitle(), playlist.get(exoPlayer.P()).getSinger(), playlist.get(exoPlayer.P()).getMusic(), playlist.get(exoPlayer.P()).getLyrics(), playlist.get(exoPlayer.P()).getAlbum(), playlist.get(exoPlayer.P()));
                    task.execute(playlist.get(exoPlayer.P()).getSongUrl(), playlist.get(exoPlayer.P()).getId());
                }
                return;
            }
        }
    }

    public void scheduleProgressUpdates() {
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Positions are narrowed from long to int milliseconds. That holds up to
                // 2,147,483,647 ms, about 24.8 days.
                int currentPosition = (int) exoPlayer.U();
                int bufferedPosition = (int) exoPlayer.E();

                ((TextView) findViewById(R.id.durationView)).setText(formatTime(exoPlayer.C()));
                // The max comes from C() narrowed to int. Progress and secondary progress use the
                // same millisecond scale.
                seekBar.setMax((int) exoPlayer.C());
                seekBar.setProgress(currentPosition);
                seekBar.setSecondaryProgress(bufferedPosition);

                if (prefs.isAdsEnabled()) {
                    // The ad bar appears while the position reads "00:05", that is from 5000 to
                    // 5999 ms, which is about ten 100 ms ticks. Minutes wrap at 60, so 3,605,000
                    // ms in a long track also matches.
                    if (formatTime(currentPosition).equals("00:05")) {
                        ((LinearLayout) findViewById(R.id.adsLayout)).setVisibility(View.VISIBLE);
                    }
                }
                ((TextView) findViewById(R.id.positionView)).setText(formatTime(currentPosition));
                // The runnable re-posts itself, so once started it runs every 100 ms.
                handler.postDelayed(this, 100);
            }
        };

        handler.postDelayed(progressUpdater, 100);
    }


}
