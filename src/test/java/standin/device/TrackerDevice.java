/*
 * Builds a simulated tracker, either from a seed record through of() or by hand, and once start()
 * runs it serves the app's GATT connections through Robolectric's connection interceptor. Every
 * event the app triggers is moved onto one single-threaded daemon executor, so receive, answer,
 * stream packets and the link fields gatt, app, rx, linked and stream are only touched there, one
 * task at a time and in order. Each written frame is decrypted, logged in handled, dispatched on
 * its first byte by answer, and the result goes back through send as a characteristic-changed call
 * on the app's own callback. The stream counter works as a generation number: a connection state
 * change, a new stream or 0xa7 makes packets still scheduled for an older stream drop themselves.
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lt.braverix.monimoto.BleUuids;
import lt.braverix.monimoto.MonimotoMessages;
import lt.braverix.monimoto.crypto.BleCipher;

/**
 * Stands in for the tracker device on Robolectric's Bluetooth shadows. It advertises under its
 * "mm." name with its firmware in the manufacturer data, takes the app's GATT connection, offers
 * the service with its write (TX) and notify (RX) characteristics, and answers each frame the app
 * writes with a notification built from its own state, which the app's frames change. Replies
 * come from the device's own thread, as Android delivers GATT callbacks on a binder thread. The
 * link runs the app's cipher: after the IV reply it decrypts what it gets and encrypts what it
 * sends. Key fobs advertise through advertiseKeyFob.
 */
public class TrackerDevice {

    /** The company id that is left for tests, in the adverts' manufacturer data. */
    private static final int COMPANY = 0xffff;

    public final String address;
    public final String name;
    public String imei = "";
    public String iccid = "";
    /**
     * The firmware numbers: start() advertises major, minor and build as one byte each, and 0x7e
     * and 0xa4 report all four plus hardware.
     */
    public int major, minor, build, internal, hardware;
    /** The server's access key for the device (32 hex digits); null once it is unpaired. */
    public String accessKey;
    /** The device PIN, as the frames carry it: "0000" is 0. */
    public int pin;
    /**
     * The SIM PIN that 0x83 checks, compared as a 16-bit value; each mismatch costs one
     * pinattempt.
     */
    public int simPin;
    /** Status semaphores: 0 ok, 1 checking, 2 failed; pinattempt counts the SIM PIN tries left. */
    public int status, blekeys, simcard, simpin, pinattempt = 3, gsm, apn, proxy;
    /**
     * Reported by 0x71 as one byte each, followed by the bytes of operator.
     */
    public int state = 1, battery, gsmLevel;
    public String operator = "";
    /**
     * Settings that 0x76 reports and 0x7b overwrites; the first six travel as 16-bit values, so
     * only their low 16 bits survive a round trip.
     */
    public int normalPing, stillPing, movingPing, startTime, stopTime, activityWindow, movementLevel, gpsOnNormalPing;
    /**
     * Set by 0x70 and 0x7a and reported by 0x75 and in the 0xa5 dump; phone travels as a full
     * 8-byte long.
     */
    public int profile, language;
    public long phone;
    /**
     * 0x80 sets these one part at a time, and 0x7f reads them back NUL-padded.
     */
    public String apnName = "", apnUser = "", apnPassword = "";
    /**
     * Must be four numeric octets, since 0x85 parses each into one byte; any other text makes
     * Integer.parseInt throw inside the device thread's task, and no reply is sent.
     */
    public String proxyIp = "0.0.0.0";
    public int proxyPort;
    /**
     * 0x88 sends only the low 32 bits of lastGsmTime, then lastGsm and lastGsmStatus as one byte
     * each.
     */
    public long lastGsmTime;
    public int lastGsm, lastGsmStatus;
    /**
     * Set by 0x89 and cleared by restart; while it is true, onNewGattConnection ignores new
     * connections.
     */
    public boolean dfuMode;
    /** Key slots, each as the 0x72 reply carries it: 6-byte id, type, state, battery, rssi. */
    public final byte[][] keys = new byte[3][];
    /** While set, the device takes no connection and answers nothing. */
    public volatile boolean silent;
    /**
     * Reset on every connection state change and keyed by the 0x95 reply; receive decrypts each
     * incoming frame with it, and send encrypts each outgoing one.
     */
    public final BleCipher cipher = new BleCipher();

