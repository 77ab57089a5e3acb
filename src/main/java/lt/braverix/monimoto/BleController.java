/*
 * Runs the Bluetooth Low Energy link to the device: it scans for advertising units, connects over
 * GATT, bonds when needed, turns on notifications for the receive characteristic and writes
 * command bytes to the transmit characteristic. One lazily created instance holds the shared
 * state: the current gatt and remoteDevice, the parallel scan lists, the ready and keepAlive
 * flags, and the activity that gets results on its UI thread. A connection goes through these
 * steps in order: connect or connectByIndex opens GATT with gattCallback, the connected callback
 * may bond and then discovers services, registerNotifications writes the notification descriptor,
 * and a successful descriptor write calls onDevicePrepared, which starts key negotiation. Incoming
 * notifications pass through onCommandResponse to either the negotiator or the activity. Step
 * timeouts are delayed Level events on TinyBus; each finished step cancels them, and onDelayEvent
 * forwards those that fire to the dispatcher.
 */
package lt.braverix.monimoto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.monimoto.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import de.halfbit.tinybus.Subscribe;
import de.halfbit.tinybus.TinyBus;
import lt.braverix.monimoto.connect.GattConnector;
import lt.braverix.monimoto.crypto.KeyNegotiator;
import lt.braverix.monimoto.common.ExtendedLevel;
import lt.braverix.monimoto.common.Level;
import lt.braverix.monimoto.common.MainThreadPoster;
import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Device;

public class BleController {
    /**
     * Delay for the connection timeout in postBusEvent, and for the command timeout in
     * postTimeoutEvent while keepAlive is true. Both fields are public and static, so a change
     * applies to every later post.
     */
    public static int commandTimeoutMs=10000;
    /**
     * Command timeout used by postTimeoutEvent when keepAlive is false: 5000 ms instead of 10000.
     */
    public static int shortTimeoutMs=5000;

    /**
     * Commands are written to the characteristic with this UUID (writeCharacteristic), and
     * notifications are turned on for notifyCharacteristicUuid, both inside the service
     * serviceUuid.
     */
    public static final UUID characteristicUuid =UUID.fromString(BleUuids.txCharacteristicUuid);
    public static final UUID notifyCharacteristicUuid = UUID.fromString(BleUuids.rxCharacteristicUuid);
    public static final UUID serviceUuid = UUID.fromString(BleUuids.serviceUuid);
    /**
     * Set only by checkBluetoothReady or checkBluetooth; until one of them runs it is null, and
     * bond, connect, the key commands and startScan then return false.
     */
    BluetoothAdapter bluetoothAdapter;
    BluetoothManager bluetoothManager;
    /**
     * The single open GATT client. connect and connectByIndex close the old one before they create
     * a new one, and disconnect closes it and sets it to null.
     */
    BluetoothGatt gatt;
    BluetoothGattService service;
    /**
     * Device that connection and bonding act on. It is taken from an address in connect or from
     * the scan list in bondByIndex and connectByIndex, and is cleared by forceDisconnect and when
     * the adapter starts turning off.
     */
    BluetoothDevice remoteDevice;
    private TinyBus bus;
    /**
     * Activity given to startScan; the scan callback uses it for database lookups and to run list
     * updates on its UI thread.
     */
    BaseActivity host;
    private MainThreadPoster dispatcher;
    /**
     * Set only by connect. Every UI callback goes through it and is skipped while it is null, but
     * the request methods call activity.getString directly and need it set.
     */
    public BleParentActivity activity;
    /**
     * Parallel to bondlessFlags: addScannedDevice appends to both, so index i in each refers to
     * the same scanned device. startScan creates both lists again, so indexes from an earlier scan
     * no longer apply.
     */
    ArrayList<BluetoothDevice> scannedDevices;

    ArrayList<Boolean> bondlessFlags;


    BluetoothDeviceListAdapter deviceAdapter;
    private Handler mHandler;
    private BluetoothLeScanner scanner;
    private ScanSettings scanSettings;

    private List<ScanFilter> scanFilters;
    /**
     * -1 after connect by address and the scan-list index after connectByIndex. It is passed to
     * bondIfNeeded, where a negative value means "use remoteDevice", and it indexes bondlessFlags
     * in the connected callback.
     */
    protected int currentIndex;
    private KeyNegotiator negotiator;
    /**
     * Boxed flag set to true by the constructor; isDisabled unboxes it, so setEnabled(null) makes
     * the next isDisabled call throw.
     */
    private Boolean enabled;
    /**
     * With the value 0 registerNotifications does not wait; any positive value blocks the caller
     * for that many milliseconds before the descriptor is set up.
     */
    private long notificationDelayMs = 0;
    /**
     * Becomes true in onDevicePrepared and enableNotifications, and false on disconnection, on
     * error states, on the adapter turning off and on certain notifications. abortDiagnostics only
     * sends while it is true.
     */
    private Boolean ready=false;
    private static BleController instance;
    private final static String TAG = "a";
    /**
     * Updated by every getInstance call, but the constructor reads it only once, when the instance
     * is first built. If it is null then, bus and dispatcher stay null for the life of the
     * instance.
     */
    public static Context appContext;


    /**
     * bond() waits on bondLock until bondReceiver sets bondComplete and calls notifyAll. bond()
     * clears the flag before each new createBond.
     */
    private final Object bondLock=new Object();
    private boolean bondComplete;



