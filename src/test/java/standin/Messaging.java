/*
 * Delivers Firebase messaging intents to the app and reads back the notifications it posts.
 * deliver finds the service the manifest registers for the messaging action and runs it through
 * one full lifecycle per intent. posted lists what the app put in the notification tray, and tap
 * sends a notification's content intent and returns the activity intent that resulted. AppHost
 * uses them in that order: deliver, then run the looper, then read posted and perhaps tap the last
 * notification.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Push messages as Android hands them to the app: the service the manifest declares for
 * com.google.firebase.MESSAGING_EVENT gets the intent (a message's payload as extras, or a new
 * token) through onStartCommand; a notification it posts is tapped by sending its content intent.
 */
public class Messaging {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public static void deliver(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The service is looked up by the messaging action within the app's package, so the intent
        // is always built for the app's own handler; a new token uses the same service.
        ServiceInfo service = app.getPackageManager()
                .resolveService(new Intent(MESSAGING_EVENT).setPackage(app.getPackageName()), 0).serviceInfo;
        // The explicit class makes the intent reach that service the same way for either action.
        intent.setClassName(app, service.name);
        Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), intent)
                .create().startCommand(0, 1).destroy();
    }

    /**
     * The notifications the app has posted, oldest first.
     */
    public static List<Notification> posted() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Taps the notification: sends its content intent and returns the (first) activity intent it
     * started.
     */
    public static Intent tap(Notification notification) throws PendingIntent.CanceledException {
        notification.contentIntent.send();
        // Sending posts the start to the main looper; idling it records the started activity
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the content intent started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
