/*
 * Turns each incoming data message into a status-bar notification whose text is the message's data
 * map printed as a string. onMessageReceived drops messages with no data and passes the text to
 * showNotification. showNotification makes sure the shared channel exists, builds a notification
 * that opens New_Dashboard when tapped, and posts it.
 */
package com.zalrevo.tanthada;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages whose data map is empty produce no notification, including ones that carry only
        // a notification payload.
        if (remoteMessage.getData().size() > 0) {
            // The body is Map.toString output, so a data map with key a and value 1 shows as {a=1}
            // rather than a single field.
            showNotification(remoteMessage.getData().toString());
        }
    }

    private void showNotification(String messageBody) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Uses the same channel id that the builder posts to below; creating a channel that
            // already exists does not change its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Seishak";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel("seishakNotificationchannel", name, importance);
                notificationManager.createNotificationChannel(channel);
            }
            Intent intent = new Intent(this, New_Dashboard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent for this intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "seishakNotificationchannel")
                            .setSmallIcon(R.mipmap.seishak_icon)
                            .setContentTitle("Seishak")
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setChannelId("seishakNotificationchannel")
                            .setContentIntent(pendingIntent);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(messageBody);
            notificationBuilder.setStyle(bigTextStyle);
            // Ids are drawn from 1 to 1000, so a new notification replaces an earlier one only
            // when the numbers match.
            notificationManager.notify(new Random().nextInt(1000)+1, notificationBuilder.build());

    }


}