    /**
     * Because this executor runs its tasks one at a time and in order, the app always hears that
     * its write completed before it gets the reply to that frame. The thread is a daemon, so the
     * test JVM can exit without shutting it down.
     */
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread device = new Thread(runnable, "device");
        device.setDaemon(true);
        return device;
    });
    /**
     * Every command byte received since construction, in order of arrival and after decryption;
     * 0xa6 streams it back. It is never cleared, not even across connections.
     */
    private final ByteArrayOutputStream handled = new ByteArrayOutputStream();
    /**
     * Source of the 16 random IV bytes sent in the 0x95 reply.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * These three stay null until a connection is taken, so send and dropLink need a connection
     * first.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    /**
     * True between a connected and a disconnected state change; while it is false, receive drops
     * frames and scheduled stream packets skip themselves.
     */
    private boolean linked;
    /**
     * Generation number of the running stream, compared by each scheduled packet before it is
     * sent.
     */
    private int stream;

    /**
     * A null accessKey leaves the device unpaired: 0x95 then refuses, and 0x70 is accepted.
     */
    public TrackerDevice(String address, String name, String accessKey) {
        this.address = address;
        this.name = name;
        this.accessKey = accessKey;
    }

    /**
     * The device of a record of the server stand-in's seed: its name from blename and its address
     * from that as the app derives it, its IMEI, ICCID, firmware and access key (none when empty: a
     * new device, not configured yet), and the entries of its "tracker" object as the values of
     * the fields of those names.
     */
    public static TrackerDevice of(JSONObject record) throws Exception {
        String blename = record.getString("blename");
        // Drops the 3-character prefix; for example "mm.AABBCCDDEEFF" gives "AABBCCDDEEFF", which
        // the next line turns into "AA:BB:CC:DD:EE:FF" by putting a colon after every pair but the
        // last.
        String address = blename.substring(3);
        // Other lengths are kept as they are, so they must already form an address that
        // getRemoteDevice accepts, or start() throws IllegalArgumentException.
        if (address.length() == 12) address = address.replaceAll("(..)(?!$)", "$1:");
        // An empty btAesKey means no key, so the device starts unpaired.
        String key = record.getString("btAesKey");
        TrackerDevice device = new TrackerDevice(address, blename, key.isEmpty() ? null : key);
        device.imei = record.getString("imei");
        device.iccid = record.getString("iccid");
        String[] firmware = record.getString("fwVersion").split("\\.");
        device.major = Integer.parseInt(firmware[0]);
        device.minor = Integer.parseInt(firmware[1]);
        device.build = Integer.parseInt(firmware[2]);
        device.internal = Integer.parseInt(firmware[3]);
        JSONObject tracker = record.optJSONObject("tracker");
        if (tracker != null) {
            for (Iterator<String> it = tracker.keys(); it.hasNext(); ) {
                String field = it.next();
                // Each value must have the field's type or unbox and widen to it: an org.json
                // Integer fits an int or long field, and a String fits a String field. Unknown
                // names throw NoSuchFieldException, and final fields such as address throw
                // IllegalAccessException.
                TrackerDevice.class.getField(field).set(device, tracker.get(field));
            }
        }
        return device;
    }

    /**
     * Switches the phone's Bluetooth on, then starts advertising and waiting for a connection.
     */
    public TrackerDevice start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turns the shadow adapter on, so the app's scan and connect paths find Bluetooth enabled.
        shadowOf(adapter).setEnabled(true);
        // Only the low byte of each number is advertised, so values above 255 wrap. The advert is
        // fixed here: a later restart() changes the replies but not these bytes.
        BluetoothDevice device = advertise(address, name, new byte[]{(byte) major, (byte) minor, (byte) build});
        // From now on every connectGatt to this address is passed to onNewGattConnection.
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    /**
     * A key fob nearby: it advertises as "mk." and its address, with its battery reading (raw,
     * big-endian 16 bits) in the manufacturer data.
     */
    public static BluetoothDevice advertiseKeyFob(String address, int batteryRaw) {
        return advertiseKey("mk.", address, batteryRaw);
    }

    /** A key nearby that advertises under another name prefix, such as "monimoto.pk". */
    public static BluetoothDevice advertiseKey(String prefix, String address, int batteryRaw) {
        // The name is the prefix plus the address without colons, and only the low 16 bits of the
        // battery are sent, high byte first: 3000 (0x0BB8) gives 0x0B, 0x0B8.
        return advertise(address, prefix + address.replace(":", ""), new byte[]{(byte) (batteryRaw >> 8), (byte) batteryRaw});
    }

    /**
     * Puts the advert in the scanner's results and, every 200 ms on the main thread as Android
     * delivers them, hands it to each scan running.
     */
    private static BluetoothDevice advertise(String address, String name, byte[] data) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(0));
        ByteArrayOutputStream advert = new ByteArrayOutputStream();
        // Raw advertising data made of AD structures, each one a length byte that counts the type
        // byte and the data, then the type: 0x09 is the complete local name and 0xff is
        // manufacturer data. The name must be ASCII so that its character count equals its byte
        // count; "mm.AABBCCDDEEFF" has 15 characters, so the length byte is 16.
        advert.write(name.length() + 1);
        advert.write(0x09);
        advert.write(name.getBytes(), 0, name.length());
        // The data plus its type byte and the two company-id bytes: three firmware bytes give 6.
        advert.write(data.length + 3);
        advert.write(0xff);
        // The company id goes low byte first, as the Bluetooth standard lays out manufacturer
        // data.
        advert.write(COMPANY & 0xff);
        advert.write(COMPANY >> 8);
        advert.write(data, 0, data.length);
        // Fixed RSSI of -60, and the time of creation as the timestamp; the same ScanResult is
        // repeated every time, so its timestamp never moves on.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                // The callback list is copied first, so a scan that stops itself from inside
                // onScanResult does not change the list being walked.
                for (ScanCallback scan : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                // Reposts itself for as long as the main looper runs, so scans started later still
                // hear the advert within 200 ms.
                main.postDelayed(this, 200);
            }
        });
        return device;
    }

    /**
     * Takes the app's connection: a callback in front of the app's one sees the writes and
     * forwards every event on the device's thread; the service is offered for discovery and the
     * connection reported.
     */
    private void onNewGattConnection(BluetoothGatt connection) {
        // An ignored connection leaves the app's callback in place and reports nothing, so the app
        // sees no connection event at all.
        if (silent || dfuMode) return;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        // The app's callback is kept before it is replaced, so every event still reaches it, only
        // later and on the device thread.
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Every state change, up or down, resets the cipher with no IV and no key and
                // bumps stream, so a new link starts without keys and any stream left from before
                // stops.
                thread.execute(() -> {
                    linked = newState == BluetoothProfile.STATE_CONNECTED;
                    cipher.setupKeys(new byte[]{}, null);
                    stream++;
                    appCallback.onConnectionStateChange(g, status, newState);
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                thread.execute(() -> appCallback.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                thread.execute(() -> appCallback.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // Cloned now, on the caller's thread, because the characteristic's value can
                // change before the device thread runs.
                byte[] frame = characteristic.getValue().clone();
                // The acknowledgement is queued ahead of receive, so the app's write callback
                // always comes before the reply notification.
                thread.execute(() -> appCallback.onCharacteristicWrite(g, characteristic, status));
                thread.execute(() -> receive(frame));
            }
        });
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUuids.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.txCharacteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.rxCharacteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // No record is kept of this descriptor's value: send notifies whether or not the app has
        // enabled notifications.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.clientConfigUuid),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(notify);
        // The service is added before the connection is reported, so the app's service discovery
        // finds it.
        shadow.addDiscoverableService(service);
        // Queued on the device thread, so the link fields are set and the connection is reported
        // after any earlier device task, such as the disconnection of a previous link.
        thread.execute(() -> {
            gatt = connection;
            app = appCallback;
            rx = notify;
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            // Lists the device as connected over GATT in the BluetoothManager shadow, so the
            // manager's connection-state queries report it.
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, connection.getDevice());
            // The connection event goes through the wrapping callback above, which sets linked,
            // resets the cipher and forwards the event to the app.
            shadow.notifyConnection(address);
        });
    }

    /**
     * Drops the link from the device's side, as when it goes out of range.
     */
    public void dropLink() {
        // Queued behind any reply already waiting, so that reply still reaches the app; the
        // wrapping callback then clears linked.
        thread.execute(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    /** Starts the application again, now of this version, after an update. */
    void restart(int major, int minor, int build, int internal) {
        // Clearing dfuMode lets onNewGattConnection take connections again; 0x7e and 0xa4 then
        // report the new version.
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.internal = internal;
        dfuMode = false;
    }

    private void receive(byte[] frame) {
        // Frames that arrive while the device is unlinked or silent are dropped without any reply.
        if (!linked || silent) return;
        ByteBuffer in = ByteBuffer.wrap(cipher.decrypt(frame));
        // An empty frame fails here, outside the try below, so it gets no reply.
        byte command = in.get();
        // Logged before the answer, so refused and unknown commands also appear in the 0xa6 dump.
        handled.write(command);
        try {
            answer(command, in);
        } catch (BufferUnderflowException shortFrame) {
            reply(command, 5);
        }
    }

    private boolean plain() {
        return cipher.getMode() == BleCipher.CipherMode.empty;
    }

    /**
     * The commands whose frame carries the device PIN after the command byte: 0x7b and 0x80 only
     * on a plain link.
     */
    private boolean carriesPin(int command) {
        // Over AES, 0x7b and 0x80 are read without a PIN.
        switch (command) {
            case 0x75: case 0x76: case 0x77: case 0x78: case 0x79: case 0x7a: case 0x7c: case 0x7d: case 0x7f:
            case 0xa3: case 0xa4: case 0xa5: case 0xa6: case 0xa7:
                return true;
            case 0x7b: case 0x80:
                return plain();
        }
        return false;
    }

    /**
     * Answers a frame as MonimotoMessages parses the reply: the command, a status byte (0 when
     * done; 6 for a wrong PIN) and the fields.
     */
    private void answer(byte command, ByteBuffer in) {
        int code = command & 0xff;
        // Compared as 16-bit values, so pin 1234 matches the bytes 04 D2; the read moves past the
        // PIN, so the fields below start right after it.
        if (carriesPin(code) && in.getShort() != (short) pin) {
            reply(command, 6);
            return;
        }
        // After the 0 status byte, the reply is built in a 32-byte buffer; send then cuts it to
        // what the link carries.
        ByteBuffer out = ByteBuffer.allocate(32).put((byte) 0);
        switch (code) {
            case 0x7e:
            case 0xa4:
                out.put(new byte[]{(byte) major, (byte) minor, (byte) build, (byte) internal, (byte) hardware});
                break;
            case 0x95: {
                // The IV reply is longer than a block carries: asked again over an encrypted link,
                // the device refuses and goes on in the clear, as the app then does.
                if (accessKey == null || !plain()) {
                    reply(command, 1);
                    cipher.setupKeys(new byte[]{}, null);
                    return;
                }
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                // Sent before the keys are set, so it still goes out under the current cipher:
                // status 0, the byte 1 and 16 IV bytes make 18, which fits the 19 bytes of a plain
                // frame but not the 15 of an AES one.
                send(command, out.put((byte) 1).put(iv));
                // From the next frame on, the cipher is keyed with this IV and the bytes that
                // MonimotoMessages.hexToBytes makes of accessKey.
                cipher.setupKeys(iv, MonimotoMessages.hexToBytes(accessKey));
                return;
            }
            case 0x70:
                // A paired device refuses with status 10, so only an unpaired one takes 0x70.
                if (accessKey != null) {
                    reply(command, 10);
                    return;
                }
                // This frame carries the PIN last.
                if (in.getShort(11) != (short) pin) {
                    reply(command, 6);
                    return;
                }
                profile = in.get();
                language = in.get();
                phone = in.getLong();
                break;
            case 0x71:
                // The state takes the status byte's place.
                out.clear();
                out.put((byte) state).put((byte) battery).put((byte) gsmLevel).put(operator.getBytes());
                break;
            case 0x72: {
                // A slot byte above 127 reads as negative and gets status 2, as an out-of-range or
                // empty slot does.
                int slot = in.get();
                if (slot < 0 || slot >= keys.length || keys[slot] == null) {
                    reply(command, 2);
                    return;
                }
                // Status, slot and the 10 stored bytes make 12, which fits both link sizes.
                out.put((byte) slot).put(keys[slot]);
                break;
            }
            case 0x75:
                out.put((byte) profile).put((byte) language).putLong(phone);
                break;
            case 0x76:
                // Status, six shorts and two bytes make 15, exactly what an AES frame carries.
                out.putShort((short) normalPing).putShort((short) stillPing).putShort((short) movingPing)
                        .putShort((short) startTime).putShort((short) stopTime).putShort((short) activityWindow)
                        .put((byte) movementLevel).put((byte) gpsOnNormalPing);
                break;
            case 0x77:
            case 0x78:
            case 0x79: {
                byte[] id = new byte[6];
                in.get(id);
                int slot = slotOf(id);
                if (code == 0x77) {
                    // The type is read before the duplicate check, so a frame that lacks it gets
                    // status 5 even for a known id.
                    int type = in.get();
                    if (slot >= 0) {
                        reply(command, 3);
                        return;
                    }
                    slot = slotOf(null);
                    if (slot < 0) {
                        reply(command, 4);
                        return;
                    }
                    // The id fills bytes 0 to 5 and the type byte 6, while state, battery and rssi
                    // start at zero: the layout that 0x72 reports.
                    keys[slot] = Arrays.copyOf(id, 10);
                    keys[slot][6] = (byte) type;
                } else if (slot < 0) {
                    reply(command, 2);
                    return;
                } else if (code == 0x78) {
                    // Only the stored type changes.
                    keys[slot][6] = in.get();
                } else {
                    // Frees the slot for the next 0x77.
                    keys[slot] = null;
                }
                break;
            }
            case 0x7a:
                // Same fields as 0x70, but the PIN comes first and carriesPin has already checked
                // it.
                profile = in.get();
                language = in.get();
                phone = in.getLong();
                break;
            case 0x7b:
                // A plain frame leaves the GPS flag out when it is negative.
                normalPing = in.getShort() & 0xffff;
                stillPing = in.getShort();
                movingPing = in.getShort();
                startTime = in.getShort();
                stopTime = in.getShort();
                activityWindow = in.getShort();
                movementLevel = in.get();
                // Over AES the flag byte is required, and a missing one gets status 5; on a plain
                // link a frame without it keeps the old value.
                if (!plain() || in.hasRemaining()) gpsOnNormalPing = in.get();
                break;
            case 0x7c:
                // The new PIN applies from the next frame on; it is stored sign-extended, so
                // 0xFFFF becomes -1, which still matches as a short.
                pin = in.getShort();
                break;
            case 0x7d:
                // Unpairs the device: 0x95 refuses from now on, and 0x70 is accepted again. The
                // cipher already keyed for this link stays as it is.
                accessKey = null;
                break;
            case 0x7f: {
                // The text fills its field, NUL-padded, as the app trims it.
                int part = in.get();
                // Any part number other than 0 or 1 reads the password.
                String text = part == 0 ? apnName : part == 1 ? apnUser : apnPassword;
                // Status, part and a 16-byte field make 18 bytes on a plain link; with a 13-byte
                // field they make 15 over AES. Longer text is cut.
                out.put((byte) part).put(Arrays.copyOf(text.getBytes(), plain() ? 16 : 13));
                break;
            }
            case 0x80: {
                // Queued command n sets APN part n.
                int part = in.get();
                // Takes at most 17 bytes of text on a plain link and 14 over AES. trim() removes
                // the NUL padding as well as leading and trailing spaces and control characters.
                byte[] payload = new byte[Math.min(in.remaining(), plain() ? 17 : 14)];
                in.get(payload);
                String text = new String(payload).trim();
                if (part == 0) apnName = text;
                else if (part == 1) apnUser = text;
                else apnPassword = text;
                // A device with an APN name set clears its APN flag.
                apn = apnName.isEmpty() ? 2 : 0;
                out.put((byte) part);
                break;
            }
            case 0x81:
                break;
            case 0x82:
                // Status and eight one-byte semaphores in field order make 9 bytes.
                out.put(new byte[]{(byte) status, (byte) blekeys, (byte) simcard, (byte) simpin, (byte) pinattempt,
                        (byte) gsm, (byte) apn, (byte) proxy});
                break;
            case 0x83:
                // The SIM PIN entered in the app.
                if (pinattempt == 0) {
                    reply(command, 1);
                    return;
                }
                if (in.getShort() != (short) simPin) {
                    // pinattempt starts at 3, so after three wrong PINs every 0x83 is refused; a
                    // correct PIN does not restore the count.
                    pinattempt--;
                    reply(command, 6);
                    return;
                }
                simpin = 0;
                break;
            case 0x85:
                // Status, four octets and the 16-bit port make 7 bytes.
                for (String octet : proxyIp.split("\\.")) out.put((byte) Integer.parseInt(octet));
                out.putShort((short) proxyPort);
                break;
            case 0x87: {
                // Part n of the ICCID, ten characters NUL-padded, as the app trims them.
                int part = in.get();
                // Part n starts at character 10n and is cut or padded to ten bytes: a 20-digit
                // ICCID gives digits 0 to 9 for part 0, 10 to 19 for part 1 and ten NULs for part
                // 2.
                out.put((byte) part).put(Arrays.copyOf(iccid.substring(Math.min(iccid.length(), 10 * part)).getBytes(), 10));
                break;
            }
            case 0x88:
                // Only the low 32 bits of lastGsmTime are sent.
                out.putInt((int) lastGsmTime).put((byte) lastGsm).put((byte) lastGsmStatus);
                break;
            case 0x89:
                // It answers, then restarts in its update mode.
                dfuMode = true;
                // The reply is sent at once, on this task; the disconnection that dropLink queues
                // comes after it.
                send(command, out.put((byte) 1));
                dropLink();
                new Bootloader(this).start();
                return;
            case 0xa3:
                out.put(imei.getBytes());
                break;
            case 0xa5:
                // Both dumps go out as numbered packets only, with no immediate reply.
                stream(command, config());
                return;
            case 0xa6:
                stream(command, handled.toByteArray());
                return;
            case 0xa7:
                // Bumping stream makes every packet still scheduled give up; a plain status-0
                // reply then confirms.
                stream++;
                break;
            default:
                // Unknown commands get status 1.
                reply(command, 1);
                return;
        }
        send(command, out);
    }

    /** The slot holding this key id, or with a null id the first free slot; -1 if none. */
    private int slotOf(byte[] id) {
        for (int slot = 0; slot < keys.length; slot++) {
            // Compares only the 6 id bytes, so type, state and the other stored bytes do not
            // matter.
            if (id == null ? keys[slot] == null : keys[slot] != null && Arrays.equals(id, Arrays.copyOf(keys[slot], 6))) {
                return slot;
            }
        }
        return -1;
    }

    /** The settings as the device keeps them, for the configuration dump. */
    private byte[] config() {
        // Six shorts (12 bytes), then movementLevel, gpsOnNormalPing, profile and language (4),
        // then phone (8): 24 bytes.
        return ByteBuffer.allocate(24).putShort((short) normalPing).putShort((short) stillPing).putShort((short) movingPing)
                .putShort((short) startTime).putShort((short) stopTime).putShort((short) activityWindow)
                .put((byte) movementLevel).put((byte) gpsOnNormalPing).put((byte) profile).put((byte) language).putLong(phone).array();
    }

    /**
     * Sends the data in packets, 50 ms apart, whose queue numbers count down to 0 on the last
     * one; a later stream, an abort or a new link stops it.
     */
    private void stream(byte command, byte[] data) {
        // run keeps this stream's number, and each packet's check fails once anything bumps
        // stream.
        int run = ++stream;
        // Each packet carries status, a 2-byte count of packets left and the data, which leaves 16
        // data bytes per packet on a plain link and 12 over AES.
        int chunk = (plain() ? 19 : 15) - 3;
        // Rounds up, with at least one packet, so empty data still sends one packet with 0 left.
        // The 24-byte config dump on a plain link goes as 16 and 8 bytes with counts 1 and 0; over
        // AES it goes as 12 and 12.
        int packets = Math.max(1, (data.length + chunk - 1) / chunk);
        for (int i = 0; i < packets; i++) {
            byte[] part = Arrays.copyOfRange(data, Math.min(data.length, i * chunk), Math.min(data.length, (i + 1) * chunk));
            short left = (short) (packets - 1 - i);
            // Packet i is due 50·(i+1) ms after the request, so the packets leave in order, and
            // each checks the link and the stream when it runs, not when it was scheduled.
            thread.schedule(() -> {
                if (run == stream && linked) send(command, ByteBuffer.allocate(32).put((byte) 0).putShort(left).put(part));
            }, 50L * (i + 1), TimeUnit.MILLISECONDS);
        }
    }

    private void reply(byte command, int status) {
        // Command and a single status byte, through the same cipher as a full reply.
        send(command, ByteBuffer.allocate(1).put((byte) status));
    }

    /**
     * Notifies the reply on RX: what the link carries of it (19 bytes after the type in the
     * clear, 15 with AES), through the cipher.
     */
    private void send(byte command, ByteBuffer payload) {
        // Only the bytes written so far count, capped at 19 on a plain link and 15 over AES: the
        // 18-byte IV reply passes whole, and anything past the cap is dropped.
        byte[] body = Arrays.copyOf(payload.array(), Math.min(payload.position(), plain() ? 19 : 15));
        byte[] frame = cipher.encrypt(command, body);
        // The value is set on rx as well as passed in the call, for code that reads it from the
        // characteristic; the callback runs directly on the device thread.
        rx.setValue(frame);
        app.onCharacteristicChanged(gatt, rx, frame);
    }
}
