/*
 * Runs the whole app under Robolectric from system properties and reports what it shows. start
 * seeds the server and Firebase, switches Bluetooth devices on, opens the first screen, then
 * alternates taps with settle. settle advances the looper and acts as Android would: it opens each
 * activity the app starts, goes back when a screen finishes, and starts the services the app asks
 * for. The screens deque and the requestCodes map hold the back stack. open and back keep them in
 * step with current, the activity that taps, settle and print work on. Finally print writes the
 * visible text tree and a PNG of the last screen.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import standin.device.TrackerDevice;
import standin.server.ApiServer;

/**
 * The host's part of starting the app (the start command in the README): under Robolectric, with
 * the stand-ins started, Android has made MyApplication from the manifest; this starts the
 * manifest's launcher, or the activity given, follows the activities the app itself starts, taps
 * the views named, going back to the screen below when one finishes, then prints what the screen
 * shows and saves a picture of it.
 *
 * System properties: seed (the server's seed file), login (a user already signed in), activity
 * (a class name from the manifest), extras ("name=text;count:int=3;flag:bool=true"), tap (view id
 * names, comma separated; "name=text" types into a field), settle (milliseconds to run after each
 * step), picture (PNG path); firestore (a seed file of documents), remoteConfig ("key=value;..."
 * as the fetched template), token (a new push token), push (a message's payload, as extras),
 * notification (true: open what a tap on the posted notification opens instead of the launcher),
 * device (the IMEI of a seed device: its stand-in is switched on nearby), fobs (key fobs switched
 * on nearby, as "address/batteryRaw,...").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * The top screen; every lookup of started activities and views goes through it.
     */
    private Activity current;
    /**
     * The last toast already printed, compared by identity, so each new toast is printed once.
     */
    private Toast toast;
    /** The screens opened and not finished, the current one first, as Android's back stack. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** The request code each screen was started with by the one below it, -1 for none. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block, so a failing step still shuts it down.
        ApiServer.start(new File(System.getProperty("seed", "stubs/standin/server/seed.json")));
        try {
            Application app = RuntimeEnvironment.getApplication();
            String login = System.getProperty("login");
            if (login != null) {
                FirebaseAuth.getInstance().signInWithLogin(login);
            }
            // Runs before any screen opens, so the first screen already sees the seeded documents,
            // the remote-config template and any pushed notification.
            firebase(login);
            String device = System.getProperty("device");
            if (device != null) {
                // Bluetooth scan and connect permissions are granted first, so the app may look
                // for the device as soon as a screen asks for it.
                shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
                TrackerDevice.of(ApiServer.device(device)).start();
            }
            for (String fob : System.getProperty("fobs", "").split(",")) {
                // Each entry is "address/batteryRaw"; "AA:BB:CC:DD:EE:FF/300" advertises that
                // address with raw battery 300. The empty string that splitting an unset property
                // gives is skipped.
                if (!fob.isEmpty()) TrackerDevice.advertiseKeyFob(fob.split("/")[0], Integer.parseInt(fob.split("/")[1]));
            }
            String activity = System.getProperty("activity");
            Intent intent = activity == null
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, activity);
            // With notification set, the last posted notification is tapped and the activity
            // intent it starts replaces the launcher or named activity.
            if (Boolean.getBoolean("notification")) intent = Messaging.tap(Messaging.posted().get(Messaging.posted().size() - 1));
            putExtras(intent, System.getProperty("extras", ""));
            open(intent);
            // Runs the first screen for a while before the first tap, so taps land on what the app
            // has shown by then.
            settle();
            for (String step : System.getProperty("tap", "").split(",")) {
                if (step.isEmpty()) continue;
                // Each tap is followed by settle, so a screen it opens becomes current before the
                // next step.
                tap(step);
                settle();
            }
            print();
        } finally {
            ApiServer.stop();
        }
    }

    /**
     * Taps the view of that id name (the app's or Android's), in the dialog shown or else on the
     * screen; on a list, its first item. "name=text" types the text into it.
     */
    private void tap(String step) {
        // A limit of 2 keeps any later "=" in the typed text: "note=a=b" types "a=b".
        String[] idText = step.split("=", 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = null;
        // The app's own ids are tried before Android's, so an id name both define finds the app's
        // view.
        for (String pkg : new String[]{current.getPackageName(), "android"}) {
            // getIdentifier returns 0 for a name the package does not define, and then the view is
            // not looked up.
            int id = current.getResources().getIdentifier(idText[0], "id", pkg);
            // A showing dialog is searched before the screen beneath it, since its views are the
            // ones in front.
            if (id != 0 && dialog != null && dialog.isShowing()) view = dialog.findViewById(id);
            if (id != 0 && view == null) view = current.findViewById(id);
            if (view != null) break;
        }
        System.out.println("tap " + step + (view == null ? ": not on this screen" : ""));
        // Typing needs an EditText and a "=text" part. A list gets a click on its first item,
        // position 0 with id 0, and any other view a plain click. A step whose view was not found
        // only prints.
        if (view instanceof EditText && idText.length > 1) ((EditText) view).setText(idText[1]);
        else if (view instanceof AdapterView) ((AdapterView<?>) view).performItemClick(null, 0, 0);
        else if (view != null) view.performClick();
    }

    /**
     * Seeds Firestore, sets the remote-config template and delivers a new token and a push message,
     * before the screens open; prints what the messaging service did.
     */
    private static void firebase(String login) throws Exception {
        String firestore = System.getProperty("firestore");
        if (firestore != null) FirestoreSeed.load(new File(firestore));
        Map<String, String> template = new HashMap<>();
        for (String pair : System.getProperty("remoteConfig", "").split(";")) {
            // Each "key=value" pair becomes one entry of the template; the limit of 2 keeps "="
            // inside a value.
            if (!pair.isEmpty()) template.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        }
        FirebaseRemoteConfig.setServerTemplate(template);
        String token = System.getProperty("token");
        // The token reaches the app the way Android hands it over, through the messaging service.
        if (token != null) Messaging.deliver(new Intent(Messaging.NEW_TOKEN).putExtra("token", token));
        String push = System.getProperty("push");
        if (push != null) {
            Intent message = new Intent(Messaging.MESSAGING_EVENT);
            putExtras(message, push);
            Messaging.deliver(message);
        }
        // Only a token or a push gives the messaging service work to finish; otherwise 0 ms runs
        // nothing.
        Run.forMillis(token != null || push != null ? Long.getLong("settle", 3000) : 0);
        for (Notification posted : Messaging.posted()) {
            System.out.println("notification " + posted.extras.get(Notification.EXTRA_TITLE) + ": " + posted.extras.get(Notification.EXTRA_TEXT));
        }
        // Activities the messaging service started are printed here and taken off the
        // application's queue, so settle does not open them later as screens.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("opened " + started.getAction() + " " + started.getDataString());
        }
        // The server keeps users under the login without its "+": "+37060000001" becomes
        // "37060000001".
        if (token != null) System.out.println("server push tokens of " + login + ": " + ApiServer.user(login.replace("+", "")).get("pushTokens"));
    }

    private static void putExtras(Intent intent, String extras) {
        for (String extra : extras.split(";")) {
            if (extra.isEmpty()) continue;
            String[] pair = extra.split("=", 2);
            // "count:int=3" puts the int 3 under "count", "flag:bool=true" the boolean true, and
            // "name=text" the string "text". An empty type, or one not named here, gives a string.
            String[] nameType = pair[0].split(":");
            String type = nameType.length > 1 ? nameType[1] : "";
            if (type.equals("int")) intent.putExtra(nameType[0], Integer.parseInt(pair[1]));
            else if (type.equals("bool")) intent.putExtra(nameType[0], Boolean.parseBoolean(pair[1]));
            else intent.putExtra(nameType[0], pair[1]);
        }
    }

    /**
     * Opens the screen over the current one, which pauses and stops, and is destroyed if it has
     * finished.
     */
    private void open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; settle opens only intents that have one.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = screens.peek();
        ShadowActivity.IntentForResult started = null;
        if (below != null) {
            // The app's starts for a result queue separately. This drains that queue up to the
            // entry holding this very intent object, and its request code is kept. A plain start
            // matches nothing, drains the queue to null and is recorded as -1.
            while ((started = shadowOf(current).getNextStartedActivityForResult()) != null && started.intent != intent) {
            }
            // The order follows Android's: the screen below pauses, the new one is created,
            // started and resumed, and only then is the one below stopped.
            below.pause();
        }
        screens.push(Robolectric.buildActivity(screen, intent).setup());
        current = screens.peek().get();
        requestCodes.put(current, started == null ? -1 : started.requestCode);
        if (below != null) {
            below.stop();
            // A screen that called finish as it started the next one leaves the back stack here,
            // so back never returns to it.
            if (below.get().isFinishing()) screens.remove(below.destroy());
        }
        System.out.println("screen " + screen.getSimpleName());
    }

    /**
     * As Android does when a screen finishes: the screen below gets its result if it asked for
     * one and comes back.
     */
    private void back() {
        // The loop handles a chain of screens that finished together. The last screen always
        // stays, even when it finishes, so print always has a screen to show.
        while (current.isFinishing() && screens.size() > 1) {
            ActivityController<? extends Activity> done = screens.pop().pause();
            // restart takes the screen below through onRestart and onStart before it gets the
            // result and is resumed, the order Android uses.
            ActivityController<? extends Activity> below = screens.peek().restart();
            current = below.get();
            // Only a screen started for a result, request code 0 or more, hands its result code
            // and data to the one below.
            if (requestCodes.remove(done.get()) >= 0) {
                shadowOf(current).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            below.resume();
            // The finished screen is stopped and destroyed only after the one below is back in
            // front.
            done.stop().destroy();
            System.out.println("back to " + current.getClass().getSimpleName());
        }
    }

    /**
     * Runs the app for a while, following every activity it starts.
     */
    private void settle() throws Exception {
        // The length comes from the settle property, 3000 ms by default, and is measured in real
        // time. Each pass sleeps at least 20 ms, so a 3000 ms settle runs at most 150 passes.
        long end = System.currentTimeMillis() + Long.getLong("settle", 3000);
        while (System.currentTimeMillis() < end) {
            Run.forMillis(20);
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            }
            // Starts from the current screen come before those made from the application context,
            // such as from a service or a notification.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component, such as a view or dial action, is printed rather than
            // opened, since no activity of the app would take it.
            if (next != null && next.getComponent() != null) open(next);
            else if (next != null) System.out.println("opened " + next.getAction() + " " + next.getDataString());
            // Checked on every pass, so a screen that finishes during settle is left at once.
            back();
            startServices();
        }
    }

    /**
     * Starts each service the app has asked for (the firmware transfer), as Android would.
     */
    public static void startServices() throws ClassNotFoundException {
        // Each requested service is created and sent one start command, flags 0 and start id 1,
        // then left running. The loop ends when the application's queue of started services is
        // empty.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("service " + service.getComponent().getClassName());
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }
    }

    private void print() throws Exception {
        View root = current.getWindow().getDecorView();
        // The header line names the screen class, and its title in quotes when it has one.
        System.out.println("== " + current.getClass().getSimpleName() + (current.getTitle() != null ? " \"" + current.getTitle() + "\"" : ""));
        printView(root, "");
        // The decor view is measured and laid out at a fixed 720 by 1280 before drawing, so every
        // picture has the same size whatever the screen did. Drawing real pixels needs the NATIVE
        // graphics mode set on the class.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File(System.getProperty("picture", "target/screen.png"));
        // A relative path is taken from the basedir property, so "target/screen.png" lands inside
        // the project rather than in the working directory.
        if (!file.isAbsolute()) file = new File(System.getProperty("basedir"), file.getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the picture.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + file.getAbsolutePath());
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            // Ids the app creates at run time have no entry name, so the lookup throws and the
            // line is printed without a name.
            return view.getResources().getResourceEntryName(view.getId()) + ": ";
        } catch (RuntimeException noName) {
            return "";
        }
    }

    private void printView(View view, String indent) {
        // A view that is invisible or gone is skipped along with all its children, so only what
        // the screen shows is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + idName(view) + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Indentation grows by one space only below views that have an id, which keeps
                // deep layout wrappers from pushing text far right.
                printView(((ViewGroup) view).getChildAt(i), indent + (view.getId() == View.NO_ID ? "" : " "));
            }
        }
    }
}
