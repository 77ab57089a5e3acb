/*
 * Sets up the Zendesk Support and Chat SDKs for the app and opens their screens: the help center,
 * the request list, or chat, depending on login state. All state is static. appContext is stored
 * by initZendesk and read by the request configurations, identity, locale and push code.
 * identityLoaded stops setIdentity from replacing an identity it has already applied. initZendesk
 * initialises the core SDK, applies the stored help user id as a hashed JWT identity, sets the
 * help-center locale and starts Chat. Pushes that carry a ticket id refresh a shown request or
 * post a notification that deep-links to it.
 */
package lt.braverix.monimoto.support;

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

import com.google.firebase.messaging.RemoteMessage;
import com.monimoto.android.R;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.MonimotoMessages;
import lt.braverix.monimoto.MyApplication;
import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.ux2.StartActivity;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.PushNotificationsProvider;
import zendesk.configurations.Configuration;
import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.messaging.MessagingActivity;
import zendesk.messaging.MessagingConfiguration;
import zendesk.support.CustomField;
import zendesk.support.Support;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.HelpCenterConfiguration;
import zendesk.support.request.RequestActivity;
import zendesk.support.request.RequestConfiguration;
import zendesk.support.requestlist.RequestListActivity;

public class ZendeskManager {

    /**
     * Set only inside initZendesk, and only on a run where the SDK was not yet initialised; null
     * until then.
     */
    private static Context appContext = null;
    /**
     * Set true once setIdentity applies an identity. An empty id or resetAndInit clears it, so the
     * next non-empty id is applied again.
     */
    private static boolean identityLoaded = false;


    /**
     * Passes the same app, OS, model and firmware data as DiagnosticUploader, plus the stored IMEI
     * strings, to requests opened from the request list or help center. Tags prefix values, so OS
     * release "13" becomes "os:13" and firmware "2.1" becomes "fw:2.1".
     */
    private static Configuration buildRequestConfig() {

        String androidVersion = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String modelTag = model.replace(" ", "-").replace("(", "_").replace(")", "_");

        Device dev = DeviceController.getInstance(appContext).device;
        String fw = "";
        if (dev != null && dev.isValid()) {
            fw = dev.realmGet$fwVersfion();
        }

        List<CustomField> customFields = new ArrayList<>();

        //app version
        customFields.add(new CustomField(1500002487682L, "1.11.7-prod-298"));
        //android os version
        customFields.add(new CustomField(1500002489742L, androidVersion));
        //phone model
        customFields.add(new CustomField(1500002451381L, model));
        //fw version
        customFields.add(new CustomField(1500002452981L, fw));
        //IMEI
        customFields.add(new CustomField(1500003696301L, DBHelper.getInstance(appContext).currentImeiStrings));

        return RequestActivity.builder()
                .withTags("android", "app:" + "1.11.7-prod-298", "os:" + androidVersion, modelTag, "fw:" + fw)
                .withCustomFields(customFields)
                .config();

    }

    public static void showRequestList(Context activity) {
        RequestListActivity.builder().show(activity, buildRequestConfig());
    }

    public static void showHelpCenter(Context activity) {

        HelpCenterConfiguration.Builder hcb = HelpCenterActivity.builder();


        // The conversations button leads to the user's requests while contact-us stays hidden;
        // requests opened from there use the configuration built above.
        hcb.withShowConversationsMenuButton(true);
        hcb.withContactUsButtonVisible(false);
        hcb.show(activity, buildRequestConfig());
    }


    /**
     * Logged-in users see their request list; everyone else gets the chat screen.
     */
    public static void openSupport(Context ctx) {

        ApiManager api = ApiManager.getInstance(ctx);
        boolean isLoggedIn = api.isLoggedIn();

        if (isLoggedIn) {
            ZendeskManager.showRequestList(ctx);
        } else {
            ZendeskManager.showChat(ctx);
        }

    }


