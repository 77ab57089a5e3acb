/*
 * Holds the current Device, the shared BleController and the DBHelper for the whole process.
 * getInstance builds the singleton once and links the controller back to it. On every call it also
 * reloads the default device when none is held or the held one is invalid. setDevice swaps the
 * device and refreshes the cached access key and registered flag with it. connect, isConnected and
 * sendPingSettings forward to the controller using the held device's address and stored settings.
 */
package lt.braverix.monimoto;

import android.content.Context;
import android.util.Log;

import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Device;

public class DeviceController {

    public BleController bleManager;
    public DBHelper dbHelper;
    public Device device;
    public Context context;
    private String accessKey;
    /**
     * Cached from the device by updateRegistered, and false whenever there is no valid device.
     */
    private Boolean registered = false;

    /**
     * Built by the first getInstance call and keeps the context passed then.
     */
    private static DeviceController instance;

    private DeviceController(Context context){
        this.context = context;

        // get all controllers //
        MyApplication application = (MyApplication) this.context.getApplicationContext();
        if (application != null) {
            this.bleManager = application.getBleController();
            this.dbHelper = application.getDbHelper();
        } else {
            this.bleManager = BleController.getInstance(context);
            this.dbHelper = DBHelper.getInstance(context);
        }
    }

    public static DeviceController getInstance(Context context) {
        initialize(context);
        return instance;
    }

    private static void initialize(Context context) {
        if (instance == null) {
            instance = new DeviceController(context);
            // The back-link to this controller is set only once, at creation.
            instance.bleManager.setDeviceController(instance);
        }

        // Runs on every getInstance call, so a missing or invalid device is replaced by the
        // application's default device before the caller gets the instance.
        if (instance.device == null || instance.device.isValid() == false) {
            MyApplication application = (MyApplication) context.getApplicationContext();
            if (application != null) {
                instance.setDevice(application.findDefaultDevice(null));
                instance.prepareDefaultDevice();
            }
        }
    }

    public boolean connect(BleParentActivity activity) {
        if (bleManager != null && device != null && device.isValid() == true){
            // Refreshes the cached access key from the device before the connection is attempted.
            updateAccessKey();

            if (device.isBondless()) {
                // For bondless devices, any existing bond for the address is removed before
                // connecting.
                BleController.unbondByAddress(device.safeAddress());
            }

            return this.bleManager.connect(device.safeAddress(), activity);
        }
        // Without a controller or a valid device, no connection is attempted.
        return false;
    }

    public void disconnect() {
        if (this.bleManager == null) return;
        this.bleManager.disconnect();
    }

    public String getAccessKey(){
        return this.accessKey;
    }

    public Boolean getRegistered(){
        return this.registered;
    }

    public boolean isBleConnectable() {
        if (device != null && device.isValid() && device.isBleConnectable())
            return true;
        return false;
    }

    public Boolean isConnected() {
        if (bleManager == null) return false;
        return bleManager.isReady();
    }

    public boolean hasDevice() {
        boolean result = false;
        if (device != null && device.isValid()) result = true;
        return result;
    }

    public boolean isHome2Compatible() {
        // Loads the default device first if none is held, so this can return true before any
        // device was chosen.
        prepareDefaultDevice();
        boolean home2flag = false;

        if (device != null && device.isValid()) {
            home2flag = device.isDeviceHome2Compatable();
        }
        return home2flag;
    }

    public void clearDevice() {
        setDevice(null);
    }

    public Device prepareDefaultDevice() {

            if (device != null && device.isValid()) {
                Log.i("DBHelperDefD", "device is ready "+device.realmGet$imei());
                return device;
            } else {
                Log.i("DBHelperDefD", "DeviceController prepareDefaultDeviceIfNeeded");
                setDevice(dbHelper.defaultDevice(null, null));
            }
            return device;
    }

    public Device prepareDeviceById(Integer dbId) {

            // Replaces the held device unconditionally, even a valid one.
            setDevice(dbHelper.defaultDevice(dbId, null));
            return device;
    }

    public Boolean sendPingSettings() {
        if (device == null || !device.isValid() || bleManager == null || !isConnected()) {
            return false;
        }

        byte gpsOnNormalPing = 0;
        // Values below 3 are sent as they are and anything else as 0: 2 is sent as 2, and 5 as 0.
        if (device.realmGet$gpsonnormalping() < 3) {
            gpsOnNormalPing = device.realmGet$gpsonnormalping().byteValue();
        }

        // The timeouts are narrowed to short and the movement level to byte before sending.
        bleManager.saveSettings(
                "0000",
                device.realmGet$normalpingtimout().shortValue(),
                device.realmGet$stillpingtimout().shortValue(),
                device.realmGet$movingpingtimout().shortValue(),
                (short)0,
                (short)0,
                (short)0,
                device.realmGet$movementlevel().byteValue(),
                gpsOnNormalPing);

        // true means the settings were handed to the controller, not that the device confirmed
        // them.
        return true;
    }

    public void setDevice(Device device) {
        // Refreshing both caches here keeps getAccessKey and getRegistered matched to the new
        // device; null resets them to null and false.
        this.device = device;
        updateAccessKey();
        updateRegistered();
    }

    public void updateAccessKey(){
        if (device != null && device.isValid()) {
            accessKey = device.realmGet$btAccessKey();
        } else {
            accessKey = null;
        }
    }

    public void updateRegistered(){
        if (device != null && device.isValid()) {
            registered = device.isRegistered();
        } else {
            registered = false;
        }
    }
}
