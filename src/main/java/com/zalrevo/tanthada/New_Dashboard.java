/*
 * Runs the app's main screen: bottom-bar tabs swap fragments inside one container, and a sliding
 * panel holds a single ExoPlayer that plays the current playlist. setPlaylist fills playlist and
 * the player in the same order, and most handlers read the current song as
 * playlist.get(exoPlayer.getCurrentMediaItemIndex()). Player listener callbacks update the panel
 * views, the media session and the SeishakService intents, and each start of playback writes play
 * counts, favorite state, recent history and daily listen tallies to Firestore. Audio focus and
 * call-state listeners pause or resume the player, and downloads run in AsyncTasks that save files
 * under the app's external files directory and record them in SongDatabaseHelper. onCreate must
 * run setupPlayer before anything that touches exoPlayer, and onDestroy tears all of it down.
 */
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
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
 * history. Every method that reads playlist.get(exoPlayer.getCurrentMediaItemIndex()) assumes the
 * playlist is not empty.
 */
public class New_Dashboard extends AppCompatActivity {

    /**
     * Created in setupPlayer and null before it, so every handler that touches it assumes onCreate
     * has already run setupPlayer.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Kept in step with the player's media items by setPlaylist: entry i is the song at player
     * index i. It is replaced as a whole, and only the favorite button's set call changes an entry
     * in place.
     */
    ArrayList<Song> playlist = new ArrayList<>();
    /**
     * Songs whose download has started and not yet finished. The download icon click skips a song
     * already here, and each DownloadTask removes its song on success or failure. contains and
     * remove match entries through Song.equals.
     */
    ArrayList<Song> downloadQueue = new ArrayList<>();
    /**
     * Made on the activity's thread, so progressUpdater runs there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * The repeating seek-bar tick. scheduleProgressUpdates replaces it and onDestroy removes it
     * from handler.
     */
    private Runnable progressUpdater;
    /**
     * Title and artist of the current track, copied in onTracksChanged and sent in the media
     * session metadata and the SeishakService intents.
     */
    String songTitle = "";
    String songArtist = "";
    /**
     * Scratch Timeline.Window reused by the getWindow calls in playPrevious and playNext, so no
     * window is allocated per call.
     */
    private Timeline.Window window;
    /**
     * Static so that the static MediaReceiver can hand media-button intents to it. It is null
     * until setupPlayer runs, and each new New_Dashboard replaces it.
     */
    static MediaSessionCompat mediaSession;
    /**
     * Shared builder: its actions are set once in setupPlayer, and onPlayerStateChanged changes
     * its state only when the player is ready, so other states republish the last ready state.
     */
    PlaybackStateCompat.Builder stateBuilder;
    /**
     * Drawable ids for offline artwork. loadSongById passes entry 0 as the offline image of a song
     * it fetches by id.
     */
    int[] imageIds = {R.mipmap.im1, R.mipmap.im2, R.mipmap.im3, R.mipmap.im4, R.mipmap.im5, R.mipmap.im6, R.mipmap.im7, R.mipmap.im8, R.mipmap.im20, R.mipmap.im9, R.mipmap.im10, R.mipmap.im11, R.mipmap.im12, R.mipmap.im13, R.mipmap.im14, R.mipmap.im21, R.mipmap.im19, R.mipmap.im16, R.mipmap.im17, R.mipmap.im18};
    /**
     * Mirrors the favorite icon. addToFavorites, removeFromFavorites and the Firestore lookup on
     * each start of playback set it, and the favorite button reads it to choose between add and
     * remove.
     */
    boolean favorited = false;
    /**
     * True after the user starts playback, and false after they pause, stop or the queue ends.
     * Call handling pauses and resumes only when it is true, so a song the user paused stays
     * paused after a call.
     */
    boolean userPlaying = false;
    /**
     * Assigned in setupSlidingPanel, which onCreate calls before any tab switch can collapse it.
     */
    SlidingUpPanelLayout slidingPanel;
    /**
     * The first is the mini-player button on the collapsed panel and the second the main button in
     * the expanded panel. Every play or pause sets both together, and togglePlayPause reads the
     * first to decide which way to go.
     */
    public PlayPauseView playPauseView, mainPlayPauseView;
    /**
     * Both are set in setupPlayer and used by setPlaylist to build one progressive source per
     * song.
     */
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;

    SeekBar seekBar;
    ImageView favoriteButton;

    /**
     * Created first in onCreate. Shuffle, repeat, ads, back behaviour and the account id used in
     * the Firestore paths all come from it.
     */
    AppPreferences prefs;
    /**
     * All fragments are built up front. Only homeFragment is added in onCreate; the others are
     * added to frame_container on their first visit and are shown or hidden after that.
     */
    Fragment homeFragment = new HomeFragment(), searchFragment = new SearchFragment(), favoriteFragment = new FavoriteSongsFragment(), myMusicFragment = new ProfileFragment(), artistListFragment = new ArtistListFragment(), albumListFragment = new AlbumListFragment();

    {
        // created together with the other fragments, but never kept
        new LatestSongsFragment();
    }

    /**
     * One flag per lazily added fragment. It turns true once the fragment's add transaction is
     * committed, so later visits use show instead of a second add.
     */
    boolean searchAdded = false, favoriteAdded = false, myMusicAdded = false, artistListAdded = false, albumListAdded = false;

    /**
     * secondaryScreen is true while the artist or album list is showing, and it makes back return
     * to favorites. resumeOnFocus is cleared by the focus listener on a full loss and set on a
     * gain.
     */
    boolean secondaryScreen = false, resumeOnFocus;


