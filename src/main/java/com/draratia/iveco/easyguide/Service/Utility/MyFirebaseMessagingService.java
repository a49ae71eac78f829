package com.draratia.iveco.easyguide.Service.Utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.draratia.iveco.easyguide.Model.NotificationModel;
import com.draratia.iveco.easyguide.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

/**
 * Receives FCM messages and turns a vehicle payload into a notification that opens MainActivity.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // getNotification() is null for data-only messages.
        Log.d(TAG, "Message Notification Body: " + (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null));

        Log.d(TAG, "Message Notification data . payload: " + remoteMessage.getData().get("payload"));

        // Only messages with a "payload" data entry produce a notification.
        if ( remoteMessage.getData() != null &&  remoteMessage.getData().get("payload") != null) {

            handleNow(remoteMessage);

        }
        
    }

    @Override
    public void onNewToken(String token) {

        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }


    /**
     * Parses the payload and shows a notification for the affected vehicles.
     */
    private void handleNow(RemoteMessage remoteMessage) {

        Log.d(TAG, "Short lived task is done.");


        ArrayList<NotificationModel> listOfNotifications = MyFirebaseMessagingServiceBusinessLogic.parseNotificationPayload(remoteMessage.getData().get("payload"));
        // A data-only message has no title, so its payload is handled without a notification.
        String title = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null;

        Intent intent = null;
        if (listOfNotifications.size() != 0){
            // The notification title doubles as the message body passed to the builder.
            intent = MyFirebaseMessagingServiceBusinessLogic.notificationBuilder(this,title, listOfNotifications);
        }

        if (intent != null) {
            sendNotification(this, title, intent);
        }

    }

    /**
     * The token is currently not sent anywhere.
     */
    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create and show a simple notification that opens the given intent.
     *
     * @param title notification title; nothing is shown when null.
     */
    public void sendNotification(Context context, String title, Intent intent) {

        // A message with no title produces no notification.
        if (title != null) {

            // The notification id is also the request code, so each notification keeps its own
            // intent; FLAG_ONE_SHOT: the intent can fire once. From API 31 a PendingIntent must
            // say whether it is mutable.
            int notificationId = Utils.getNotificationId();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            String channelId = "channel_id";

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent)
                    .setColor(Color.BLUE)
                    .setLights(Color.BLUE, 1000, 300)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.mipmap.ic_launcher);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Creating a channel that already exists has no effect, so this is safe to run for
                // every message.
                NotificationChannel channel = new NotificationChannel(channelId, "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("channel description");
                channel.setShowBadge(true);
                channel.canShowBadge();
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                notificationManager.createNotificationChannel(channel);
            }

            // A new id for each message keeps earlier notifications from being replaced.
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
