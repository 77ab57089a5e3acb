/*
 * Holds, as public static strings, the UUIDs of one Bluetooth service, its TX and RX
 * characteristics and a client configuration descriptor. A static block fills a private name map
 * keyed by these values once, at class load. The fields are not final, so reassigning one later
 * does not change the map's keys.
 */
package lt.braverix.monimoto;

import java.util.HashMap;

public class BleUuids {
    private static HashMap<String, String> serviceNames = new HashMap<String, String>();

    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    public static String txCharacteristicUuid = "63ef4223-d559-8b9d-2242-f10ed72c18d7";
    public static String rxCharacteristicUuid = "63ef4224-d559-8b9d-2242-f10ed72c18d7";


    public static String serviceUuid = "63ef4222-d559-8b9d-2242-f10ed72c18d7";

    static {
        serviceNames.put(serviceUuid, "BLE Shield Service");
        serviceNames.put(txCharacteristicUuid, "BLE Shield TX");
        serviceNames.put(rxCharacteristicUuid, "BLE Shield RX");
    }
}