    /**
     * Switches tabs by hiding the current fragment and showing, or on first use adding, the chosen
     * one in a single transaction. Returning true lets the bar mark the item as selected; ids not
     * handled here return false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    // Tapping the tab already shown does nothing, and the panel is not collapsed
                    // either.
                    if (currentFragment != homeFragment) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // homeFragment was added in onCreate, so it only needs show.
                        transaction.show(homeFragment);
                        transaction.hide(currentFragment);
                        transaction.commit();
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        currentFragment = homeFragment;
                    }
                    return true;
                case R.id.navigation_search:
                    if (currentFragment != searchFragment) {
                        if (searchAdded) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.show(searchFragment);
                            transaction.hide(currentFragment);
                            transaction.commit();
                        } else {
                            // First visit: add puts the fragment in frame_container already
                            // visible, and the same transaction hides the old one.
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, searchFragment);
                            transaction.hide(currentFragment);
                            transaction.commit();
                            searchAdded = true;
                        }
                        // Each tab switch collapses the player panel so that the new content is in
                        // view.
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        currentFragment = searchFragment;
                    }
                    return true;
                case R.id.navigation_favorite:
                    if (currentFragment != favoriteFragment) {
                        if (favoriteAdded) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.show(favoriteFragment);
                            transaction.hide(currentFragment);
                            transaction.commit();
                        } else {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, favoriteFragment);
                            transaction.hide(currentFragment);
                            transaction.commit();
                            favoriteAdded = true;
                        }
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        currentFragment = favoriteFragment;
                    }
                    return true;
                case R.id.navigation_mymusic:
                    if (currentFragment != myMusicFragment) {
                        if (myMusicAdded) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.show(myMusicFragment);
                            transaction.hide(currentFragment);
                            transaction.commit();
                        } else {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, myMusicFragment);
                            transaction.hide(currentFragment);
                            transaction.commit();
                            myMusicAdded = true;
                        }
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        currentFragment = myMusicFragment;
                    }
                    return true;
            }
            return false;
        }
    };
    /**
     * Starts as homeFragment, matching the fragment that onCreate adds. Every switch method hides
     * this one and then points it at the new fragment.
     */
    Fragment currentFragment = homeFragment;
    MediaSessionConnector sessionConnector;
    /**
     * Set by the first back press on the root screen and cleared two seconds after any back press,
     * so only a second press within that time leaves for the home screen.
     */
    boolean backPressedOnce = false;
    /**
     * Record of finished downloads. A song it holds gets the download_more_gray icon and is not
     * downloaded again.
     */
    SongDatabaseHelper downloadDb;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener focusListener;
    PhoneStateListener phoneListener;
    FirebaseFirestore firestore;
    /**
     * Loaded in onCreate and loaded again after each close. togglePlayPause shows it on pause when
     * ads are on.
     */
    InterstitialAd interstitialAd;

