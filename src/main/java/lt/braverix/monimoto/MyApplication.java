/*
 * Runs once per process before any screen opens: it opens the plain preferences, then starts
 * Firebase, networking, support and campaign tracking. Bluetooth and database access go through
 * the shared instances of BleController and DBHelper. Plain choices live in "MyPreferences", while
 * the phone-key values go through a SecurePreferences store that is opened anew for each write.
 * setConnected starts or stops the key advertiser service through the given activity.
 */
package lt.braverix.monimoto;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.google.firebase.FirebaseApp;

import lt.braverix.monimoto.bluetoothgattperipheral.KeyAdvertiserService;
import lt.braverix.monimoto.bluetoothgattperipheral.SecurePreferences;
import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.rdb.DeviceLog;
import lt.braverix.monimoto.referals.CampaignManager;
import lt.braverix.monimoto.support.ZendeskManager;

/**
 * The application: it sets up the libraries, owns the Bluetooth controller and the store, and
 * keeps the app-wide choices (default device, support user, last campaign, the phone key).
 */
public class MyApplication extends Application {

    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        FirebaseApp.initializeApp(this);
        AndroidNetworking.initialize(this);
        ZendeskManager.resetAndInit(this);
        CampaignManager.getInstance(this);
    }

    public BleController getBleController() {
        return BleController.getInstance(this);
    }

    public DBHelper getDbHelper() {
        return DBHelper.getInstance(this);
    }

    /**
     * The device with the given IMEI, else the stored default device, else any device of the user.
     */
    public Device findDefaultDevice(String imei) {
        // contains is checked first, so an absent id is passed as null rather than 0, which lets
        // defaultDevice tell "none stored" apart from an id of 0.
        Integer id = preferences.contains("defaultdeviceid") ? preferences.getInt("defaultdeviceid", 0) : null;
        return getDbHelper().defaultDevice(id, imei);
    }

    public void setDefaultDeviceId(Integer id) {
        preferences.edit().putInt("defaultdeviceid", id).apply();
    }

    public void clearDefaultDevice() {
        preferences.edit().remove("defaultdeviceid").apply();
    }

    public String getHelpUserId() {
        return preferences.getString("helpuserid", "");
    }

    public void setHelpUserId(String helpUserId) {
        preferences.edit().putString("helpuserid", helpUserId).apply();
    }

    public String getLastCampaignId() {
        return preferences.getString("lastcampaignid", null);
    }

    public void setLastCampaignId(String campaignId) {
        preferences.edit().putString("lastcampaignid", campaignId).apply();
    }

    /**
     * Opens the event's place in a map application.
     */
    public void openDeviceMap(DeviceLog log) {
        // A geo URI takes latitude first, so locY is passed as latitude and locX as longitude; for
        // example, locY 54.6 and locX 25.3 give "geo:54.6,25.3?q=54.6,25.3".
        String place = log.realmGet$locY() + "," + log.realmGet$locX();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place + "?q=" + place));
        // The context here is the Application, not an Activity, so starting an activity from it
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private SecurePreferences keyPreferences() {
        // The last argument turns on name hashing, so entries in "my-preferences" are stored under
        // hashed names, not their plain names.
        return new SecurePreferences(this, "my-preferences", "YOUR_SECURE_PREFERENCES_KEY", true);
    }

    public void setSmartKeyId(String smartKeyId) {
        keyPreferences().put("smartkeyid", smartKeyId);
    }

    public void setUserString(String userString, String smartKeyId) {
        keyPreferences().put("istring", userString);
    }

    public void storeAesKey(String aesKey, String smartKeyId) {
        keyPreferences().put("aes", aesKey);
    }

    /**
     * Turns the phone key on: the advertising service reads this flag when it starts.
     */
    public void saveCredentials(String smartKeyId) {
        // commit writes synchronously, unlike the apply calls above, so the flag is on disk when
        // this returns.
        preferences.edit().putInt("smartkey", 1).commit();
    }

    public void setConnected(boolean connected, Activity activity) {
        Intent service = new Intent(activity, KeyAdvertiserService.class);
        if (connected) {
            // Start and stop target the same service class, so stopService ends the instance that
            // startService began.
            activity.startService(service);
        } else {
            activity.stopService(service);
        }
    }
}