    /**
     * Reads appContext, so initZendesk must have stored it first. Returns setIdentity's result,
     * which is false when no help user id is stored.
     */
    public static boolean loadIdentityFromApp() {

        MyApplication app = (MyApplication) appContext.getApplicationContext();
        if (app != null) {
            String helpUserId = app.getHelpUserId();
            return setIdentity(helpUserId);
        } else {
            return false;
        }
    }

    /**
     * Passing an empty id makes setIdentity reset identityLoaded and the stored id, so the next
     * login applies a fresh identity. Push unregistration runs whether or not the application
     * context was found.
     */
    public static void logout() {
        MyApplication app = (MyApplication) appContext.getApplicationContext();
        if (app != null) {
            setIdentity("");
        }
        //unregister push token
        unregisterPush();
    }

    /**
     * Digests the string's bytes in the platform default charset and returns
     * MonimotoMessages.toHex of the digest in upper case.
     */
    private static String md5Hash(String ts) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(ts.getBytes());
        byte[] binaryMd5 = (md5.digest());
        String hashedIdentity = MonimotoMessages.toHex(binaryMd5).toUpperCase();
        return hashedIdentity;
    }

    /**
     * Opens the messaging screen with only the chat engine and a default chat configuration.
     */
    public static void showChat(Context context) {

        ChatConfiguration chatConfiguration = ChatConfiguration.builder().build();

        MessagingConfiguration.Builder builder = MessagingActivity.builder();
        builder.withEngines(ChatEngine.engine());

        builder.show(context, chatConfiguration);
    }


    /**
     * Same as buildRequestConfig except that firmware is always empty, so the tag is just "fw:".
     * Used for the request deep link built from a push notification.
     */
    private static Configuration buildChatRequestConfig() {

        String androidVersion = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String modelTag = model.replace(" ", "-").replace("(", "_").replace(")", "_");

        String fw = "";

        List<CustomField> customFields = new ArrayList<>();


        //app version
        customFields.add(new CustomField(1500002487682L, "1.11.7-prod-298"));
        //android os version
        customFields.add(new CustomField(1500002489742L, androidVersion));
        //phone model
        customFields.add(new CustomField(1500002451381L, model));
        //fw version
        customFields.add(new CustomField(1500002452981L, fw));
        //IMEI
        customFields.add(new CustomField(1500003696301L, DBHelper.getInstance(appContext).currentImeiStrings));

        return RequestActivity.builder()
                .withTags("android", "app:" + "1.11.7-prod-298", "os:" + androidVersion, modelTag, "fw:" + fw)
                .withCustomFields(customFields)
                .config();

    }

    /**
     * A null or empty id is handled before the identityLoaded check, so logout always clears the
     * state. Otherwise the first non-empty id stays in effect until identityLoaded is reset, and
     * later ids are skipped. The id with a constant appended is hashed and set as a JWT identity,
     * Support is initialised against the core SDK, and the id is stored in the application.
     */
    public static boolean setIdentity(String helpUserId) {

        if (helpUserId == null || helpUserId.isEmpty()) {
            Log.d("Zendesk", "setIdentity failed = no help user id");
            identityLoaded = false;

            MyApplication app = (MyApplication) appContext.getApplicationContext();
            if (app != null) {
                app.setHelpUserId("");
            }
            return false;
        }

        if (identityLoaded) {
            Log.d("Zendesk", "setIdentity identity already loaded - skipping");
            return true;
        }

        Log.d("Zendesk", "setting identity");

        String hashedIdentity = "";
        // If MD5 is unavailable, the identity is built from the empty string.
        try {
            hashedIdentity = md5Hash(helpUserId + "<IDENTITY_SALT>");
        } catch (NoSuchAlgorithmException e) {
            Log.d("Zendesk", "cannot md5 " + e.getMessage());

        }

        JwtIdentity identity = new JwtIdentity(hashedIdentity);
        Zendesk.INSTANCE.setIdentity(identity);

        // Support is initialised here, after an identity exists, rather than in initZendesk.
        Support.INSTANCE.init(Zendesk.INSTANCE);

        MyApplication app = (MyApplication) appContext.getApplicationContext();
        if (app != null) {
            app.setHelpUserId(helpUserId);
        }
        identityLoaded = true;
        return true;
    }

    /**
     * The flag is cleared first so the identity load inside initZendesk applies again. If the SDK
     * is already initialised, initZendesk returns at once and nothing is reloaded.
     */
    public static void resetAndInit(Context context) {
        ZendeskManager.identityLoaded = false;
        initZendesk(context);
    }

    /**
     * appContext has to be stored before loadIdentityFromApp and setHelpLocale, because both read
     * it. An already-initialised SDK makes the whole method a no-op, Chat init included.
     */
    private static void initZendesk(Context context) {

        if (Zendesk.INSTANCE.isInitialized())
            return;

        Zendesk.INSTANCE.init(context, "https://company.zendesk.example",
                context.getString(R.string.ZendeskSupportAppId), context.getString(R.string.ZendeskSupportClientId));

        appContext = context;

        loadIdentityFromApp();
        setHelpLocale(context);

        Chat.INSTANCE.init(context, context.getString(R.string.ZendeskChatAccountKey), context.getString(R.string.ZendeskChatAppId));
    }


    public static void setHelpLocale(Context context) {

        Locale userLocale;

        String language;

        // the locale is taken from the stored application context, not from the argument
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            userLocale = appContext.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            userLocale = appContext.getResources().getConfiguration().locale;
        }
        // The first two letters pick the locale: "fr" from fr_CA gives Locale("fr"), while "pt" or
        // any unlisted language falls to the default.
        language = userLocale.getLanguage().substring(0, 2).toLowerCase();

        switch (language) {
            case "es":
                userLocale = new Locale("es");
                break;
            case "fr":
                userLocale = new Locale("fr");
                break;
            case "de":
                userLocale = new Locale("de");
                break;
            case "it":
                userLocale = new Locale("it-it");
                break;
            default:
                userLocale = new Locale("en-us");
                break;
        }

        Support.INSTANCE.setHelpCenterLocaleOverride(userLocale);
    }

    /**
     * Returns false only when the message has no ticket_id. Otherwise it initialises the SDK if
     * needed and returns true, either because refreshRequest reported the request refreshed or
     * after posting a notification.
     */
    public static boolean handlePushNotification(Context activity, RemoteMessage remoteMessage) {

        Log.d("ZENDESK", " handlePushNotification context:" + (appContext == appContext));

        String requestId = extractTicketId(remoteMessage);

        if (requestId == null) {
            return false;
        }

        // The stored application context is preferred over the caller's. On an uninitialised SDK,
        // initZendesk stores ctx as appContext, which the rest of the method uses.
        Context ctx = activity;

        if (appContext != null) {
            ctx = appContext;
        }

        initZendesk(ctx);

        boolean refreshed = Support.INSTANCE.refreshRequest(requestId, appContext);

        if (!refreshed) {
            Log.d("ZENDESK", " Zendesk requestID: " + requestId);
        } else {
            Log.d("ZENDESK", " Zendesk requestID: " + requestId + " REFRESHED!!!");
            return true;
        }

        // Parent for the back stack: StartActivity, started as a new task that clears the existing
        // one.
        Intent upActivity = new Intent(appContext, StartActivity.class);
        upActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ArrayList<Configuration> requestConfigurations = new ArrayList<>();
        requestConfigurations.add(buildChatRequestConfig());

        // The deep-link intent opens the request with this id, using the chat request
        // configuration.
        Intent intent = new RequestConfiguration.Builder()
                .withRequestId(requestId)
                .deepLinkIntent(appContext, requestConfigurations, upActivity);

        // FLAG_IMMUTABLE meets the mutability flag that Android 12 and later require for
        // PendingIntents.
        PendingIntent contentIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Log.d("ZENDESK", "pending intent is null: " + (contentIntent == null));

        Map<String, String> payload = remoteMessage.getData();
        String title = payload.get("title");
        String body = payload.get("body");

        // A missing body gets default text. A missing title, or one equal to the body, is replaced
        // so the title and text differ.
        if (body == null)
            body = "A new message from support team";
        if (title == null || title.equals(body))
            title = "Acme Support";

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Android O and later need a channel. Creating a channel whose id already exists keeps its
        // user-changed settings, so creating it on every push does not reset them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.d("ZENDESK", "Version > Build.VERSION_CODES.O ");

            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("Acme Support", "Acme Supprot",
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(appContext, channel.getId())
                    .setContentTitle(title)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentText(body)
                    .setSmallIcon(R.drawable.ic_stat_ux2_monimotologo)
                    .setColor(ContextCompat.getColor(appContext, R.color.colorPrimary))
                    .setChannelId(channel.getId())
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build();
            // The fixed id 11 makes each support push on this path replace the previous
            // notification.
            notificationManager.notify(11, notification
            );
        } else {
            Log.d("ZENDESK", "Version <= Build.VERSION_CODES.O ");

            // The pre-O path has no channel and sets sound on the builder; it posts under id 0, so
            // it too replaces earlier support notifications.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext)
                    .setSmallIcon(R.drawable.ic_stat_ux2_monimotologo)
                    .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_stat_ux2_monimotologo))
                    .setColor(ContextCompat.getColor(appContext, R.color.colorPrimary))
                    .setContentTitle((title != null) ? title : "Acme")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri).
                            setContentIntent(contentIntent);

            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = notificationBuilder.build();
            notification.defaults |= Notification.DEFAULT_SOUND;
            manager.notify(0 /* ID of notification */, notification);
        }

        return true;
    }

    /**
     * Reads the ticket_id data key. A null result means the push is not a support ticket update,
     * and handlePushNotification ignores it.
     */
    private static String extractTicketId(RemoteMessage remoteMessage) {
        Map<String, String> payload = remoteMessage.getData();
        if (payload == null)
            return null;

        String ticketId = payload.get("ticket_id");
        return ticketId;
    }


    /**
     * Registers the token for both Support push and Chat push, but only after the core SDK is
     * initialised and has an identity; an earlier call registers nothing. Registration results are
     * only logged.
     */
    public static void registerPushToken(String token) {

        if (token == null || token.isEmpty())
            return;

        if (!Zendesk.INSTANCE.isInitialized()) {
            Log.d("ZENDESK", "push registation zendesk not initialised yet");
            return;
        }

        // no identity set yet
        if (Zendesk.INSTANCE.getIdentity() == null)
            return;

        Zendesk.INSTANCE.provider().pushRegistrationProvider().registerWithDeviceIdentifier(token, new ZendeskCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Log.d("ZENDESK", "push registation succesfull " + s);
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Log.d("ZENDESK", "push registration failed:" + errorResponse.getReason());
            }
        });


        // Chat registration runs at once, without waiting for the Support callback.
        PushNotificationsProvider provider = Chat.INSTANCE.providers().pushNotificationsProvider();

        if (provider != null) {
            provider.registerPushToken(token);
        }
    }

    /**
     * Results are only logged. logout calls this after the stored help user id has been cleared.
     */
    public static void unregisterPush() {

        Zendesk.INSTANCE.provider().pushRegistrationProvider().unregisterDevice(new ZendeskCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("ZENDESK", "push unregistation succesfull ");
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Log.d("ZENDESK", "push unregistration failed:" + errorResponse.getReason());
            }
        });

    }

    public static Integer getDefaultFlag() {
        return 0;
    }
}
