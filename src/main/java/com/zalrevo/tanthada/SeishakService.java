/*
 * Keeps playback in the foreground with a media notification while told to, and drops that
 * notification when told to stop. Each start intent carries "service", "title", "tags" and
 * "status" extras. A "service" value of "true" takes the wake lock and posts the notification
 * through startForeground; any other value calls stopForeground. The buttons send media button
 * intents tied to the session in New_Dashboard.mediaSession, which must exist before such a start.
 */
package com.zalrevo.tanthada;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

public class SeishakService extends Service {

    /**
     * Created in onCreate, so it exists before any onStartCommand and is released in onDestroy and
     * onTaskRemoved.
     */
    PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,SeishakService.class.getName());
        // a single hold for the service, however often acquire and release are called
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public void onDestroy() {
        wakeLock.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title=intent.getStringExtra("title");
        String tags=intent.getStringExtra("tags");
        String status=intent.getStringExtra("status");
        if(intent.getStringExtra("service").equals("true"))
        {
            wakeLock.acquire();
            NotificationCompat.Builder builder=new NotificationCompat.Builder(this);
            Bitmap bitmap=BitmapFactory.decodeResource(getResources(),R.mipmap.seishak_icon);

            NotificationCompat.Action pauseButton=null;
            // A status of "true" means playing, so the button offers Pause; both variants send the
            // same play/pause toggle, so only the icon and label differ.
            if (status.equals("true"))
             pauseButton=new NotificationCompat.Action(R.drawable.exo_controls_pause,
                    "Pause", MediaButtonReceiver
                    .buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
            else pauseButton=new NotificationCompat.Action(R.drawable.exo_controls_play,
                    "Play", MediaButtonReceiver
                    .buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
                    // Labelled "Restart", but it sends the skip-to-previous media action.
                    NotificationCompat.Action prevButton = new NotificationCompat.Action(R.drawable.exo_controls_previous,
                    "Restart",MediaButtonReceiver
                    .buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
            NotificationCompat.Action closeButton = new NotificationCompat.Action(R.drawable.ic_close_black_24dp,
                    "Close",MediaButtonReceiver
                    .buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
            NotificationCompat.Action nextButton = new NotificationCompat.Action(R.drawable.exo_controls_next,
                    "Next",MediaButtonReceiver
                    .buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
            Intent dashboardIntent = new Intent(this, New_Dashboard.class);
            // Tapping the notification body opens New_Dashboard.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    dashboardIntent, 0);
            builder.setContentTitle(title);
            builder.setContentText(tags);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.mipmap.seishak_icon);
            builder.setLargeIcon(bitmap);
            builder.setShowWhen(false);
            // On Android 8 and later the notification goes to this channel id, which has to be
            // registered with the system already.
            builder.setChannelId("seishakNotificationchannel");
            builder.setPriority(Notification.PRIORITY_HIGH);
            // The order of addAction fixes the indexes: previous 0, play/pause 1, next 2, close 3.
            // So setShowActionsInCompactView(0,1,2) shows every button except close in the compact
            // view.
            builder.addAction(prevButton);
            builder.addAction(pauseButton);
            builder.addAction(nextButton);
            builder.addAction(closeButton);
            builder.setSound(null);
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setMediaSession(New_Dashboard.mediaSession.getSessionToken());
            mediaStyle.setShowActionsInCompactView(0,1,2);
            builder.setStyle(mediaStyle);

            // Posting again with the same id, 125, replaces the earlier notification, so each
            // "true" start refreshes the title, text and button state.
            startForeground(125,builder.build());
        }
        else
        {
            // Passing true also removes the notification.
            stopForeground(true);
        }

        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        wakeLock.release();
        super.onTaskRemoved(rootIntent);
    }
}
