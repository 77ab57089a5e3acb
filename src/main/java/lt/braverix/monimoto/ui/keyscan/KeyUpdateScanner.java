/*
 * Runs a short Bluetooth LE scan that reads battery levels advertised by keys and writes them to
 * the database. start replaces any running scan, opens an unfiltered low-latency scan and
 * schedules stop after 7000 ms. Each advertisement is filtered by device name and its manufacturer
 * data is turned into a percentage. The first level seen for each name in a scan is saved through
 * DBHelper and reported to the listener. scanning guards stop, which cancels the scan, the timeout
 * and the listener.
 */
package lt.braverix.monimoto.ui.keyscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lt.braverix.monimoto.rdb.DBHelper;

public class KeyUpdateScanner {

    private BluetoothLeScanner scanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    private Handler timeoutHandler;
    private BluetoothAdapter adapter;
    /**
     * Names already saved in the current scan. Each start recreates the map, so a name is saved at
     * most once per scan.
     */
    private HashMap<String,Integer> processedKeys;
    private KeyUpdateListener listener;
    private DBHelper dbHelper;
    /**
     * True between a successful start and the next stop or scan failure; stop does nothing while
     * it is false.
     */
    private Boolean scanning = false;

    public KeyUpdateScanner(BluetoothAdapter adapter, DBHelper dbHelper) {
        Log.d("KeyUpdateScanner", "Request to create Key scanner");
        this.adapter=adapter;
        this.dbHelper=dbHelper;
        this.scanning=false;
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            BluetoothClass bt = device.getBluetoothClass();
            String name=device.getName();
            if(name == null){return;}
            // Together with the check below, this admits only names starting with "mk.",
            // "monimoto.mk" or "monimoto.pk". "mm." fails the second check, and "monimoto.sk"
            // fails this one.
            if(!(name.startsWith("mm.") || name.startsWith("mk.") || name.startsWith("monimoto.mk") || name.startsWith("monimoto.pk"))){
                return;
            }
            if(!(name.startsWith("mk.") || name.startsWith("monimoto.mk") || name.startsWith("monimoto.pk") || name.startsWith("monimoto.sk"))){
                return;
            }
            Log.i("KKeyUpdateScannerD", device.getName()+ " "+ device.toString() + " Type:" + String.valueOf(device.getType()) + " Major class:" + String.valueOf(bt.getMajorDeviceClass()) + " class:" + String.valueOf(bt.getDeviceClass()));

            // The device name, not its hardware address, is the key that gets saved and passed on.
            Integer keyLevel = parseKeyLevel( result );
            if(keyLevel != null) {
                saveKeyLevel(keyLevel, name);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batched result goes through the same name filter and save path as a single
            // result.
            for (ScanResult sr : results) {
                Log.i("KeyUpdateScanner", sr.toString());
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sr);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("KeyUpdateScanner", "Error Code: " + errorCode);
            scanning=false;
        }
    };

    /**
     * Together these fix the scale: minRawValue maps to 0 and maxRawValue maps to maxPercent, over
     * a span of 640.
     */
    private int maxPercent = 100;
    private int minRawValue = 1960;
    private int maxRawValue = 2600;

    // Maps the first two bytes of the manufacturer data onto a 0..maxPercent battery level
    private Integer parseKeyLevel(ScanResult result){
        ScanRecord record=result.getScanRecord(); if(record == null) { return null;}
        // Only the entry at index 0 of the manufacturer data is read, and SparseArray orders its
        // entries by ascending key.
        SparseArray<byte[]> dataArray = record.getManufacturerSpecificData(); if( dataArray == null || dataArray.size()<=0) {return null;}
        byte[] data = dataArray.valueAt(0);  if ( data==null || data.length<2) {return null;}

        int first = ((int) data[0] & 0xff) << 8;
        int second = ((int) data[1] & 0xff);
        // The two bytes form an unsigned big-endian 16-bit value; masking with 0xff stops negative
        // bytes from sign-extending. For example, 0x07 and 0xD0 give 1792 | 208 = 2000, which maps
        // to 40/640*100 = 6.25 and is stored as 6.
        int raw=first | second;
        // Linear map of 1960..2600 onto 0..100, truncated toward zero. For example, raw 2280 gives
        // 320/640*100 = 50.
        int keyVal = (int)( ((float)(raw - minRawValue) / (float)(maxRawValue - minRawValue)) * maxPercent );
        Log.i("KKeyUpdateScannerD", data[0]+","+data[1] +" -> "+first+"|"+second+"="+raw +" -> "+keyVal+"%");

        // Raw values outside 1960..2600 are clamped to 0..100.
        if(keyVal >maxPercent){keyVal= maxPercent; }
        if(keyVal <0){keyVal= 0; }
        return keyVal;
    }

    private Boolean saveKeyLevel(Integer level, String bleName){
        Log.d("KeyUpdateScanner", "Save request for "+bleName);
        if(level == null || bleName==null ){return  false;}
        // Later advertisements from the same name in this scan are ignored, even when their level
        // differs.
        if(processedKeys.containsKey(bleName)){
            Log.d("KeyUpdateScanner", "skipping - already processed "+bleName);
            return false;
        }
        processedKeys.put(bleName,level);

        // The listener hears only of levels the database update reported as applied, yet the
        // method still returns true when it did not.
        if (dbHelper.updateKeyBatteries(level,bleName)) {
            if(this.listener!=null){
                Log.d("KeyUpdateScanner", "Updating list!!!");
                this.listener.onKeyLevelUpdated(bleName, level);
            }
        }
        return true;
    }

    public Boolean start(KeyUpdateListener listener){
        Log.d("KeyUpdateScanner", "Request to Start Key scanner");
        if (adapter==null) { Log.d("KeyUpdateScanner", "Canceling Start - no BT adapter");  return false; }
        
        // Stopping first cancels any earlier scan and its pending timeout before new ones are
        // created.
        stop();
        scanner = adapter.getBluetoothLeScanner();
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // An empty filter list delivers every advertisement, and the name checks in the callback
        // do the filtering.
        scanFilters = new ArrayList<ScanFilter>();

        if (scanner != null) {
            this.listener = listener;
            // Created before startScan, so results that arrive at once find a map to check.
            processedKeys  = new HashMap<String,Integer>();
            Log.d("KeyUpdateScanner", "Starting Key scanner");
            scanner.startScan(scanFilters, scanSettings, scanCallback);
            this.scanning=true;

            // A Handler built this way posts to the calling thread's Looper, so start must run on
            // a thread that has one.
            timeoutHandler=new Handler();
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("KeyUpdateScanner", "AUTO Request to Key scanner");
                    stop();
                }
            }, 7000);
            return true;
        } else {
            return false;
        }
    };

    public void stop() {
        Log.d("KeyUpdateScanner", "Request to Stop Key scanner");

        if(!this.scanning){ Log.d("KeyUpdateScanner", "Skipping Stop- not scanning"); return; }

        // stopScan is called only while the adapter is enabled; the rest of the cleanup runs
        // either way.
        if (scanner != null && adapter != null && adapter.isEnabled()) {
            Log.d("KeyUpdateScanner", "Stopping Key scanner");
            scanner.stopScan(scanCallback);
        }
        if(timeoutHandler != null){
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler=null;
        }
        this.listener=null;
        this.scanning=false;
    };

    public interface KeyUpdateListener {
        public void onKeyLevelUpdated(String bleName, Integer level);
    }

}
