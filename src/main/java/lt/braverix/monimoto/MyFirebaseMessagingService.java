/*
 * Receives Firebase Cloud Messaging events. onNewToken sends each new token to the app's API and
 * to Zendesk. onMessageReceived turns a push into a local notification through showNotification;
 * in the notification-payload branch, it may open a URL from the data map instead.
 * showNotification passes the data map to PushNotificationStore and builds an intent for
 * StartActivity that carries any imei. It posts through a notification channel on Android 8.0 and
 * later, or through NotificationCompat on older versions.
 */
package lt.braverix.monimoto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.news.PushNotificationStore;
import lt.braverix.monimoto.support.ZendeskManager;
import lt.braverix.monimoto.ux2.StartActivity;

import org.json.JSONObject;

/**
 * Handles incoming pushes. Zendesk gets the first chance. Then the map from getData() is tried,
 * then the getNotification() payload. Each branch posts under a fixed id, so a newer notification
 * replaces the older one.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        Log.d("DBHelperDefD", "Refreshed token: " + s);
        // The result of sendPushToken is ignored here.
        registerToken(s);
        ZendeskManager.registerPushToken(s);
    }

    /**
     * Returns whatever sendPushToken returns; both listener callbacks are empty, so the outcome of
     * the request itself goes unreported.
     */
    boolean registerToken(String token) {
        ApiManager apiManager = ApiManager.getInstance(getApplicationContext());
        return apiManager.sendPushToken(token, new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }

            @Override
            public void onError(ANError anError) {
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("DBHelperDefD", "WE HAVE A PUSH!!!");

        // A push that Zendesk claims is handled there alone and never reaches the app's own
        // notification.
        if (ZendeskManager.handlePushNotification(this, remoteMessage)) return;

        Log.d("DBHelperDefD", "From: " + remoteMessage.getFrom());
        Log.d("DBHelperDefD", "msg: " + remoteMessage.toString());

        String notification_title = null;
        String notification_detail = null;

        // Only a "body" entry selects the data path. A "title" without a "body" falls through to
        // the getNotification() branch.
        Map<String, String> remote_data = remoteMessage.getData();
        if (remote_data != null) {
            notification_title = remote_data.get("title");
            notification_detail = remote_data.get("body");
        }

        // A "body" without a "title" is still shown, and showNotification then titles it
        // "Monimoto".
        if (notification_detail != null) {
            // DATA //
            Log.d("DBHelperDefD", "PROCESS FROM DATA " + notification_title + " - " + notification_detail);
            showNotification(notification_title, notification_detail, remote_data);
            return;
        }

        // NOTIFICATION //
        if (remoteMessage.getNotification() != null) {
            // The openUrl check is reached only when the data map lacked "body" and a notification
            // payload exists. A push whose data holds both "body" and "openUrl" shows a
            // notification and ignores the URL.
            if (handleOpenUrl(remoteMessage)) {
                return;
            }

            notification_detail = remoteMessage.getNotification().getBody();
            notification_title = remoteMessage.getNotification().getTitle();

            // Without getBody() text, getTitle() becomes the body and the title is forced to "Monimoto".
            if (notification_detail == null) {
                notification_detail = remoteMessage.getNotification().getTitle();
                notification_title = "Monimoto";
            }

            Log.d("DBHelperDefD", "PROCESS FROM NOTIFICATION " + notification_title + " - " + notification_detail);
            // Null only when the payload had neither a body nor a title.
            if (notification_detail != null) {
                showNotification(notification_title, notification_detail, null);
            } else {
                Log.d("DBHelperDefD", "no notification body");
            }
            return;
        }

        // Reached when the data map had no "body" and there was no notification payload, so
        // nothing is shown.
        Log.d("DBHelperDefD", "could not parse notification");
    }

    private Boolean handleOpenUrl(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() != null) {
            // The URL opens at once in whichever activity handles ACTION_VIEW for it, and no
            // notification is posted.
            if (remoteMessage.getData().containsKey("openUrl")) {
                String openUrl = remoteMessage.getData().get("openUrl");
                if (openUrl != null) {
                    Intent viewIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(openUrl));
                    // Needed because this starts an activity from a service, which has no activity
                    // task of its own.
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(viewIntent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts one notification that opens StartActivity. remote_data may be null, coming from the
     * getNotification() path.
     */
    private void showNotification(String message_title, String message_detail, Map<String, String> remote_data) {
        Intent resultIntent = new Intent(this, StartActivity.class);
        // When the notification is tapped, an existing StartActivity in the task has the
        // activities above it finished.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Runs before any notification is built, and receives null from the notification-payload
        // path.
        PushNotificationStore.getInstance(this).handlePush(remote_data, true);

        if (remote_data != null) {
            // Only the data path can supply an imei, which is passed to StartActivity as an extra.
            String imei = remote_data.get("imei");
            if (imei != null) {
                Log.d("DBHelperDefD", "adding extra imei " + imei);
                resultIntent.putExtra("imei", imei);
            }
        }

        Log.d("DBHelperDefD", "Intent: " + resultIntent.toString());

        // FLAG_ONE_SHOT means the pending intent can be sent only once; FLAG_UPDATE_CURRENT gives
        // an untapped one this push's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Log.d("DBHelperDefD", "Message Body: " + message_detail);
        Log.d("DBHelperDefD", "ResultIntent: " + resultPendingIntent.toString());

        // The sound URI is used only on the pre-8.0 path; on 8.0 and later, the channel's
        // importance decides the sound.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (soundUri != null) {
            Log.d("DBHelperDefD", "notification sound " + soundUri.toString());
        } else {
            Log.d("DBHelperDefD", "no notification sound!");
        }

        if (message_detail == null) {
            message_detail = "Welcome to monimoto!";
        }
        // Used on the 8.0 and later path; older versions post under 0 instead.
        int notificationId = 10;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("DBHelperDefD", "Version > Build.VERSION_CODES.O ");
            NotificationManager nm = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel("Monimoto", "Monimoto Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Recreating an existing channel keeps its importance and user settings, so the same
            // call can run on every push.
            nm.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this,
                    notificationChannel.getId());
            // A null title, as from a data push with only "body", is shown as "Monimoto".
            builder.setContentTitle(message_title == null ? "Monimoto" : message_title);
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(message_detail);
            builder.setStyle(bigTextStyle);
            builder.setContentText(message_detail);
            builder.setSmallIcon(R.drawable.ic_stat_ux2_monimotologo);
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setChannelId(notificationChannel.getId());
            builder.setAutoCancel(true);
            builder.setContentIntent(resultPendingIntent);
            nm.notify(notificationId, builder.build());
        } else {
            Log.d("DBHelperDefD", "Version <= Build.VERSION_CODES.O ");
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_ux2_monimotologo);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_stat_ux2_monimotologo));
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            notificationBuilder.setContentTitle(message_title == null ? "Monimoto" : message_title);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message_detail);
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.setContentText(message_detail);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(soundUri);
            notificationBuilder.setContentIntent(resultPendingIntent);

            int notification_id = 0;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = notificationBuilder.build();
            // Adds the default sound flag on top of the sound URI set above.
            notification.defaults |= Notification.DEFAULT_SOUND;
            mNotificationManager.notify(notification_id, notification);
        }
    }
}
