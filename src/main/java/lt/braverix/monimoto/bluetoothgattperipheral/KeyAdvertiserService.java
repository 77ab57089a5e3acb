/*
 * Runs a foreground service that drives a BleKeyAdvertiser with a device id, a shared key and a
 * key string read from SecurePreferences. It keeps an alarm scheduled through
 * AlarmManagerBroadcastReceiver and mirrors the advertiser status in a notification. It is driven
 * two ways: onStartCommand initializes the advertiser once and refreshes the broadcast on later
 * starts, and bound clients send int commands through the Messenger to KeyServiceHandler. onCreate
 * must run first, because every other path uses the advertiser, preferences and alarm it creates.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.monimoto.android.R;

import java.util.Timer;

public class KeyAdvertiserService extends Service {

    private String keyString;
    private String aesKey;

    private Timer timer = null;
    private boolean started = false;

    private BleKeyAdvertiser advertiser;
    private AlarmManagerBroadcastReceiver alarm;
    private SecurePreferences preferences;
    private int state;

    final android.os.Handler handler = new android.os.Handler();


    /**
     * The handler is created with the service, on the main thread, so it takes that thread's
     * looper and commands are handled there.
     */
    final Messenger messenger = new Messenger(new KeyServiceHandler());

    private Notification buildNotification(String text) {
        Intent notificationIntent = new Intent(this, MonimotoServiceActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "smartkey")
                .setContentTitle("Acme Smart Key")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_ux2_monimotologo)
                .setContentIntent(pendingIntent)
                .build();

        return notification;
    }

    /**
     * Reads the plain "MyPreferences" store, not SecurePreferences; only a stored 1 counts as
     * enabled, and a missing value defaults to 0.
     */
    private boolean  isSmartKeyEnabled() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        int enabled = prefs.getInt("smartkey", 0);
        return enabled == 1;
    }

    private void showNotification(String text) {
        Notification notification = buildNotification(text);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Uses the same id 1337 as startForeground, so each update replaces the foreground
        // notification instead of adding a new one.
        notificationManager.notify(1337, notification);
    }

    protected void stopKeyAdvertising() {
        resetAdvertising();
        if(advertiser != null) {
            advertiser.stopGattServer();
        }
        // stopSelf ends the service only once no client is still bound to it.
        stopSelf();
    }

    /**
     * Only persists the value; the keyString field picks it up on the next startAdvertising.
     */
    protected void saveKeyString(String keyString) {
        preferences.put("istring", keyString);
    }

    protected void startAdvertising() {
        // Stops any current advertising, timer and alarm first, so a restart never leaves an old
        // cycle running.
        resetAdvertising();

        keyString = preferences.getString("istring");

        if (keyString == null) {
            // With no stored key string, "1234" is advertised.
            keyString = "1234";
        }
        aesKey = preferences.getString("aes");

        if (aesKey == null) {
            // Without a stored AES key, advertising stays stopped after the reset above.
            return;
        }

        if (timer != null) {
            timer.cancel();
        }
        else {
            timer = new Timer();
        }

        String smartKeyId = preferences.getString("smartkeyid");
        if (smartKeyId == null || smartKeyId.isEmpty()) {
            // A missing or empty id falls back to twelve zeros, the same default that
            // onStartCommand uses.
            smartKeyId = "000000000000";
        }

        advertiser.setDeviceId(smartKeyId);
        advertiser.setSharedKey(aesKey);

        if (alarm != null) {
            alarm.scheduleAlarm(this);
        }
        else {
            Log.d("KeyService", "No alarm in startAdvertising");
        }
        // The key string is handed over last, after the device id and shared key are set.
        advertiser.setInputText(keyString);
    }

    protected void resetAdvertising() {
        if(advertiser != null) {
            advertiser.stopAdvertising();
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (alarm != null) {
            alarm.cancelAlarm(this);
        }
        showNotification(advertiser.getStatus());
    }

    /**
     * Feeds the current key string to the advertiser again, shows the encoded data with the
     * status, and schedules the next alarm. It does not reread preferences, so a key saved by
     * command 5 is used only after startAdvertising runs.
     */
    public void updateBroadcast() {
        Log.d("KeyService", "UpdateBroadcast");
        advertiser.setInputText(keyString);
        showNotification(advertiser.getEncodedData() + " - " +  advertiser.getStatus());

        if (alarm != null) {
            alarm.scheduleAlarm(this);
        }
        else {
            Log.d("KeyService", "No alarm in updateBroadcast");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Toast.makeText(getApplicationContext(), "binding", Toast.LENGTH_SHORT).show();
        // Clients get the Messenger's binder, so their commands reach KeyServiceHandler as Message
        // objects.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        advertiser = new BleKeyAdvertiser();
        preferences = new SecurePreferences(this.getApplicationContext(), "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true);
        alarm = new AlarmManagerBroadcastReceiver();
        // On API 26 and later a notification needs a channel; this creates the "smartkey" channel
        // that buildNotification names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("smartkey", "Smart key", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        advertiser.stopAdvertising();
        advertiser.stopGattServer();
        alarm.cancelAlarm(this);

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        Toast.makeText(this, "AcmeKey Service done", Toast.LENGTH_SHORT).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started guards the one-time setup for each service instance; a recreated instance starts
        // at false and repeats the setup.
        if (started == false) {
            started = true;
            Toast.makeText(this, "AcmeKey Service starting", Toast.LENGTH_SHORT).show();
            Log.d("KeyAdvertiser","Starting Key service");
            String smartKeyId = preferences.getString("smartkeyid");
            if (smartKeyId == null || smartKeyId.isEmpty()) {
                smartKeyId = "000000000000";
            }

            advertiser.setDeviceId(smartKeyId);
            advertiser.initialize(this);
            // Goes foreground right after initialize, with the advertiser's status as the
            // notification text.
            startForeground(1337, buildNotification(advertiser.getStatus()));

            if (isSmartKeyEnabled()) {
                Log.d("ACMESER", "starting adveritising");
                startAdvertising();
            }
            else {
                Log.d("ACMESER", "Notstarting adveritising");
            }
        }
        else if (isSmartKeyEnabled()) {
            // On later starts the broadcast is refreshed only when the smart key is enabled;
            // otherwise a start command changes nothing.
            Log.d("KeyAdvertiser","Key Service already started - updateBroadcast");
            updateBroadcast();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    class KeyServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Commands: 1 records the state, 2 starts advertising, 3 resets it, 4 stops
            // advertising and the service, 5 saves arg1 as the key string, and 6 refreshes the
            // broadcast. Commands 1 to 4 all store arg1 in state.
            switch(msg.what) {
                case 4: {
                    state = msg.arg1;
                    stopKeyAdvertising();
                    break;
                }
                case 2: {
                    state = msg.arg1;
                    startAdvertising();
                    break;
                }
                case 3: {
                    state = msg.arg1;
                    resetAdvertising();
                    break;
                }
                case 1: {
                    state = msg.arg1;
                    break;
                }
                case 5: {
                    // arg1 becomes at least four uppercase hex digits, e.g. 255 gives "00FF" and
                    // 0x1A2B gives "1A2B".
                    String keyString = String.format("%04X", msg.arg1);
                    saveKeyString(keyString);
                    break;
                }
                case 6: {
                    updateBroadcast();
                    break;
                }
                default:
                    // Any other what value goes to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }
}
