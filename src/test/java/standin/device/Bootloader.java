/*
 * Simulates the tracker's legacy DFU bootloader on the Bluetooth LE shadows so the app's firmware
 * update runs end to end. start puts a device at a derived address, and onNewGattConnection wraps
 * the app's GATT callback so every event reaches the app after a short delay. Writes to the
 * control point drive a small state machine, and onPacket fills the buffer that receiving names.
 * The app must write Start DFU and the 12 size bytes, the init packet between Init 0 and Init 1,
 * Receive and the image, then Validate and Activate. All events run on one bootloader thread, so
 * that thread alone touches the buffers and fields.
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lt.braverix.monimoto.BleUuids;

/**
 * The tracker in its update mode: at the address one above its own (the last octet plus one)
 * and under its name with "dfu" before the dot, it offers the legacy DFU service (a control point
 * with notifications and a packet characteristic) and takes an application image: the
 * sizes after Start DFU, the init packet, the image, then Validate (the image's CRC16 against the
 * init packet's) and Activate, after which it restarts the device with the application version
 * of the init packet.
 */
class Bootloader {

    private static final UUID SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    /**
     * Status codes of the response notification, sent back to the app by respond.
     */
    private static final int SUCCESS = 1, INVALID_STATE = 2, NOT_SUPPORTED = 3, CRC_ERROR = 5;

    private final TrackerDevice device;
    private final String address;
    /**
     * A single thread keeps link events in the order they were scheduled. Daemon, so a test
     * process does not wait on it to exit.
     */
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread bootloader = new Thread(runnable, "bootloader");
        bootloader.setDaemon(true);
        return bootloader;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic controlPoint;
    /** What the packet writes carry: the Start DFU or Init opcode, or Receive for the image. */
    private int receiving;
    /**
     * Buffers filled by packet writes: the three sizes from Start DFU, the init packet, and the
     * image.
     */
    private final ByteArrayOutputStream sizes = new ByteArrayOutputStream();
    private final ByteArrayOutputStream init = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /**
     * The application size taken from the Start DFU sizes; Receive and Validate compare the image
     * against it.
     */
    private int imageSize;

    Bootloader(TrackerDevice device) {
        this.device = device;
        String[] octets = device.address.split(":");
        // Adds one to the last octet, wrapping: "AA:BB:CC:DD:EE:0F" becomes "AA:BB:CC:DD:EE:10",
        // and "FF" becomes "00".
        octets[5] = String.format("%02X", (Integer.parseInt(octets[5], 16) + 1) & 0xff);
        address = String.join(":", octets);
    }