    /**
     * Lowercase digits indexed by nibble value 0 to 15, used by toHex.
     */
    private static final char[] hexChars={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f' };

    /**
     * Stays null until services are discovered or notifications are registered; while it is null,
     * sendCommand, sendCommandWithStatus and sendRaw refuse to send.
     */
    private BluetoothGattCharacteristic writeCharacteristic=null;

    /**
     * Set by startScan. It selects which name prefixes the scan accepts and whether the key table
     * or the device table is checked for already-saved entries.
     */
    private boolean keyMode=false;
    /**
     * Set by connectByIndex and setKeepAlive, and cleared by connect, disconnect and any
     * disconnection or error state. While true, postBusEvent posts no connection timeout,
     * postTimeoutEvent waits 10000 ms instead of 5000 ms, and bonding may be required on connect.
     */
    private Boolean keepAlive=false;


    /**
     * ScanCallback that returns the scan result and error information
     */
    private ScanCallback scanCallback = new ScanCallback() {

        //Called as soon as we detect a BLE device
        @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            Log.i("callbackType", String.valueOf(callbackType));
            Log.i("result", result.toString());

            //Device class has packaged everything we care about in the result obj
            BluetoothDevice btDevice = result.getDevice();


            @SuppressLint("MissingPermission") String deviceName = btDevice.getName();


            // Sometimes we get results with null names, so we ignore those
            if(deviceName==null){
                return;
            }

            // After both groups of checks, device mode accepts only names starting "mm." and key
            // mode only names starting "mk.", "monimoto.mk" or "monimoto.pk". A device already in
            // scannedDevices is skipped, so each address is listed once per scan.
            if (!scannedDevices.contains(btDevice) && deviceName != null && (deviceName.startsWith("mm.") || deviceName.startsWith("mk.") || deviceName.startsWith("monimoto.mk") || deviceName.startsWith("monimoto.pk")) && ((!keyMode && deviceName.startsWith("mm")) || (keyMode && (deviceName.startsWith("mk.") || deviceName.startsWith("monimoto.mk") || deviceName.startsWith("monimoto.pk") || deviceName.startsWith("monimoto.sk"))))) {
                // Only addresses that are not yet saved in the local database are offered: the key
                // table is checked in key mode and the device table otherwise.
                if (keyMode ? !DBHelper.getInstance(host).keyExists(btDevice.getAddress()) : !DBHelper.getInstance(host).deviceExists(btDevice.getAddress())) {
                    // The scan lists are appended on the scan callback thread right away; the
                    // adapter row is added later on the UI thread. bondByIndex, connectByIndex and
                    // getDeviceAt then look devices up by position in scannedDevices.
                    addScannedDevice(btDevice, result);

                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deviceAdapter.addDevice(btDevice);
                            deviceAdapter.notifyDataSetChanged();
                            // Called after the row is shown, on the host's UI thread, once for
                            // each newly listed device.
                            host.onIdle();
                        }
                    });
                }
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            // The failure is only logged: there is no retry, and the 10 s stop timer from
            // startScan still fires.
            Log.i( "Scan Failed","Error Code: "+errorCode);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("BatchScanResults",sr.toString());
                // Batched results go through the same filter as single results.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sr);
            }
        }
    };

    /**
     * Both lists grow together, so bondlessFlags.get(i) always describes scannedDevices.get(i).
     * The flag comes from the advertisement seen at that moment.
     */
    private void addScannedDevice(BluetoothDevice btDevice, ScanResult result) {
        scannedDevices.add(btDevice);
        bondlessFlags.add(parseBondless(result));
    }


    /**
     * Unregisters itself and ends the wait in bond() once bonding ends, in BOND_BONDED or
     * BOND_NONE.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A disabled controller ignores the broadcast and stays registered, so bond() keeps
            // waiting until a later broadcast arrives while enabled.
            if (isDisabled()) return;
            String action = intent.getAction();
            Log.i("CONNN", "08 - BONDING BROADCASTER");
            Log.i(TAG, "Bonding Broadcaster");
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

                // If the extra is missing, ERROR is returned, which matches no branch below, so
                // nothing happens.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDING) {
                    Log.i("CONNN", "08 Bonding...");
                    Log.i(TAG, "Bonding...");
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    Log.i("CONNN", "21 (08) - Bonded");
                    Log.i(TAG, "Bonded...");
                    notifyCommandFinished("Bonded!");
                } else if (state == BluetoothDevice.BOND_NONE) {
                    Log.i(TAG, "None...");
                    notifyCommandFinished("Could Not Bond...");
                }
                // Only the final states BOND_BONDED and BOND_NONE release the waiter; BOND_BONDING
                // only logs.
                if (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE) {
                    // The flag is set before notifyAll, so a woken waiter sees it in its while
                    // loop. A thread that has not started waiting yet also sees it and does not
                    // block.
                    bondComplete=true;
                    synchronized (bondLock) {
                        bondLock.notifyAll();
                    }

                    // The receiver removes itself after each finished attempt, so bond and
                    // bondByIndex register it again before every createBond.
                    activity.unregisterReceiver(bondReceiver);
                }
            }
        }
    };



    /**
     * Reached only through init. new Handler() binds mHandler to the calling thread's Looper, so
     * the first getInstance or init call must come from a thread that has one.
     */
    private BleController() {
        enable();
        mHandler = new Handler();
        // Without a context the timeout bus and the dispatcher are never created; clearBusEvent,
        // postBusEvent and postTimeoutEvent then only log.
        if (appContext!=null) {
            dispatcher = new MainThreadPoster(appContext);

            bus = TinyBus.from(appContext);
            // Registration makes onDelayEvent receive the delayed Level events that this class
            // posts.
            TinyBus.from(appContext).register(this);
        }

    }

    /**
     * Calls the hidden removeBond method through reflection. It returns true whenever the call
     * itself did not throw, whatever removeBond returned. A missing method or any other exception
     * is logged and gives false.
     */
    public static boolean unbondDevice(BluetoothDevice btDevice) {

        Log.i("CONNN", "BleController trying to unbond device");
        try {
            btDevice.getClass().getMethod("removeBond", (Class[])null).invoke(btDevice, (Object[])null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * Compares the address by exact string equality with each bonded device of the default
     * adapter. A null address or no match returns false.
     */
    public static boolean unbondByAddress(String address){
        BluetoothAdapter localAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = localAdapter.getBondedDevices();
        if (address==null) {
            return false;
        }

        for (BluetoothDevice btDevice:pairedDevices) {

            if (btDevice.getAddress().equals(address)){
                return unbondDevice(btDevice);
            }
        }

        return false;
    }

    /**
     * Each byte becomes two lowercase hex characters, high nibble first. For example, byte -95
     * gives num 161: 161>>>4 is 10, so 'a', and 161&0xf is 1, so '1', which makes "a1". Masking
     * with 0xff removes the sign so that both indexes stay in 0 to 15. An empty array gives "".
     */
    public static final String toHex(byte[] bytes) {

        char[] chars=new char[bytes.length*2];
        for (int i=0;i<bytes.length;i++) {
            int num=bytes[i]&0xff;

            chars[i*2]=hexChars[num>>>4];

            chars[i*2+1]=hexChars[num&0xf];
        }
        return new String(chars);
    }



    /**
     * The context is stored on every call, but only the first call builds the instance, so a later
     * context does not replace the bus or the dispatcher.
     */
    public static BleController getInstance(Context context) {

        appContext=context;

        init();
        return instance;
    }

    /**
     * Not synchronized. The negotiator is created after the constructor so that it can be given
     * the finished instance.
     */
    public static void init() {
        if (instance == null) {
            instance = new BleController();
            instance.negotiator = new KeyNegotiator(instance);
        }
    }

    private Boolean parseBondless(ScanResult result) {

        ScanRecord sr=result.getScanRecord();
        if (sr==null) return Boolean.valueOf(false);

        SparseArray<byte []> msd=sr.getManufacturerSpecificData();

        Log.d("SCANNN-R", "Scan record raw bytes:"+MonimotoMessages.toHex(sr.getBytes()));
        if (msd==null || msd.size()==0) return Boolean.valueOf(false);

        byte[] fwRaw=msd.valueAt(0);

        if (fwRaw==null) {
            Log.d("SCANNN-R", "No manufacturer specific data found in broadcast");
            return Boolean.valueOf(false);
        }

        if (fwRaw.length<3) {
            Log.d("SCANNN-R", "Found manufacturer specific data:"+MonimotoMessages.toHex(fwRaw));
            return Boolean.valueOf(false);
        }

        // Masking with 0xff keeps bytes from 128 to 255 positive, so 0xC8 gives "200"; the fourth
        // part is always "0".
        String fwVersion=new Integer(fwRaw[0]&0xff).toString()+"."+new Integer(fwRaw[1]&0xff) +"."+new Integer(fwRaw[2]&0xff)+".0";



        Log.d("SCANNN-R","Found device fwVersion: "+fwVersion);

       return Device.isBondless(fwVersion);

    }


    public boolean requestIccidByte(byte part) {

        return sendCommand(MonimotoMessages.buildGetQueuedText(part), activity.getString(R.string.get_iccid));
    }

    /**
     * Stores the manager and adapter as a side effect. It returns false only when an adapter
     * exists and is off; a device with no Bluetooth adapter gets true. Unlike checkBluetooth, it
     * does not ask the user to turn Bluetooth on.
     */
    public Boolean checkBluetoothReady(Activity activity) {

        bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter != null) {

            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }
        }

        return true;
    }

    public boolean requestDfuMode() {
        return sendCommand(MonimotoMessages.buildStartDfu(), activity.getString(R.string.starting_dfu_mode));
    }


    public boolean startDfuMode() {
        return sendCommand(MonimotoMessages.buildHandshake(), "Starting...");
    }

    /**
     * Cancels any pending delayed Level event, so the timeout of a finished step does not fire
     * later.
     */
    public void clearBusEvent() {
        if (bus!=null) {
            bus.cancelDelayed(Level.class);
        } else {
            Log.i(TAG,"TinyBuss null");

        }
    }

    /**
     * Restarts the connection timeout: any pending Level is cancelled and connectionTimeout is
     * posted after commandTimeoutMs. While keepAlive is true nothing is cancelled or posted, and
     * any pending event stays. feedback is only logged.
     */
    public void postBusEvent(String feedback) {
        if (bus!=null && !keepAlive) {
            Log.i("mBus","BLEPostD "+feedback);

            bus.cancelDelayed(Level.class);
            bus.postDelayed(Level.connectionTimeout() , commandTimeoutMs);

        } else {
            Log.i(TAG,"TinyBuss");

        }
    }

    /**
     * Replaces any pending Level with commandTimeout. sendCommand and sendCommandWithStatus call
     * it before their readiness check, so a command that is refused still arms this timeout.
     */
    public void postTimeoutEvent() {
        if (bus!=null) {

            bus.cancelDelayed(Level.class);
            bus.postDelayed(Level.commandTimeout() , keepAlive? commandTimeoutMs : shortTimeoutMs);
        } else {
            Log.i(TAG,"TinyBuss null");

        }
    }



    /**
     * Blocks the calling thread on bondLock until bondReceiver sees BOND_BONDED or BOND_NONE. That
     * receiver runs on the main thread, so this must not be called from there or the wait can never
     * be released. A null address bonds remoteDevice instead. If the device is already bonded or
     * still bonding, notifications are registered directly and true is returned.
     */
    public boolean bond(String address) {

        Log.i("CONNN",  "bond BBOND");
        // A disabled controller returns without bonding or registering notifications.
        if (isDisabled()) return false;

        if (bluetoothAdapter == null) {
            Log.w(TAG, "BOND: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }



        BluetoothDevice device=null;

        // Without an address the device picked earlier by connect or bondByIndex is used, which
        // lets bondIfNeeded(-1, ...) reach here with null.
        if (address!=null) {
            device = bluetoothAdapter.getRemoteDevice(address);
        } else {
            Log.i(TAG,"Bonding to existing ble device");
            device= remoteDevice;
        }

        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Cleared before the receiver is registered, so a true value left from an earlier bond
        // cannot skip the wait below.
        bondComplete=false;
        // Only an unbonded device starts bonding; BOND_BONDING and BOND_BONDED go to the else
        // branch.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            showMessage("Bonding...");

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            // The receiver is registered before createBond so that the first bond-state broadcast
            // cannot be missed.
            activity.registerReceiver(bondReceiver, filter);

            boolean result=device.createBond();

            Log.i(TAG, "BOND init "+String.valueOf(result));

            try {
                synchronized (bondLock) {
                    // BOND_BONDED and BOND_NONE both set bondComplete. An interrupt ends the wait
                    // early and returns the createBond() result.
                    while (!bondComplete) {
                        bondLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                Log.i(TAG,"Bonding Sleeping interrupted");
            }
            // This is the createBond result, not the outcome: a bond that ends in BOND_NONE still
            // returns true if it started.
            return result;


        } else {

            // This branch needs a connected gatt whose services are known, because
            // registerNotifications reads the service from it.
            registerNotifications();
            return true;
        }



    }

    /**
     * Must run on the same activity that registerAdapterReceiver used; the platform throws
     * IllegalArgumentException when the receiver was not registered there.
     */
    public void unregisterAdapterReceiver() {
        if (activity == null) return;

        activity.unregisterReceiver(adapterStateReceiver);
    }

    /**
     * The index must be below scannedDevices.size(). Negative values are not checked here;
     * bondIfNeeded only passes indexes of 0 or more.
     */
    public boolean bondByIndex(int index) {
        Log.i("CONNN",  "05 bondByIndex BBOND");
        if (isDisabled()) return false;

        Log.i( TAG, "BOND: bondByIndex ");
        if (bluetoothAdapter == null || index >= scannedDevices.size()) {
            Log.w(TAG, "BOND: BluetoothAdapter not initialized or bad device index .");
            return false;
        }

        // remoteDevice is set here, so later bond(null), getDeviceName(-1) and getAddressAt(-1)
        // act on this device.
        remoteDevice=scannedDevices.get(index);

        if (remoteDevice == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // Unlike bond(), this does not wait. The createBond result comes back at once, and
        // bondReceiver reports the outcome later through notifyCommandFinished.
        if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            showMessage(activity.getString(R.string.bonding_));

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            activity.registerReceiver(bondReceiver, filter);

            boolean result=remoteDevice.createBond();

            Log.i("CONNN",  "06 create bond"+result);
            Log.i(TAG, "BOND init "+String.valueOf(result));
            return result;


        } else {

            // While still bonding, notifications are left for later. Only an already bonded device
            // whose services are known registers them here; otherwise onServicesDiscovered does.
            if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                Log.i(TAG, "BOND: BondeState:BONDING!");
                Log.i("CONNN",  "06 still bonding");
            }else {
                Log.i("CONNN",  "06 bondByIndex alreadybonded BondeState:"+remoteDevice.getBondState());
                Log.i(TAG, "BOND: alreadybonded BondeState:"+remoteDevice.getBondState());
                // Needs gatt to be set; notifications are registered only if the service is
                // already discovered.
                if (gatt.getService(serviceUuid) != null) registerNotifications();
            }

            return true;

        }



    }




    /**
     * The platform queues one GATT operation at a time, so writeCharacteristic returns false while
     * another one is pending. That failure is reported to the activity. The result of a write that
     * was queued only reaches onCharacteristicWrite, which logs it.
     */
    public void sendCharacteristic(  BluetoothGattCharacteristic  characteristic) {

        if (isDisabled()) return;

        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        boolean result=gatt.writeCharacteristic(characteristic);

        Log.i("CONNN",  "18 - writecharacteristic status"+result);
        Log.i(TAG, " writecharateristic status "+String.valueOf(result));

        if (!result) {
            notifyCommandFinished("Send Command Failed.");
        }

    }



    /**
     * When bonding is not required it returns true without touching state or timeouts. An index of
     * 0 or more bonds the scanned device at that index; a negative index works on remoteDevice.
     */
    public boolean bondIfNeeded(int index,boolean bondingRequired) {

        if (!bondingRequired) {

            //device does not require bonding

            return true;

        }

        Log.i("CONNN", "04 - bondIfNeeded BBOND");
        if (isDisabled()) return false;

        // Arms the connection timeout, unless keepAlive is true. The connected callback asks for
        // bonding only when keepAlive is true, so in that path nothing is armed.
        postBusEvent("Bonding...");
        if (index>=0) {

            return bondByIndex(index);

        } else {

            Log.i(TAG, "checking mDevice bonding");
            if (remoteDevice == null) {
                Log.w(TAG, "bondIfNeeded Device not found.  Nothing to Check Bond On.");
                return false;
            }

            if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.i(TAG, "bondIfNeeded Device bonded");
                // The device is already bonded: the timeout just posted is cancelled and the
                // caller can continue at once.
                clearBusEvent();
                return true;
            } else {
                Log.i(TAG, "Other bond state");
                // bond(null) blocks this thread until a BOND_NONE device finishes bonding. Its
                // result is ignored and false is returned because the device was not bonded on
                // entry.
                bond(null);
                return false;
            }
        }



    }

    public boolean requestSemaphoreInfo() {

        return sendCommandWithStatus(MonimotoMessages.buildGetStatusSemaphore((byte)0),activity.getString(R.string.retrieving_semaphore_info_));
    }



    /**
     * Order matters: keepAlive is cleared, disconnectGatt sends the disconnect message, waits 300
     * ms and disconnects, then the cache is refreshed on older systems, and only then is the
     * client closed.
     */
    public void disconnect() {
        if (isDisabled()) return;
        Log.i(TAG,"Disconnect");

        keepAlive=false;


        if (gatt == null) {
            return;
        }

        disconnectGatt();
        ready=false;
        // Checked again because gatt can be cleared during the 300 ms wait, for example by the
        // STATE_DISCONNECTED callback, which also calls disconnect.
        if (gatt==null) {
            return;
        }


        // Refreshes the service cache only on API 27 (O_MR1) and lower, before the client is
        // closed.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.O_MR1) {
            Log.i("BLEController","RefreshDeviceCache on OREO or earlier");
            refreshCache(gatt,true);
        }

        // After close, this client sends no more callbacks; the next connect must build a new
        // gatt.
        gatt.close();
        gatt = null;

    }



    /**
     * The pending timeout is always cancelled, even when activity is null and the message goes
     * nowhere.
     */
    protected void notifyCommandFinished(final String message) {
        Log.i("BBLE", "commandFinished "+message);

        clearBusEvent();

        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.handleCommandFinished(message);
                }
            });
        }

    }

    /**
     * While the negotiator reports a valid step, every response goes to it instead of the
     * activity, and the timeout is not cleared. When handleResponse returns false, negotiation is
     * over and onPreparationFinished(true) is posted. Notifications arrive with an empty
     * messageId.
     */
    protected void onCommandResponse(final String messageId, final byte[] data, final Map values) {
        Log.i("BBLE", "commandFinished BLECMD"+messageId);
        if (negotiator.isStepValid()) {
            Log.i("BBLE", "commandFinished BLECMD NEGOTIATING"+messageId);

            if (!negotiator.handleResponse(data,values)) {
                Log.i("BBLE", "commandFinished BLECMD NEGOTIATING DONE"+messageId);

                if (activity!=null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.onPreparationFinished(true);

                        }
                    });
                }
            }

            return;
        } else {

            Log.i("BBLE", "commandFinished BLECMD not negotiationg "+messageId);

            clearBusEvent();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onCommandResponse(messageId, data, values);
                    }
                });
            }
        }
    }

    /**
     * status is passed to the activity unchanged; every shown caller passes force as true.
     */
    protected void notifyConnectionStateChanged(final int status, final boolean force) {

        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onConnectionStateChanged(status, force);
                }
            });
        }
    }


    /**
     * Progress text goes to updateProgress on the UI thread; nothing happens while activity is
     * null.
     */
    protected void showMessage(final String message){
        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateProgress(message);
                }
            });
        }
    }

    /**
     * keepAlive is reset to false first, even when the call returns false. A null or empty address
     * returns before activity is stored.
     */
    public boolean connect(String address, BleParentActivity activity) {
        setKeepAlive(false);
        if (address==null || address.length()==0)
            return false;

        // Stored before the disabled check, so a disabled controller still keeps the activity for
        // later callbacks.
        this.activity=activity;

        if (isDisabled()) return false;

        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BOND: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        showMessage(this.activity.getString(R.string.connecting_));


        // -1 marks a connection by address: bondIfNeeded then uses remoteDevice, and bondlessFlags
        // is not read because keepAlive is false.
        currentIndex=-1;

        // Arms the connection timeout (commandTimeoutMs). The connected callback or a later step
        // cancels it.
        postBusEvent(this.activity.getString(R.string.connecting_));

        // Previously connected device.  Try to reconnect.
        if (remoteDevice != null && gatt!=null && bluetoothManager!=null && address.equals(remoteDevice.getAddress())) {


            Log.i(TAG,"Same Address");

            // The device is already connected, so connection, service discovery and notification
            // setup are skipped. onDevicePrepared(true) starts key negotiation again on the
            // existing link.
            if (bluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {

                Log.i(TAG,"Same Address Already Connected!");
                notifyCommandFinished("Connected");
                onDevicePrepared(true);



                return true;

            } else {

                Log.i(TAG,"Same Address Reconnecting!");


                // Reuses the existing client and gattCallback instead of building a new one; the
                // result arrives in onConnectionStateChange.
                gatt.connect();

                return true;
            }
        }


        // getRemoteDevice throws IllegalArgumentException for a badly formed address such as one
        // in lowercase. For a well-formed but unknown address it still returns a device object.
        remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        if (remoteDevice == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            Log.i(TAG, "Device bonded");
        }

        // The old client is closed first so that only one GATT client stays open.
        if (gatt != null) gatt.close();
        gatt = new GattConnector(this.activity).connect(remoteDevice , false , gattCallback );

        return true;
    }

    /**
     * ready becomes true even when success is false. On success the activity hears nothing until
     * negotiation ends in onCommandResponse; on failure onPreparationFinished(false) is posted
     * directly.
     */
    protected void onDevicePrepared(final boolean success) {
        Log.i("CONNN",  "17 - device preparation finished");
        ready=true;

        Log.i("BBLE", "devicePreparationFinished "+success);

        if (success) {
            Log.i("BBLE", "devicePreparationFinished -> negotiator.start");
            negotiator.startNegotiation();

        } else {
            Log.i("BBLE", "devicePreparationFinished -> no success...");

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onPreparationFinished(success);
                    }
                });
            }
        }
    }



    /**
     * Sends the disconnect message through sendRaw, which posts no timeout and silently does
     * nothing when writeCharacteristic is null. It then blocks the caller for 300 ms so the write
     * can go out before the link drops.
     */
    public void disconnectGatt() {

        if (isDisabled()) return;

        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        sendRaw(MonimotoMessages.buildDisconnect(),"disconnecting");

        try {
            synchronized (this) {
                Log.i(TAG, "Waiting 300 ms for disconnect comand to be sent...");
                // Nothing in this class notifies this monitor, so the whole 300 ms passes unless
                // the thread is interrupted.
                wait(300);
            }
        } catch (InterruptedException e) {

        }

        if (gatt!=null)
            gatt.disconnect();

    }






    public void enable() {
        setEnabled(true);
    }

    /**
     * After setEnabled(false), the GATT callbacks, the bond receiver and most connection methods
     * return at once.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled=enabled;
    }

    public boolean requestApnSettings(String pin,byte part) {

        return sendCommand(MonimotoMessages.buildApnRequest(pin, part), activity.getString(R.string.get_apn_settings_));
    }

    /**
     * Handles various events fired by the Bluetooth stack.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (isDisabled()) return;

            Log.i("CONNN", "01 - onConnectionStateChange " + status+" "+ newState);
            Log.i(TAG, "onConnectionStateChange " + status+" "+ newState);


            // Runs on the GATT callback thread. The bonding wait and the 1600 ms pause below block
            // that thread until they end.
            if (newState == BluetoothProfile.STATE_CONNECTED) {


                // The connection timeout armed by connect is cancelled as soon as the link is up.
                clearBusEvent();
                notifyCommandFinished("Connected Succesfully!");

                Log.i("CONNN",  "02 - onConnectionStateChange STATE_CONNECTED = shout discover services");

                Log.i(TAG,  "onConnectionStateChange " + status+" "+ newState +" STATE_CONNECTED = shout discover services");



                // Bonding is required only on API 25 (N_MR1) or lower, with keepAlive true and a
                // scanned device not flagged as bondless. For example: API 24, keepAlive true and
                // flag false lead to bondIfNeeded(currentIndex, true), then bondByIndex. With
                // keepAlive false the && stops early and bondlessFlags is not indexed, which keeps
                // currentIndex -1 from connect off the list.
                bondIfNeeded(currentIndex,Build.VERSION.SDK_INT<=Build.VERSION_CODES.N_MR1 && getKeepAlive() && !bondlessFlags.get(currentIndex));


                Log.i(TAG, "Waiting after connected and bonded if needed");


                Log.i("CONNN",  "07 - Waiting after connected and bonded if needed");

                try {
                    synchronized (this) {
                        Log.i("CONNN",  "07 - Waiting 1600 ms for a possible Service Changed indication...");

                        Log.i(TAG, "Waiting 1600 ms for a possible Service Changed indication...");
                        // The wait is timed on the callback object and nothing in this class
                        // signals it, so discovery always starts at least 1600 ms after the
                        // connection.
                        wait(1600);
                    }
                } catch (InterruptedException e) {

                }
                Log.i("CONNN",  "09 - Resuming after updated");
                Log.i(TAG, "Resuming after conected");
                notifyCommandFinished("Bond Procedures Finished!");



                showMessage(activity.getString(R.string.discovering_services_));
                // This timeout is cancelled right away when status is GATT_SUCCESS, by the check
                // at the end of this method. Otherwise it covers service discovery.
                postBusEvent(activity.getString(R.string.discovering_services_));




                // Uses the controller's current gatt field, not the callback argument. If
                // discovery does not start, the failure is only logged.
                if (BleController.this.gatt.discoverServices()) {
                    Log.i("CONNN",  "09 - discover services started");
                    Log.i(TAG, "discoverServices Started");

                } else {
                    Log.i("CONNN",  "09 - discover services Failed");
                    Log.i(TAG, "discoverServices Start Failed");
                }


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // Both flags are cleared before anything else, so keepAlive is always false below.
                ready=false;
                keepAlive=false;
                Log.i(TAG, "newState == BluetoothProfile.STATE_DISCONNECTED");

                // For this status a failure snackbar is shown and the service cache is refreshed
                // through reflection.
                if (status == 133) {
                    activity.showSnackbarShort(activity.getString(R.string.bluetooth_connection_failed));
                    Log.i("COMMM", "INFAMOUS 133");
                    refreshCache(BleController.this.gatt, true);
                }


                notifyCommandFinished("Disconnected.");
                clearBusEvent();
                // Tells the activity that the connection ended, with force set to true.
                notifyConnectionStateChanged(1002, true);


                // Both branches call disconnect, which closes gatt and sets it to null, so the
                // next connect builds a new client.
                if (!keepAlive && status==133) {
                    disconnect();
                    Log.i(TAG, "Rol request - don't skipp disconnect from device");
                }else {
                    disconnect();
                    Log.i(TAG, "Disconnected from device");
                }

            } else {

                // For a connecting or disconnecting state with an error status, the timeout
                // handler gets a connection timeout at once, as if the bus had fired, and the
                // callback's own gatt is disconnected.
                if (status!= BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "status != BluetoothGatt.GATT_SUCCESS"+status);
                    ready=false;
                    keepAlive=false;
                    onDelayEvent(new ExtendedLevel(Level.CONNECTION_TIMEOUT));

                    gatt.disconnect();
                }

            }


            // A success status in any state cancels the pending timeout, including the
            // service-discovery timeout just armed in the connected branch.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.i("CONNN",  "10 - onConnectionStateChange GATT_SUCCESS");
                Log.i(TAG, "onConnectionStateChange GATT_SUCCESS");

                clearBusEvent();

            }

        }

        /**
         * Called when services have been discovered on the remote device.
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (isDisabled()) return;
            Log.i("CONNN",  "11 - Discover services entered "+status);
            Log.i(TAG, "Discover Services Entered");
            // Cancels the timeout, whatever the outcome of discovery.
            clearBusEvent();

            for (BluetoothGattService service : BleController.this.gatt.getServices()) {
                Log.i("SERVICE ", service.getUuid().toString());
            }

            // A failed status or a missing service ends preparation with onDevicePrepared(false);
            // notifications are not registered.
            service = BleController.this.gatt.getService(serviceUuid);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                onDevicePrepared(false);
                return;
            }
            // Can be null when the service has no transmit characteristic; commands are then
            // refused as not ready.
            writeCharacteristic = service.getCharacteristic(characteristicUuid);


            notifyCommandFinished("Services Discovered!");


            // Runs on the callback thread, so any notificationDelayMs wait in
            // registerNotifications blocks it.
            registerNotifications();


        }




        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor desc, int status) {
            if (isDisabled()) return;
            Log.i(TAG, "onDescriptorRead "+String.valueOf(status));
            Log.i("CONNN",  "onDescriptorRead "+status);
        }

        /**
         * Called when a characteristic wants to inform us that it has changed value.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {

            if (isDisabled()) return;
            byte[] value = ch.getValue();



            Log.i("CONNN",  "20 - already connected onchchanged "+toHex(value));


            Log.i(TAG+" onChChanged", toHex(value));

            // Every notification goes first to onCommandResponse, with an empty id and the decoded
            // values; the checks below only change local state afterwards.
            onCommandResponse("", value, MonimotoMessages.decodeResponse(value));

            // Reads the first two bytes, so the value must hold at least two. This pattern only
            // clears ready; the link is left alone.
            if (value[0]==(byte)0x81 && value[1]==0) {
                Log.i(TAG, " onChChanged - 0x81 disconnected");
                ready=false;


            }

            // This pattern clears ready and removes the bond through the hidden removeBond, by the
            // same reflection as unbondDevice. remoteDevice itself is kept.
            if (value[0]==(byte)0x7D && value[1]==0) {
                ready=false;
                if (remoteDevice != null) {
                    try {

                        remoteDevice.getClass().getMethod("removeBond", (Class[])null).invoke(remoteDevice, (Object[])null);
                        Log.i("BLEController","removeBond");
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }

                }


            }

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (isDisabled()) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "onReadRemoteRssi SUCCESS received: " + status);

            } else {

                    Log.w(TAG, "onReadRemoteRssi received: " + status);
            }

        }

        // An authentication or encryption failure starts bonding on remoteDevice. bond() may block
        // this callback thread until bonding ends.
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (isDisabled()) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "ReadCharacteristics SUCCESS");

            } else if(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status
                    || BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status) {
                Log.i(TAG, "NEED BONDING");


                bondIfNeeded(-1,true);

                Log.i("CONNN",  "onCharacteristicsRead GATT_INSUFFICIENT_AUTHENTICATION");

            } else {

                Log.i(TAG, "operation failed for some other reason "+status);

            }

        }

        // Write results are only logged; a failed write is not reported to the activity or the
        // timeout.
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
            Log.i("CONNN",  "19 sync: oncharwrite, status "+status);
            Log.i(TAG, String.format("Sync: onCharWrite, status = %d", status));
        }

        /**
         * Called after BluetoothGatt.writeDescriptor(descriptor).  Used as an indicator
         * that out init is complete.
         * @param gatt The targeted GATT.
         * @param descriptor Characteristic that is done writing.
         * @param status Whether the write succeeded.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            if (isDisabled()) return;
            Log.i("CONNN",  "15 - ondescriptor write "+status);
            Log.w("onDescriptorWrite", String.valueOf(status));
            // Cancels the timeout armed by registerNotifications, whatever the status.
            clearBusEvent();


            if (status==BluetoothGatt.GATT_SUCCESS){
                Log.i("CONNN", "16 - ondescriptor write success");
                Log.i(TAG, "onDescriptorWrite GATT_SUCCESS");
                Log.i(TAG, "onDescriptorWrite CLIENT_CHARACTERISTIC_CONFIG GATT_SUCCESS");
                // This is the end of the connection sequence: preparation is marked done and key
                // negotiation starts.
                onDevicePrepared(true);

            } else if(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status || BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status) {

                Log.w(TAG, "onDescriptorWrite" + String.valueOf(status) + "insufficient rights");

                // Bonds remoteDevice and may block here until bonding ends. Other error statuses
                // only clear the timeout, and the activity is not told.
                bondIfNeeded(-1,true);

                Log.i("CONNN",  "onDescriptorWrite GATT_INSUFFICIENT_AUTHENTICATION");

            }
        }
    };



    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;

    }

    /**
     * Sends only while the manager reports remoteDevice connected over GATT. true means the
     * command was handed to sendCommandWithStatus, whose own result is ignored; deleteKey, editKey
     * and sendKeyInfo work the same way.
     */
    public boolean addKey(String id,String hash,byte type) {

        if (bluetoothAdapter == null) {
            Log.w(TAG, "Key Info: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (remoteDevice!=null && gatt!=null && bluetoothManager!=null && bluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {

            sendCommandWithStatus(MonimotoMessages.buildAddKey(id, hash, type),activity.getString(R.string.add_new_key));
            return true;


        }

       return false;

    }

    /**
     * Keeps the current device name from its first '.' on and puts "dfu" before it. For example,
     * "mm.1234" gives "dfu.1234". A name without '.' makes substring(-1) throw, and without a
     * remoteDevice getDeviceName(-1) indexes the scan list at -1.
     */
    public String getDfuName() {
        String base=getDeviceName(-1);
        if (base==null) {
            return null;
        }
        return "dfu"+base.substring(base.indexOf("."));
    }

    /**
     * Like checkBluetoothReady, but a disabled adapter starts the system enable request with
     * request code 1, and the method returns false while the user decides. A missing adapter gives
     * true.
     */
    public boolean checkBluetooth(Activity activity) {
        Log.i(TAG, "Checking BLE");
        bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, 1);
                return false;
            }
        }
        return true;
    }

    /**
     * A negative index uses remoteDevice when one is set. Otherwise the index must be valid in
     * scannedDevices, so a scan must have run first.
     */
    public String getDeviceName(int index) {
        if (index<0 && remoteDevice!=null) return remoteDevice.getName();

        BluetoothDevice device = scannedDevices.get(index);
        if (device != null) {
            return device.getName();
        }
        return null;

    }

    /**
     * Unlike connect, this neither stores the activity nor arms a connection timeout. It does set
     * keepAlive and currentIndex, which the connected callback reads to decide on bonding. The
     * index must be valid in the current scan list.
     */
    public boolean connectByIndex(int index,Context context,Boolean keepAlive) {


        Log.i("CONNN",  "00 - check services - connect ");

        this.keepAlive=keepAlive;



        remoteDevice = scannedDevices.get(index);

        showMessage("Connecting...");

        currentIndex=index;

        // The old client is closed before the new one opens, as in connect.
        if (gatt != null) gatt.close();
        gatt = new GattConnector(context).connect(remoteDevice , false , gattCallback );



        return true;
    }

    public boolean requestConfig(String id) {
        // activity.getString runs before sending, so these request methods need the activity that
        // connect stored.
        return sendCommand(MonimotoMessages.buildGetQueuedData(id), activity.getString(R.string.retrieving_config_));
    }


    /**
     * If gatt is still set after disconnectGatt, it is disconnected again and remoteDevice is
     * forgotten. gatt stays open until the next connect closes it, and that connect cannot take
     * the same-address shortcut.
     */
    public void forceDisconnect() {

        disconnectGatt();

        if (gatt!=null) {
            gatt.disconnect();
            remoteDevice=null;
        }
    }

    public boolean requestDiagnostics(String id) {
        return sendCommand(MonimotoMessages.buildGetQueuedAck(id), activity.getString(R.string.retrieving_diagnostics_));
    }

    public boolean deleteKey(String id,String hash) {

        if (bluetoothAdapter == null) {
            Log.w(TAG, "Key Info: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (remoteDevice!=null && gatt!=null && bluetoothManager!=null && bluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {

            sendCommandWithStatus(MonimotoMessages.buildDeleteKey(id, hash),activity.getString(R.string.delete_key));
            return true;


        }

        return false;

    }

    public boolean requestVersions(String id) {
        return sendCommand(MonimotoMessages.buildGetDeviceVersions(id), activity.getString(R.string.retrieving_versions_));
    }

    public boolean editKey(String id,String hash,byte type) {

        if (bluetoothAdapter == null) {
            Log.w(TAG, "Key Info: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (remoteDevice!=null && gatt!=null && bluetoothManager!=null && bluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {

            sendCommandWithStatus(MonimotoMessages.buildEditKey(id, hash, type),activity.getString(R.string.edit_key));
            return true;


        }

        return false;

    }

    public boolean requestIccid(byte part) {

        return sendCommand(MonimotoMessages.buildGetQueuedText(part), activity.getString(R.string.get_iccid));
    }

    /**
     * Arms the command timeout, checks that device, gatt and writeCharacteristic exist, shows the
     * feedback text and writes. true only means the write was attempted; a write that could not be
     * queued is reported through notifyCommandFinished.
     */
    public boolean sendCommandWithStatus( byte[] data, String feedback){
        postTimeoutEvent();

        if (remoteDevice==null || gatt==null || writeCharacteristic==null) {

            Log.i( TAG,"not ready");
            return false;

        }

        showMessage(feedback);

        // One shared characteristic object carries every outgoing command; its value is replaced
        // on each send.
        writeCharacteristic.setValue(data);

        sendCharacteristic(writeCharacteristic);

        return true;

    }

    public boolean requestImei(String id) {
        return sendCommand(MonimotoMessages.buildGetImei(id), activity.getString(R.string.retrieving_imei_));
    }

    /**
     * Same as sendCommandWithStatus but without a progress message: the timeout is armed and
     * feedback is not shown.
     */
    public boolean sendCommand(byte[] data, String feedback) {

        postTimeoutEvent();

        if (remoteDevice == null || gatt == null || writeCharacteristic == null) {

            Log.i(TAG,"not ready");

            return false;

        }

        writeCharacteristic.setValue(data);

        sendCharacteristic(writeCharacteristic);

        return true;

    }

    /**
     * Sends without arming a timeout or showing progress, so disconnectGatt's message does not
     * start a command timeout.
     */
    protected boolean sendRaw(  byte[] data, String feedback) {



        if (remoteDevice==null || gatt==null || writeCharacteristic==null) {

            Log.i( TAG,"not ready");

            return false;

        }


        writeCharacteristic.setValue(data);

        sendCharacteristic(writeCharacteristic);

        return true;
    }


    public Boolean getKeepAlive(){
        return this.keepAlive;
    }


    public boolean requestAdvancedSettings(String id){

        return sendCommandWithStatus(MonimotoMessages.buildGetAdvancedSettings(id),activity.getString(R.string.retrievieving_advanced_settings_));
    }


    public boolean requestKeySensitivity() {


        return sendCommand(MonimotoMessages.buildGetKeySensitivity(),activity.getString(R.string.get_key_sensitivity));
    }

    public BluetoothDevice getDeviceAt(int index){
        return scannedDevices.get(index);
    }

    public boolean requestLastGsmConnection(){



        return sendCommand(MonimotoMessages.buildGetLastGsm(),activity.getString(R.string.last_gsm_last_connection));
    }

    /**
     * Uses the same index rules as getDeviceName: a negative index means remoteDevice, otherwise a
     * valid scan-list index is required.
     */
    public String getAddressAt(int index) {
        if (index<0 && remoteDevice!=null) return remoteDevice.getAddress();

        BluetoothDevice device = scannedDevices.get(index);
        if (device != null) {
            return device.getAddress();
        }
        return null;
    }

    public boolean requestSystemInfo() {

        return sendCommandWithStatus(MonimotoMessages.buildGetSystemInfo(),activity.getString(R.string.retrieving_system_info_));

    }

    /**
     * For example, "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF"; a missing address gives null.
     */
    public String getAddressNoColons(int index){
        String addr=getAddressAt(index);
        if (addr!=null) {
            return addr.replace(":", "");
        } else {
            return null;
        }
    }


    public boolean requestProxy() {
        return sendCommand(MonimotoMessages.buildGetProxy(), activity.getString(R.string.getting_proxy_));
    }



    public boolean requestGeneralSettings(String id) {


        return sendCommandWithStatus(MonimotoMessages.buildGetGeneralSettings(id),activity.getString(R.string.retrieving_general_settings_));
    }

    public boolean requestVersion() {

        return sendCommandWithStatus(MonimotoMessages.buildGetVersion(),activity.getString(R.string.retrieving_version_));


    }

    /**
     * The index is cut to a byte, so values above 127 wrap: 200 becomes -56, which is still bits
     * 0xC8. A null index throws on unboxing.
     */
    public boolean sendKeyInfo(  Integer index) {
        if (bluetoothAdapter == null) {
            Log.w(TAG, "Key Info: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (remoteDevice!=null && gatt!=null && bluetoothManager!=null && bluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {

            Log.i( TAG,"Same Address Already Connected!");

            sendCommandWithStatus(MonimotoMessages.buildGetKeyInfo(index.byteValue()),"Key Info");

            return true;


        }

        return false;
    }

    public boolean initializeMonimoto( String pin , byte  profile , byte lang, String phoneNumber) {

        return sendCommandWithStatus( MonimotoMessages.buildInit(pin, profile, lang, phoneNumber),activity.getString(R.string.initializing_monimoto_));



    }

    /**
     * Arms the connection timeout, may wait notificationDelayMs, then reads the service and
     * transmit characteristic again from gatt, so it also works on the bond path where discovery
     * code did not set them. The service must exist on gatt, or getCharacteristic is called on
     * null.
     */
    void registerNotifications()
    {

        Log.i("BBLE", "RegisterForNotifications "+notificationDelayMs);
        // onDescriptorWrite cancels this timeout; if the descriptor write never completes, the
        // timeout fires.
        postBusEvent(activity.getString(R.string.registering_notifications_));
        showNotificationStatus(activity.getString(R.string.registering_notifications_));

        Log.i(TAG, "RegisterForNotifications "+notificationDelayMs);
        Log.i(TAG, "RegisterForNotifications");

        Log.i("CONNN",  "12 - Register for notifications "+notificationDelayMs);



        if (notificationDelayMs>0) {
            Log.i(TAG, "Waiting  before registering notifications");
            synchronized (this) {
                try {
                    wait(notificationDelayMs);
                } catch (InterruptedException e) {

                }
            }
            Log.i(TAG, "Resuming before registering notifications");
        }



        service = gatt.getService(serviceUuid);
        writeCharacteristic = service.getCharacteristic( characteristicUuid);

        enableNotifications(service.getCharacteristic(notifyCharacteristicUuid),true);


    }




    public Boolean isReady() {
        return ready;
    }

    public boolean saveSettings(String pin,short normalPing, short stillPing, short movingPing, short startTime, short stopTime, short activityWindow, byte movementLevel, byte onNormalPing) {
        return sendCommandWithStatus( MonimotoMessages.buildAdvancedSettings(pin, normalPing, stillPing, movingPing,  startTime, stopTime, activityWindow, movementLevel, onNormalPing),activity.getString(R.string.saving_settings_));
    }

    public Boolean isDisabled() {
        return !enabled;
    }

    public boolean saveConfig(String pin, byte profile, byte lang, String phoneNumber) {

        return sendCommandWithStatus(MonimotoMessages.buildGeneralSettings(pin, profile, lang, phoneNumber),activity.getString(R.string.saving_settings_));
    }

    protected void showNotificationStatus(final String status) {
        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onStatusUpdate(status);
                }
            });
        }
    }

    public boolean savePin(String currentPin, String newPin) {

        return sendCommandWithStatus(MonimotoMessages.buildNewPin(currentPin, newPin),"Saving New Pin...");
    }

    /**
     * Receives delayed timeout events from the bus and passes them on to the dispatcher.
     * @param level the delayed event
     */
    @Subscribe
    public void onDelayEvent(Level level) {
        Log.i("mBus","Got delay in BLEController onTBEvent");
        // The bus value is wrapped in an ExtendedLevel and posted to the dispatcher. The GATT
        // error path also calls this method directly with a connection timeout.
        dispatcher.post(new ExtendedLevel(level.value));
    }


    /**
     * host, the list adapter and keyMode are stored even when the method returns false for a
     * missing adapter.
     */
    public boolean startScan(BaseActivity context, BluetoothDeviceListAdapter adapter, boolean forKeys) {


        this.host=context;
        this.deviceAdapter=adapter;
       this.keyMode=forKeys;

        if (bluetoothAdapter == null) {
            return false;
        }


        // Any scan already running is stopped, and its delayed stop dropped, before a new one starts.
        stopScan();
        // Drops every pending message on mHandler; the only one posted here is the stop timer of
        // an earlier scan.
        mHandler.removeCallbacksAndMessages(null);

        //Stop scanning after 10s
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 10 * 1000);

        // Fresh lists on each scan, so indexes such as currentIndex from an earlier scan no longer
        // match.
        scannedDevices = new ArrayList<>();
        bondlessFlags = new ArrayList<>();
        scanner = bluetoothAdapter.getBluetoothLeScanner();

        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();


        // An empty filter list means the platform does no filtering; every result reaches
        // onScanResult, which filters by name.
        scanFilters = new ArrayList<>();

        // getBluetoothLeScanner returns null while Bluetooth is off; the method then returns
        // false, but the stop timer is already posted.
        if (scanner != null) {
            scanner.startScan(scanFilters, scanSettings, scanCallback);
            return true;
        }

        return false;
    }

    /**
     * Calls the hidden BluetoothGatt.refresh through reflection. manual true always refreshes;
     * otherwise only an unbonded device is refreshed. Every shown caller passes true. Exceptions
     * are logged and ignored.
     */
    protected void refreshCache(BluetoothGatt gatt, boolean manual) {
        // Refresh Device Cache
        if (manual || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            Log.i(TAG, " COMMM gatt.refresh() (hidden)");
            try {
                final boolean success = (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
                Log.i(TAG, "COMMM Refreshing result: " + success);
            } catch (Exception e) {
                Log.i(TAG, "COMMM An exception occurred while refreshing device", e);
            }
        }
    }



    /**
     * The platform stop call is skipped when there is no scanner or the adapter is off; the log
     * line is written in every case.
     */
    public void stopScan(){
        if(scanner != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }

        Log.i("BLE","SCANSTOPPED");
    }



    /**
     * Only works after connect has stored an activity; unregisterAdapterReceiver must later use
     * that same activity.
     */
    public void registerAdapterReceiver() {
        if (activity == null) return;

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        activity.registerReceiver(adapterStateReceiver, filter);
    }

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Reads the state from the adapter itself, not from the intent extras, so it needs an
            // adapter set by checkBluetooth or checkBluetoothReady.
            if (bluetoothAdapter==null) return;

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Turning off is handled like a disconnection, and remoteDevice is dropped so that
                // the next connect cannot reuse the old link.
                if (bluetoothAdapter.getState()==BluetoothAdapter.STATE_TURNING_OFF) {
                    Log.i("BLEControllerST","STATE_TURNING_OFF");
                    ready=false;
                    notifyCommandFinished("Disconnected.");
                    clearBusEvent();
                    notifyConnectionStateChanged(1002, true);
                    remoteDevice=null;
                } else if (bluetoothAdapter.getState()==BluetoothAdapter.STATE_OFF){
                    Log.i("BLEControllerST","STATE_OFF");
                    ready=false;
                    notifyConnectionStateChanged(1011,true);

                }
            }
        }
    };

    public boolean unpairMonimoto(String password) {
        return sendCommandWithStatus(MonimotoMessages.buildUnpair(password),activity.getString(R.string.unpairing_monimoto_));
    }

    public boolean setApnSettings(String pin, byte part, byte[] data) {
        return sendCommand(MonimotoMessages.buildQueuedCommand(pin, part, data),activity.getString(R.string.set_apn_settings_));
    }

    public boolean abortDiagnostics(String password) {



        // Sends only while ready is true; otherwise returns false without arming a timeout.
        if (isReady()) {
            return sendCommand(MonimotoMessages.buildStatusRequest(password),activity.getString(R.string.aborting_diagnostics_));
        }
        return false;
    }


    /**
     * Turns on notifications in two steps: a local setCharacteristicNotification, then a client
     * configuration descriptor write that makes the device send them. Needs service and gatt set
     * by the discovery or registration path.
     */
    public void enableNotifications(BluetoothGattCharacteristic characteristic, final boolean enabled) {
        if (isDisabled()) return;

        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        final BluetoothGattCharacteristic ch = service.getCharacteristic(notifyCharacteristicUuid);

        //subscribe to notifications
        gatt.setCharacteristicNotification(ch, enabled);

        if (notifyCharacteristicUuid.equals(ch.getUuid())) {
            Log.i("BBLE", "setCharacteristicNotification");

            Log.i("CONNN",  "13 Setting value of descriptor "+enabled);

            Log.i(TAG, "Setting Value of descriptor "+enabled);
            final BluetoothGattDescriptor descriptor =
                    ch.getDescriptor(UUID.fromString(BleUuids.clientConfigUuid));
            // true writes ENABLE_NOTIFICATION_VALUE and false writes DISABLE_NOTIFICATION_VALUE.
            descriptor.setValue(enabled
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            Log.i(TAG, "bluetoothGatt.writeDescriptor(descriptor)  - postDelayed");

            // The descriptor write runs 500 ms later on the main thread. Its result arrives in
            // onDescriptorWrite, which then calls onDevicePrepared.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    if (gatt.writeDescriptor(descriptor)) {
                        Log.i("CONNN", "14 btwritedescriptor true "+remoteDevice.getBondState());
                        Log.i(TAG, "bluetoothGatt.writeDescriptor(descriptor) =true");
                    } else {
                        Log.i("CONNN", "14 btwrite descriptor false");
                        Log.i(TAG, "bluetoothGatt.writeDescriptor(descriptor) =false");
                    }
                }
            }, 500 );



            // Set before the delayed write has even run, so isReady can be true while preparation
            // is still in progress.
            ready=true;


        }


    }

    /**
     * Has no effect before init has created the negotiator.
     */
    public void setDeviceController(DeviceController dev){
        if (negotiator!=null) {
            negotiator.deviceController =dev;
        }
    }

    /**
     * Also controls whether postBusEvent posts connection timeouts and how long postTimeoutEvent
     * waits.
     */
    public void setKeepAlive(Boolean b) {
        this.keepAlive=b;
    }
}