    AVLoadingIndicatorView loadingIndicator;
    /**
     * Moves to the previous item's default start, or restarts the current item when it is the
     * first. It steps by index order rather than shuffle order, and it does nothing on an empty
     * timeline.
     */
    private void playPrevious() {
        Timeline timeline = exoPlayer.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            int currentIndex = exoPlayer.getCurrentMediaItemIndex();
            timeline.getWindow(currentIndex, window);
            // The first entry has no earlier index, so the call goes to seekTo(0) instead.
            if (currentIndex > 0) {
                // C.TIME_UNSET asks for the item's default position rather than a fixed offset.
                exoPlayer.seekTo(currentIndex - 1, C.TIME_UNSET);
            } else {
                // seekTo with only a position stays on the current item, so on the first song this
                // restarts it from zero.
                exoPlayer.seekTo(0);
            }
        }
    }

    /**
     * Publishes the current title and artist with a fixed app icon as artwork, then starts
     * SeishakService with the same text and a status of "true" when the given state is playing and
     * "false" otherwise. Callers must set songTitle and songArtist first, as onTracksChanged does.
     */
    private void updateMediaSession(PlaybackStateCompat state) {
        // The icon is decoded again on every call; no bitmap is kept between calls.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.seishak_icon);

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songArtist);
        // The album key is always sent as an empty string.
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "");
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle);


        mediaSession.setMetadata(metadataBuilder.build());
        Intent intent;
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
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
        // Always "true" here; MediaCallback.onStop sends "false" in this extra instead.
        intent.putExtra("service", "true");
        startService(intent);

    }

    /**
     * Passes each broadcast it receives to MediaButtonReceiver.handleIntent with the shared static
     * session, which setupPlayer must already have created.
     */
    public static class MediaReceiver extends BroadcastReceiver {

        public MediaReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }

    }

    /**
     * Handles transport commands from the session: stop always pauses, play and pause both toggle,
     * and the skips reuse the panel's next and previous logic.
     */
    private class MediaCallback extends MediaSessionCompat.Callback {
        @Override
        public void onStop() {
            // Unlike togglePlayPause, this always pauses whatever the icons show, and it sends
            // "false" in the service extra.
            exoPlayer.setPlayWhenReady(false);
            userPlaying = false;
            playPauseView.showPlayIcon(true, true);
            mainPlayPauseView.showPlayIcon(true, true);
            Intent intent = new Intent(New_Dashboard.this, SeishakService.class);
            intent.putExtra("title", songTitle);
            intent.putExtra("tags", songArtist);
            intent.putExtra("status", "false");
            intent.putExtra("service", "false");
            startService(intent);
        }

        @Override
        public void onPause() {
            // onPlay and onPause both go to togglePlayPause, so the direction follows the
            // play/pause icon and not the command that came in.
            togglePlayPause();
        }

        @Override
        public void onPlay() {
            togglePlayPause();
        }

        @Override
        public void onSkipToNext() {
            playNext();
        }

        @Override
        public void onSkipToPrevious() {
            playPrevious();
        }
    }

    /**
     * Turns milliseconds into mm:ss. For 125,000 ms, seconds = 125 % 60 = 5 and minutes = 2,
     * giving "02:05". Minutes wrap at 60 and hours are dropped, so 3,725,000 ms also shows
     * "02:05".
     */
    private String formatTime(long time) {
        long seconds = (time / 1000) % 60;
        long minutes = (time / (1000 * 60)) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }


    /**
     * Removes the spinner from the layout and stops its animation; showLoading is the reverse.
     */
    public void hideLoading() {
        loadingIndicator.setVisibility(View.GONE);
        loadingIndicator.hide();
    }

    /**
     * Writes the current song's fields, plus the time of the click, to the user's Favorite
     * collection under the song id. The merge keeps any stored fields this map lacks. The icon and
     * flag change at once, without waiting for the write to finish.
     */
    public void addToFavorites() {


        Map<String, Object> data = new HashMap<>();
        data.put("album", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getAlbum());
        data.put("image", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getImage());
        data.put("songUrl", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSongUrl());
        data.put("title", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getTitle());
        data.put("music", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getMusic());
        data.put("lyrics", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getLyrics());
        data.put("count", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getCount());
        data.put("slno", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSlno());
        data.put("singer", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSinger());
        data.put("othersinger", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOtherSinger());
        data.put("isDownload", playlist.get(exoPlayer.getCurrentMediaItemIndex()).isDownload());
        data.put("time", System.currentTimeMillis());

        // The path is the user document named by prefs.getUserGmail(), then Favorite, then the
        // song id. The lookup in onIsPlayingChanged and removeFromFavorites use this same path.
        firestore
                .collection("Seishak_UserData")
                .document(prefs.getUserGmail())
                .collection("Favorite")
                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                .set(data, SetOptions.merge());


        favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        favorited = true;
    }

    /**
     * Opens New_Song_Detail for the current song. Singer is the singer and other-singer strings
     * joined with no separator, and count is turned into a string by concatenation.
     */
    public void openSongDetail() {
        Intent intent = new Intent(New_Dashboard.this, New_Song_Detail.class);
        intent.putExtra("image", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getImage());
        intent.putExtra("imageOffline", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOfflineImage());
        intent.putExtra("Name", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getTitle());
        intent.putExtra("Singer", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSinger() + playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOtherSinger());
        intent.putExtra("Music", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getMusic());
        intent.putExtra("Lyric", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getLyrics());
        intent.putExtra("Film", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getAlbum());
        intent.putExtra("count", "" + playlist.get(exoPlayer.getCurrentMediaItemIndex()).getCount());
        startActivity(intent);
    }

    /**
     * loadSongById calls this before its Firestore fetch.
     */
    public void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
    }

    /**
     * Downloads one song on a background thread while a notification with id 122 shows its
     * progress. prepare must be called before execute, because onPreExecute uses the builder and
     * manager that prepare creates. Every task uses id 122, so a later download's notification
     * replaces an earlier one's.
     */
    class DownloadTask extends AsyncTask<String, Integer, Long> {
        /**
         * These fields are copied in prepare and written to downloadDb on success.
         */
        String songId;
        String title;
        String singer;
        String music;
        String lyrics;
        String album;
        Song song;
        /**
         * Set in the catch block on the background thread and read in onPostExecute, which
         * AsyncTask runs after doInBackground returns.
         */
        boolean failed;
        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;

        @Override
        protected Long doInBackground(String... params) {
            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(params[0]);
                // params[1] is the file name. Both callers pass the song id, so the file becomes
                // .seishak/<id> under the app's external files directory.
                String fileName = params[1];
                // This first connection is opened only to read the content length; the bytes are
                // read through a second stream from url.openStream().
                URLConnection conn = url.openConnection();
                conn.connect();
                int lengthOfFile = conn.getContentLength();


                String folderPath = getExternalFilesDir(null) + "/.seishak/";
                File file = new File(folderPath);
                if (!file.exists()) {
                    // mkdir makes only the last level, .seishak, under the app's external files
                    // directory.
                    file.mkdir();
                }
                input = new BufferedInputStream(url.openStream());
                // An existing file with the same name is overwritten.
                output = new FileOutputStream(folderPath + fileName);
                // A 10 KB buffer. Each pass writes only count bytes, and the last read is usually
                // shorter.
                byte data[] = new byte[1024 * 10];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // total is a long, so total * 100 does not overflow past about 21 MB the way
                    // an int product would. For example, 2,500,000 of 5,000,000 bytes gives 50.
                    // A server that sends no length (-1) or 0 gives no percentage.
                    if (lengthOfFile > 0) publishProgress((int) (total * 100 / lengthOfFile));
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Nothing is recorded: the streams close and the partial file goes.
                failed = true;
                Util.closeQuietly(output);
                Util.closeQuietly(input);
                new File(getExternalFilesDir(null) + "/.seishak/" + params[1]).delete();
            }
            // The Long result is not used; success or failure is passed on through failed.
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            if (failed) {
                // The song can be tried again, and the user is told.
                downloadQueue.remove(song);
                notificationBuilder.setContentText("Download failed");
                notificationBuilder.setProgress(0, 0, false);
                notificationManager.notify(122, notificationBuilder.build());
                Toast.makeText(getApplicationContext(), "Download failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            // A song that is already recorded is not inserted a second time.
            if (!downloadDb.hasSong(songId)) {
                downloadDb.insertSong(songId, title, singer, music, lyrics, album);
            }
            ((ImageView) findViewById(R.id.download_img)).setImageResource(R.drawable.download_more_gray);
            downloadQueue.remove(song);

            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText("Download completed");
            notificationBuilder.setChannelId("seishakNotificationchannel");
            // A full bar marks completion.
            notificationBuilder.setProgress(100, 100, false);
            notificationBuilder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);

            notificationManager.notify(122, notificationBuilder.build());
            Toast.makeText(getApplicationContext(), "Downloaded completed.", Toast.LENGTH_SHORT).show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The bar starts at 0 of 100 before any bytes arrive.
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setChannelId("seishakNotificationchannel");
            notificationManager.notify(122, notificationBuilder.build());

            Toast.makeText(getApplicationContext(), "Downloading...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage from doInBackground, from 0 to 100.
            notificationBuilder.setProgress(100, values[0], false);
            notificationBuilder.setChannelId("seishakNotificationchannel");
            notificationManager.notify(122, notificationBuilder.build());
            super.onProgressUpdate(values);
        }

        /**
         * Stores the song's fields and builds the notification; call it on the main thread before
         * execute. song is kept so that onPostExecute removes that same entry from downloadQueue.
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
            notificationBuilder = new NotificationCompat.Builder(New_Dashboard.this);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText("Download in progress");
            notificationBuilder.setChannelId("seishakNotificationchannel");
            notificationBuilder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
        }
    }

    /**
     * Downloads the current song once storage-read permission is held. Without it the request goes
     * out with code 102, and onRequestPermissionsResult starts the same download if the user
     * grants it.
     */
    public void startDownload() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
        } else {
            // Queued before the task starts, so a second tap on the icon is ignored while it runs.
            downloadQueue.add(playlist.get(exoPlayer.getCurrentMediaItemIndex()));
            DownloadTask task = new DownloadTask();
            task.prepare(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getTitle(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSinger(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getMusic(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getLyrics(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getAlbum(), playlist.get(exoPlayer.getCurrentMediaItemIndex()));
            // The song id is passed as the file name, the same key that is written to downloadDb.
            task.execute(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSongUrl(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId());
        }
    }

    /**
     * Deletes the favorite document at the path addToFavorites writes, and flips the icon and flag
     * at once.
     */
    public void removeFromFavorites() {
        firestore
                .collection("Seishak_UserData")
                .document(prefs.getUserGmail())
                .collection("Favorite")
                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId()).delete();
        favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        favorited = false;
    }

    /**
     * Builds the player, the media session and its connector, the audio-focus and phone-state
     * listeners, and the player listener that updates the panel. It must run once in onCreate,
     * before setPlaylist, which needs dataSourceFactory and extractorsFactory, and before the
     * shuffle and repeat setup.
     */
    public void setupPlayer() {
        window = new Timeline.Window();

        extractorsFactory = new DefaultExtractorsFactory();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        // Util.getUserAgent builds the HTTP user agent from the given app name and the library
        // version, and the bandwidth meter is passed so that transfers feed its estimates.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Seishak"), bandwidthMeter);
        exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

        mediaSession = new MediaSessionCompat(this, getPackageName());

        sessionConnector = new MediaSessionConnector(mediaSession);


        mediaSession.setActive(true);
        // handles media buttons and transport controls
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // No media-button receiver is registered on the session here.
        mediaSession.setMediaButtonReceiver(null);

        stateBuilder = new PlaybackStateCompat.Builder();
        // stop, pause, play, skip to previous, skip to next and play/pause actions
        stateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        mediaSession.setPlaybackState(stateBuilder.build());

        // Transport commands from the session arrive in MediaCallback.
        mediaSession.setCallback(new MediaCallback());

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A full loss pauses and clears resumeOnFocus, and a transient loss only pauses. A gain
        // restores volume 1 and sets resumeOnFocus but does not restart playback. userPlaying is
        // left unchanged in every case.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    exoPlayer.setPlayWhenReady(false);
                    playPauseView.showPlayIcon(true, true);
                    mainPlayPauseView.showPlayIcon(true, true);
                    resumeOnFocus = false;
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    exoPlayer.setPlayWhenReady(false);
                    playPauseView.showPlayIcon(true, true);
                    mainPlayPauseView.showPlayIcon(true, true);
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    exoPlayer.setVolume(-1);
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    exoPlayer.setVolume(1);
                    resumeOnFocus = true;
                }
            }
        };
        // Focus is requested here and again in playSongAt and togglePlayPause, each time with the
        // same listener.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


        // Acts only while userPlaying is true: ringing and off-hook pause playback and idle
        // resumes it, so playback comes back after a call only if the user had it playing.
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call: Pause music
                    if (userPlaying) {
                        exoPlayer.setVolume(-1);
                        exoPlayer.setPlayWhenReady(false);
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    //Not in call: Play music
                    if (userPlaying) {
                        exoPlayer.setPlayWhenReady(true);
                        exoPlayer.setVolume(1);
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    if (userPlaying) {
                        exoPlayer.setVolume(-1);
                        exoPlayer.setPlayWhenReady(false);
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }

        };
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getSystemService can return null on devices without telephony, and then call state is
        // not watched.
        if (mgr != null) {
            mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Runs each time playback starts, a resume after a pause included, so each resume
                // counts as another listen.
                if (isPlaying) {
                    // Songs with an empty id skip every Firestore read and write below.
                    if (!playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId().equals("")) {
                        // FieldValue.increment adds on the server, so plays from many devices do
                        // not overwrite each other. update needs the document to exist: for a
                        // missing one the write fails and nothing is created.
                        firestore.collection("Seishak_Audio").document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId()).update("count", FieldValue.increment(1L));

                        // Reads the favorite document to set the heart for the song now playing; a
                        // failed read counts as not favorited.
                        firestore
                                .collection("Seishak_UserData")
                                .document(prefs.getUserGmail())
                                .collection("Favorite")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful() && task.getResult().exists()) {
                                            favorited = true;
                                            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
                                        } else {
                                            favorited = false;
                                            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                                        }
                                    }
                                });


                        // Recent keeps one document per song id. The merge overwrites its fields,
                        // so replaying a song updates its time instead of adding an entry.
                        Map<String, Object> recentData = new HashMap<>();
                        recentData.put("album", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getAlbum());
                        recentData.put("image", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getImage());
                        recentData.put("songUrl", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSongUrl());
                        recentData.put("title", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getTitle());
                        recentData.put("music", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getMusic());
                        recentData.put("lyrics", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getLyrics());
                        recentData.put("count", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getCount());
                        recentData.put("slno", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSlno());
                        recentData.put("singer", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSinger());
                        recentData.put("othersinger", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOtherSinger());
                        recentData.put("isDownload", playlist.get(exoPlayer.getCurrentMediaItemIndex()).isDownload());
                        recentData.put("time", System.currentTimeMillis());

                        firestore
                                .collection("Seishak_UserData")
                                .document(prefs.getUserGmail())
                                .collection("Recent")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .set(recentData, SetOptions.merge());


                        // The daily entry has no time field, and its count is an increment, so
                        // merging adds 1 to whatever the day's document held, or creates it with
                        // 1.
                        Map<String, Object> dailyData = new HashMap<>();
                        dailyData.put("album", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getAlbum());
                        dailyData.put("image", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getImage());
                        dailyData.put("songUrl", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSongUrl());
                        dailyData.put("title", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getTitle());
                        dailyData.put("music", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getMusic());
                        dailyData.put("lyrics", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getLyrics());
                        dailyData.put("count", FieldValue.increment(1L));
                        dailyData.put("slno", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSlno());
                        dailyData.put("othersinger", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOtherSinger());
                        dailyData.put("singer", playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSinger());
                        dailyData.put("isDownload", playlist.get(exoPlayer.getCurrentMediaItemIndex()).isDownload());

                        // The same entry goes to today's document and to each of the next seven
                        // days'. A day's Top_Listen therefore sums the plays from that day and the
                        // seven before it: a play today adds 1 to the documents for today through
                        // today+7, so the document for today+7 counts eight days of plays.
                        firestore
                                .collection("Seishak_DailyData")
                                .document(todayDate())
                                .collection("Top_Listen")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .set(dailyData, SetOptions.merge());

                        firestore
                                .collection("Seishak_DailyData")
                                .document(dateAfter1Day())
                                .collection("Top_Listen")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .set(dailyData, SetOptions.merge());

                        firestore
                                .collection("Seishak_DailyData")
                                .document(dateAfter2Days())
                                .collection("Top_Listen")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .set(dailyData, SetOptions.merge());

                        firestore
                                .collection("Seishak_DailyData")
                                .document(dateAfter3Days())
                                .collection("Top_Listen")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .set(dailyData, SetOptions.merge());

                        firestore
                                .collection("Seishak_DailyData")
                                .document(dateAfter4Days())
                                .collection("Top_Listen")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .set(dailyData, SetOptions.merge());

                        firestore
                                .collection("Seishak_DailyData")
                                .document(dateAfter5Days())
                                .collection("Top_Listen")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .set(dailyData, SetOptions.merge());

                        firestore
                                .collection("Seishak_DailyData")
                                .document(dateAfter6Days())
                                .collection("Top_Listen")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .set(dailyData, SetOptions.merge());

                        firestore
                                .collection("Seishak_DailyData")
                                .document(dateAfter7Days())
                                .collection("Top_Listen")
                                .document(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())
                                .set(dailyData, SetOptions.merge());

                    }

                }
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {

            }

            // At the end of the queue, the seek bar and both time labels reset; in every case the
            // session state is then published again.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    userPlaying = false;
                    seekBar.setProgress(0);
                    playPauseView.showPlayIcon(false, false);
                    mainPlayPauseView.showPlayIcon(false, false);
                    ((TextView) findViewById(R.id.durationView)).setText("00:00");
                    ((TextView) findViewById(R.id.positionView)).setText("00:00");
                    seekBar.setProgress(0);

                }

                // When ready, the session gets playing or paused
                if (playbackState == Player.STATE_READY && playWhenReady) {
                    // The recorded position and speed 1 let session controllers work out progress
                    // from the moment it was set.
                    stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, exoPlayer.getCurrentPosition(), 1f);
                } else if (playbackState == Player.STATE_READY) {
                    stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, exoPlayer.getCurrentPosition(), 1f);
                }
                // Any other state, such as buffering or idle, leaves the builder's last ready
                // state in place, and that state is published again.
                mediaSession.setPlaybackState(stateBuilder.build());
                updateMediaSession(stateBuilder.build());
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // A new or changed timeline restarts the 100 ms progress updater.
                scheduleProgressUpdates();
            }

            @Override
            public void onPlayerError(PlaybackException error) {

            }

            // Refreshes the panel for the song at the current index when the tracks change, which
            // includes moving to another song.
            @Override
            public void onTracksChanged(Tracks tracks) {
                seekBar.setProgress(0);
                ((TextView) findViewById(R.id.durationView)).setText("00:00");

                // download_gray when the song may be downloaded and downloadDb lacks it, and
                // download_more_gray when it is already downloaded or cannot be downloaded.
                if (playlist.get(exoPlayer.getCurrentMediaItemIndex()).isDownload()) {
                    if (!downloadDb.hasSong(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())) {
                        ((ImageView) findViewById(R.id.download_img)).setImageResource(R.drawable.download_gray);
                    } else {
                        ((ImageView) findViewById(R.id.download_img)).setImageResource(R.drawable.download_more_gray);
                    }
                } else {
                    ((ImageView) findViewById(R.id.download_img)).setImageResource(R.drawable.download_more_gray);
                }

                // An empty image URL means the artwork comes from the drawable given by
                // getOfflineImage; otherwise Glide loads the URL into both the large and the round
                // view.
                if (playlist.get(exoPlayer.getCurrentMediaItemIndex()).getImage().equals("")) {
                    ((CircleImageView) findViewById(R.id.round_img)).setImageResource(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOfflineImage());
                    ((ImageView) findViewById(R.id.album_images)).setImageResource(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOfflineImage());
                } else {
                    Glide.with(New_Dashboard.this).load(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getImage()).into(((ImageView) findViewById(R.id.album_images)));
                    Glide.with(New_Dashboard.this).load(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getImage()).into(((CircleImageView) findViewById(R.id.round_img)));
                }
                // Title and artist are updated before updateMediaSession, so the session and the
                // service get the new song.
                songTitle = playlist.get(exoPlayer.getCurrentMediaItemIndex()).getTitle();
                songArtist = playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSinger();
                mediaSession.setPlaybackState(stateBuilder.build());
                updateMediaSession(stateBuilder.build());

                ((TextView) findViewById(R.id.song_title)).setText(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getTitle());
                ((TextView) findViewById(R.id.songsinger)).setText(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSinger() + playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOtherSinger());

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters params) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }
        });

    }

    /**
     * Replaces the queue and prepares the player from it. playlist now refers to the caller's list
     * object, so later changes the caller makes to that list show up here but not in the player.
     */
    public void setPlaylist(ArrayList<Song> newPlaylist) {
        // The sources are added in playlist order, one per song, so player positions and playlist
        // positions match. Every playlist.get(exoPlayer.getCurrentMediaItemIndex()) lookup in this
        // class relies on that.
        playlist = newPlaylist;
        ArrayList<MediaSource> mediaSourceList = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Both branches build the same progressive source from getSongUrl.
            if (playlist.get(i).getId().equals("")) {
                mediaSourceList.add(new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(playlist.get(i).getSongUrl()))));
            } else {
                mediaSourceList.add(new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(playlist.get(i).getSongUrl()))));
            }
        }
        // For an empty list prepare is skipped, so the player keeps its earlier sources while
        // playlist is now empty.
        if (mediaSourceList.size() != 0) {
            ConcatenatingMediaSource mediaSource = new ConcatenatingMediaSource(mediaSourceList.toArray(new MediaSource[mediaSourceList.size()]));
            // prepare starts loading but not playback; playSongAt chooses the index and sets
            // play-when-ready.
            exoPlayer.prepare(mediaSource);
        }
    }

    public void showAlbumList() {
        // Like showArtistList, this sets secondaryScreen so back returns to favorites. Unlike the
        // bottom bar switches, it leaves the panel as it is.
        if (currentFragment != albumListFragment) {
            if (albumListAdded) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(albumListFragment);
                transaction.hide(currentFragment);
                transaction.commit();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, albumListFragment);
                transaction.hide(currentFragment);
                transaction.commit();
                albumListAdded = true;
            }
            currentFragment = albumListFragment;
            secondaryScreen = true;
        }
    }

    /**
     * Same steps as showAlbumList, with the artist list fragment and its flag.
     */
    public void showArtistList() {
        if (currentFragment != artistListFragment) {
            if (artistListAdded) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(artistListFragment);
                transaction.hide(currentFragment);
                transaction.commit();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, artistListFragment);
                transaction.hide(currentFragment);
                transaction.commit();
                artistListAdded = true;
            }
            currentFragment = artistListFragment;
            secondaryScreen = true;
        }
    }

    /**
     * Brings back the favorites tab, adding it first if it was never shown, and collapses the
     * panel. secondaryScreen is cleared even when favorites is already current, which ends the
     * back-to-favorites route.
     */
    public void showFavorites() {
        if (currentFragment != favoriteFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!favoriteAdded) {
                transaction.add(R.id.frame_container, favoriteFragment);
                favoriteAdded = true;
            }
            transaction.show(favoriteFragment);
            transaction.hide(currentFragment);
            transaction.commit();
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            currentFragment = favoriteFragment;
        }
        secondaryScreen = false;
    }

    /**
     * Goes through the bottom bar, so its listener does the switch and the search tab is
     * highlighted.
     */
    public void onSearchIconClick() {
        ((BottomNavigationView) findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_search);
    }

    /**
     * Plays the song at index in the current playlist from its default start and expands the
     * panel. The index must lie within playlist; it comes from the queue screen or is 0 for
     * loadSongById's one-song list.
     */
    public void playSongAt(int index) {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        userPlaying = true;
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        exoPlayer.seekTo(index, C.TIME_UNSET);
        exoPlayer.setPlayWhenReady(true);
        playPauseView.showPlayIcon(false, true);
        mainPlayPauseView.showPlayIcon(false, true);
    }

    /**
     * Sets the repeat mode and icon from the saved preference now. On each tap it picks a mode
     * from the value read before prefs.changeRepeatMode() runs: 0 gives repeat all, 1 off and 2
     * repeat one. The string that call returns is shown as a toast.
     */
    public void setupRepeatButton() {
        findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getRepeatMode() == 0) {
                    exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
                    ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_on);
                } else if (prefs.getRepeatMode() == 1) {
                    exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                    ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_off);
                } else if (prefs.getRepeatMode() == 2) {
                    exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                    ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_one_black_24dp);
                }
                Toast.makeText(getApplicationContext(), prefs.changeRepeatMode(), Toast.LENGTH_SHORT).show();
            }
        });
        // At start-up the preference value goes to setRepeatMode unchanged: 0 shows repeat off, 1 repeat one,
        // 2 repeat on.
        if (prefs.getRepeatMode() == 0) {
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_off);
        } else if (prefs.getRepeatMode() == 1) {
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_one_black_24dp);
        } else if (prefs.getRepeatMode() == 2) {
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            ((ImageView) findViewById(R.id.repeat)).setImageResource(R.drawable.ic_repeat_on);
        }
    }

    /**
     * Fetches one song document by id and, if it exists, makes it a one-song playlist and plays
     * it. A failed fetch or a missing document leaves the current playlist as it is.
     */
    public void loadSongById(String id) {
        ArrayList<Song> results = new ArrayList<>();
        showLoading();
        firestore.collection("Seishak_Audio").document(id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().exists()) {
                        // The fields map straight onto the Song constructor, with imageIds[0] as
                        // the offline image. getLong returns a boxed Long, and intValue is called
                        // on it directly.
                        results.add(new Song(task.getResult().getString("title"), task.getResult().getString("singer"), task.getResult().getString("songUrl"), task.getResult().getString("image"), task.getResult().getString("music"), task.getResult().getString("lyrics"), task.getResult().getString("album"), task.getResult().getId(), imageIds[0], task.getResult().getBoolean("isDownload"), task.getResult().getLong("count").intValue(), task.getResult().getLong("slno").intValue(), task.getResult().getString("othersinger")));
                        // The callback runs on the main thread after onCreate has returned, so the
                        // play/pause views that playSongAt uses are assigned by then.
                        setPlaylist(results);
                        playSongAt(0);
                    }
                }
            }
        });
    }

    /**
     * Finds the panel and swaps the mini-player controls for the back button while the panel is
     * open.
     */
    public void setupSlidingPanel() {
        slidingPanel = findViewById(R.id.sliding_layout);
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Reads the panel's current state rather than newState. COLLAPSED shows the mini
                // play button and round art; every other state, expanded and dragging included,
                // shows the back button.
                if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    findViewById(R.id.play_pause_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.round_img).setVisibility(View.VISIBLE);
                    findViewById(R.id.back).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.play_pause_view).setVisibility(View.GONE);
                    findViewById(R.id.round_img).setVisibility(View.GONE);
                    findViewById(R.id.back).setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Applies the saved shuffle setting now. On each tap it sets the opposite of the value read
     * before prefs.changeShuffleMode() runs, then shows the string that call returns.
     */
    public void setupShuffleButton() {
        if (prefs.isShuffleOn()) {
            exoPlayer.setShuffleModeEnabled(true);
            ((ImageView) findViewById(R.id.shuffle)).setImageResource(R.drawable.ic_shuffle_on);
        } else {
            exoPlayer.setShuffleModeEnabled(false);
            ((ImageView) findViewById(R.id.shuffle)).setImageResource(R.drawable.ic_shuffle_off);
        }
        findViewById(R.id.shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.isShuffleOn()) {
                    exoPlayer.setShuffleModeEnabled(false);
                    ((ImageView) findViewById(R.id.shuffle)).setImageResource(R.drawable.ic_shuffle_off);
                } else {
                    exoPlayer.setShuffleModeEnabled(true);
                    ((ImageView) findViewById(R.id.shuffle)).setImageResource(R.drawable.ic_shuffle_on);
                }
                Toast.makeText(getApplicationContext(), prefs.changeShuffleMode(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Key for the daily Top_Listen documents: two-digit day, short month name in the default
     * locale and four-digit year, in the device's time zone.
     */
    public String todayDate() {
        Date now = Calendar.getInstance().getTime();

        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        return df.format(now);
    }

    /**
     * The dateAfter helpers add N days with Calendar, which carries into the next month or year,
     * so the last day of a month plus 1 gives the first of the next. The result uses todayDate's
     * pattern.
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

    /**
     * Advances to the next song unless the current one is the last. With shuffle on, any index
     * from 0 to playlist.size() - 1 is picked at random, the current one included. At the last
     * index only a dynamic window is sought again; otherwise nothing happens. For 5 songs
     * lastIndex is 4, so index 3 goes to 4 and index 4 stays.
     */
    public void playNext() {
        Timeline timeline = exoPlayer.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            int currentIndex = exoPlayer.getCurrentMediaItemIndex();
            int lastIndex = timeline.getWindowCount() - 1;
            if (currentIndex < lastIndex) {
                if (prefs.isShuffleOn()) {
                    exoPlayer.seekTo(new Random().nextInt(playlist.size()), C.TIME_UNSET);
                } else {
                    exoPlayer.seekTo(currentIndex + 1, C.TIME_UNSET);
                }
            } else if (timeline.getWindow(currentIndex, window).isDynamic) {
                exoPlayer.seekTo(currentIndex, C.TIME_UNSET);
            }
        }
    }


    /**
     * Requests audio focus, then plays if the play icon is shown and pauses otherwise, setting
     * userPlaying and both icons to match.
     */
    public void togglePlayPause() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The branch follows playPauseView.isPlayIconShown(), the icon's state, not the player's. Both views are
        // always set together so that they agree.
        if (playPauseView.isPlayIconShown()) {
            exoPlayer.setPlayWhenReady(true);
            userPlaying = true;
            playPauseView.showPlayIcon(false, true);
            mainPlayPauseView.showPlayIcon(false, true);
        } else {
            exoPlayer.setPlayWhenReady(false);
            userPlaying = false;
            playPauseView.showPlayIcon(true, true);
            mainPlayPauseView.showPlayIcon(true, true);
            // With ads on, each pause calls show() on the interstitial and then sends a fresh load
            // request.
            if (prefs.isAdsEnabled()) {
                interstitialAd.show();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }

    }


    /**
     * Result of the queue screen opened with code 101. Its index extra is a player index directly,
     * because the list sent out followed playlist order.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            try {
                // Missing data or extras throw here and are caught, so nothing plays.
                int index = data.getExtras().getInt("index");
                playSongAt(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Back is handled in this order: pop a back stack entry when there is more than one, collapse
     * an expanded panel, follow the default when prefs ask for it, return from the artist or album
     * list to favorites, and otherwise ask for a second press before going to the home screen.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (prefs.useDefaultBack()) {
            super.onBackPressed();
        } else {
            if (secondaryScreen) {
                showFavorites();
            } else {
                if (backPressedOnce) {
                    // The home intent sends the user to the launcher without finishing this
                    // activity, so the player is not released and playback goes on.
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);
                } else {
                    backPressedOnce = true;
                    Toast.makeText(this, "Please click BACK again", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Posted on every back press, so two seconds later backPressedOnce is cleared whichever
        // branch ran.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: prefs, Firestore and the views found below come before setupPlayer
        // because its listeners use them, and setupPlayer comes before the shuffle, repeat and
        // song-loading steps that use exoPlayer.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_dashboard);
        getSupportActionBar().hide();
        prefs = new AppPreferences(this);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
        downloadDb = new SongDatabaseHelper(this);

        firestore = FirebaseFirestore.getInstance();

        // Initializes the ads SDK with the app id and loads the interstitial at once; onAdClosed
        // requests the next one.
        MobileAds.initialize(New_Dashboard.this, getString(R.string.ads_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ads_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdOpened() {
            }
        });

        // The large banner always loads. The small one loads only when ads are enabled and is
        // hidden otherwise.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        if (prefs.isAdsEnabled()) {
            MobileAds.initialize(getApplicationContext(), getString(R.string.ads_id));
            AdView smallAdView = findViewById(R.id.adView_small);
            AdRequest smallAdRequest = new AdRequest.Builder().build();
            smallAdView.loadAd(smallAdRequest);
        } else {
            findViewById(R.id.adView_small).setVisibility(View.GONE);
        }

        loadingIndicator = findViewById(R.id.avi);
        favoriteButton = findViewById(R.id.favorite);
        seekBar = findViewById(R.id.seek_main);
        setupSlidingPanel();
        setupPlayer();
        setupShuffleButton();
        setupRepeatButton();
        // A "song" extra starts that song; without extras the exception is caught and the screen
        // opens with an empty playlist.
        try {
            loadSongById(getIntent().getExtras().getString("song"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        playPauseView = findViewById(R.id.play_pause_view);
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        mainPlayPauseView = findViewById(R.id.main_play);
        mainPlayPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Songs with an empty id have no Firestore key, so taps on them do nothing.
                if (!favorited) {
                    if (!playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId().equals("")) {
                        addToFavorites();
                    }
                } else {
                    if (!playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId().equals("")) {
                        removeFromFavorites();
                        // Puts a new Song with the same field values at the current index; the
                        // player's items are not touched.
                        playlist.set(exoPlayer.getCurrentMediaItemIndex(), new Song(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getTitle(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSinger(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSongUrl(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getImage(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getMusic(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getLyrics(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getAlbum(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOfflineImage(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).isDownload(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getCount(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSlno(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getOtherSinger()));
                    }
                }
            }
        });

        // Only home is added now; the other tabs are added on their first visit.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_container, homeFragment);
        transaction.commit();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, because the updater's setProgress calls arrive with
                // fromUser false. The progress is in milliseconds, since the max is the duration
                // in milliseconds.
                if (fromUser) {
                    exoPlayer.seekTo(progress);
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

        findViewById(R.id.play_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Sends each song's title and singer in playlist order as JSON, so the index
                    // returned under code 101 matches the player's index.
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
                // A download starts only for a downloadable song that downloadDb lacks and
                // downloadQueue does not hold.
                if (playlist.get(exoPlayer.getCurrentMediaItemIndex()).isDownload()) {
                    if (!downloadDb.hasSong(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId())) {
                        if (!downloadQueue.contains(playlist.get(exoPlayer.getCurrentMediaItemIndex()))) {
                            startDownload();
                        }
                    }
                }
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the ad panel. The progress updater shows it again when a later position
                // reads 00:05 with ads on.
                findViewById(R.id.adsLayout).setVisibility(View.GONE);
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
        // Code 102 is the storage request from startDownload. When granted, it starts the same
        // download for whichever song is current when the answer comes.
        switch (requestCode) {
            case 101: {
                if (grantResults.length > 0) {
                    int audio = grantResults[0];
                }
                break;
            }
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadQueue.add(playlist.get(exoPlayer.getCurrentMediaItemIndex()));
                    DownloadTask task = new DownloadTask();
                    task.prepare(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getTitle(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSinger(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getMusic(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getLyrics(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getAlbum(), playlist.get(exoPlayer.getCurrentMediaItemIndex()));
                    task.execute(playlist.get(exoPlayer.getCurrentMediaItemIndex()).getSongUrl(), playlist.get(exoPlayer.getCurrentMediaItemIndex()).getId());
                }
                return;
            }
        }
    }

    /**
     * The player and what setupPlayer started for it belong to this screen, so they go with it,
     * together with the playback notification.
     */
    @Override
    protected void onDestroy() {
        // Stopped first so that no tick reaches the player after it is released below.
        handler.removeCallbacks(progressUpdater);
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        audioManager.abandonAudioFocus(focusListener);
        // sessionConnector.mediaSession is the session setupPlayer created, so this releases
        // mediaSession.
        sessionConnector.mediaSession.release();
        exoPlayer.release();
        stopService(new Intent(this, SeishakService.class));
        super.onDestroy();
    }

    /**
     * Runs progressUpdater on the main handler every 100 ms. Each tick sets the duration label,
     * the seek bar's max, current and buffered positions, and the position label, and with ads on
     * it shows the ad panel when the position formats as 00:05.
     */
    public void scheduleProgressUpdates() {
        // Each timeline change starts the updater again; the one already running stops first.
        handler.removeCallbacks(progressUpdater);
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // An int holds up to 2,147,483,647 ms, about 596 hours, so song positions fit
                // after the cast.
                int currentPosition = (int) exoPlayer.getCurrentPosition();
                int bufferedPosition = (int) exoPlayer.getBufferedPosition();

                ((TextView) findViewById(R.id.durationView)).setText(formatTime(exoPlayer.getDuration()));
                // The max comes from getDuration() narrowed to int. Progress and secondary progress use the
                // same millisecond scale.
                seekBar.setMax((int) exoPlayer.getDuration());
                seekBar.setProgress(currentPosition);
                seekBar.setSecondaryProgress(bufferedPosition);

                if (prefs.isAdsEnabled()) {
                    // With 100 ms ticks, any position from 5,000 to 5,999 ms reads "00:05", so the
                    // panel is set visible several times in that second. Because minutes wrap at
                    // 60, 60:05 matches as well.
                    if (formatTime(currentPosition).equals("00:05")) {
                        findViewById(R.id.adsLayout).setVisibility(View.VISIBLE);
                    }
                }
                ((TextView) findViewById(R.id.positionView)).setText(formatTime(currentPosition));
                // Posts itself again, so the loop runs until removeCallbacks is called, here or in
                // onDestroy.
                handler.postDelayed(this, 100);
            }
        };

        handler.postDelayed(progressUpdater, 100);
    }


}