    /** Appears at its address and waits for a connection. */
    void start() {
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The name keeps everything from the first dot on: a device named "x.y" shows as "dfu.y".
        shadowOf(remote).setName("dfu" + device.name.substring(device.name.indexOf('.')));
        // Each GATT connection the app opens to this address comes to onNewGattConnection before
        // the app sees any event.
        shadowOf(remote).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private void onNewGattConnection(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        // The app's callback is captured first, so the wrapper that replaces it can still forward
        // every event to it.
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                link(() -> appCallback.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                link(() -> appCallback.onServicesDiscovered(g, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                // It keeps the default ATT MTU.
                link(() -> appCallback.onMtuChanged(g, 23, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                link(() -> appCallback.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // Copied now, because the characteristic's value can be overwritten before the
                // delayed event runs.
                byte[] value = characteristic.getValue().clone();
                link(() -> {
                    // The app hears its write completed before the bootloader acts on it, so any
                    // response notification reaches the app after the write callback.
                    appCallback.onCharacteristicWrite(g, characteristic, status);
                    if (characteristic.getUuid().equals(PACKET)) onPacket(value);
                    else onControlPoint(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
                });
            }
        });
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.clientConfigUuid),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(control);
        service.addCharacteristic(packet);
        // The service and its characteristics are offered at connection, so the app's service
        // discovery finds them.
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(control);
        // The fields are set on the bootloader thread, the same thread every later event and
        // respond run on, and only then is the connection announced.
        link(() -> {
            gatt = connection;
            app = appCallback;
            controlPoint = control;
            shadow.notifyConnection(address);
        });
    }

    /** Runs an event of the link a connection interval later, as the radio does. */
    private void link(Runnable event) {
        // Every event waits 10 ms, and the single thread runs them in order.
        thread.schedule(event, 10, TimeUnit.MILLISECONDS);
    }

    private void onControlPoint(ByteBuffer in) {
        int opCode = in.get();
        switch (opCode) {
            case 0x01:
                // Start DFU: the image type (only an application is taken), then the sizes.
                if (in.get() != 0x04) {
                    respond(opCode, NOT_SUPPORTED);
                    return;
                }
                sizes.reset();
                // Packet writes now go into the sizes buffer until all 12 bytes are there.
                receiving = opCode;
                break;
            case 0x02:
                // Init packet: 0 before it, 1 when it is complete.
                if (in.get() == 0) {
                    init.reset();
                    receiving = opCode;
                } else {
                    // Init 1 closes the init packet; at least 14 bytes are needed to read the
                    // version at offset 4 and the CRC in the last two bytes.
                    receiving = 0;
                    respond(opCode, init.size() >= 14 ? SUCCESS : INVALID_STATE);
                }
                break;
            case 0x03:
                // Receive: packet writes now go into the image buffer.
                image.reset();
                receiving = opCode;
                break;
            case 0x04:
                // Validate succeeds only when the image is exactly the announced size and its CRC
                // equals the init packet's last two bytes, read little-endian.
                respond(opCode, image.size() == imageSize && crc16(image.toByteArray()) == initField(init.size() - 2, 2)
                        ? SUCCESS : CRC_ERROR);
                break;
            case 0x05:
                // Activate and reset: the new application starts.
                long version = initField(4, 4);
                shadowOf(gatt).notifyDisconnection(address);
                // The version is split into four bytes, highest first: 0x01020304 restarts the
                // device with 1, 2, 3 and 4. No response is sent, since the link is dropped first.
                device.restart((int) (version >> 24), (int) (version >> 16) & 0xff, (int) (version >> 8) & 0xff, (int) version & 0xff);
                break;
            default:
                respond(opCode, NOT_SUPPORTED);
        }
    }

    private void onPacket(byte[] value) {
        if (receiving == 0x01) {
            sizes.write(value, 0, value.length);
            // The sizes are three little-endian 32-bit words; the third, at byte 8, is the
            // application size.
            if (sizes.size() == 12) {
                imageSize = ByteBuffer.wrap(sizes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
                receiving = 0;
                respond(0x01, SUCCESS);
            }
        } else if (receiving == 0x02) {
            // Init bytes collect with no check until Init 1 ends them.
            init.write(value, 0, value.length);
        } else if (receiving == 0x03) {
            image.write(value, 0, value.length);
            if (image.size() >= imageSize) {
                receiving = 0;
                // The image is ended once it reaches the announced size. One that overshoots it in
                // a single write ends in Invalid State instead of Success.
                respond(0x03, image.size() == imageSize ? SUCCESS : INVALID_STATE);
            }
        }
    }

    /** The little-endian field of the init packet at offset. */
    private long initField(int offset, int length) {
        byte[] packet = init.toByteArray();
        long value = 0;
        // Bytes are read from the highest down: bytes 04 03 02 01 at the offset give 0x01020304.
        for (int i = length - 1; i >= 0; i--) value = value << 8 | (packet[offset + i] & 0xff);
        return value;
    }

    private static int crc16(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            // Most significant bit first, with the polynomial 0x1021 and a start of 0xFFFF, each
            // step masked to 16 bits.
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xffff : crc << 1 & 0xffff;
        }
        return crc;
    }

    private void respond(int opCode, int status) {
        // A response is 0x10, then the request's opcode and a status, sent to the app as a change
        // of the control point, as a notification would be.
        byte[] value = {0x10, (byte) opCode, (byte) status};
        controlPoint.setValue(value);
        app.onCharacteristicChanged(gatt, controlPoint, value);
    }
}
