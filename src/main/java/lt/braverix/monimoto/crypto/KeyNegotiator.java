/*
 * Runs a two-step handshake over BleController that configures the shared
 * MonimotoMessages.secureChannel. startNegotiation sends a version request, and handleResponse is
 * fed each parsed reply. Once a bondless firmware version is accepted, it requests the AES IV and
 * hands that IV to setupKeys, with the device access key when the key type is nonzero. step
 * records progress: -1 is idle, and 0 or 1 is the reply being awaited. Any failure resets step and
 * puts the channel back in unencrypted mode.
 */
package lt.braverix.monimoto.crypto;

import android.util.Log;

import java.util.Map;

import lt.braverix.monimoto.BleController;
import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.MonimotoMessages;
import lt.braverix.monimoto.rdb.Device;

public class KeyNegotiator {

    /**
     * Must be set before the IV reply arrives, or the exchange aborts at that step.
     */
    public DeviceController deviceController;

    /**
     * Only its length is used, as the upper bound for valid steps.
     */
    private byte[] commands = { MonimotoMessages.MC_VERSION, MonimotoMessages.MC_GETAESIV };
    private Integer step = -1;
    private BleController bleTransport;

    public KeyNegotiator(BleController transport) {
        this.bleTransport = transport;
    }

    /**
     * Always returns false, so handleResponse can return it to end the exchange; resetCipher
     * passes an IV that is not 16 bytes, which puts the channel in empty mode.
     */
    private boolean finishNegotiation(Boolean resetCipher) {
        Log.i("CONNN", "2X - negotiation done");
        resetStep();
        if (resetCipher) {
            MonimotoMessages.secureChannel.setupKeys(new byte[]{}, null);
        }
        return false;
    }

    /**
     * Sends the command for the current step; step 1 carries the device's registered flag, false
     * when no deviceController is set.
     */
    private boolean advanceStep() {
        if (!isStepValid()) return false;
        switch (step) {
            case 0:
                bleTransport.sendCommand(MonimotoMessages.buildGetVersion(), "negotiate_version");
                break;
            case 1:
                Boolean devReg = false;
                if (deviceController != null) {
                    devReg = deviceController.getRegistered();
                }
                bleTransport.sendCommand(MonimotoMessages.buildGetAesIv(devReg), "negotiate_iv");
                break;
        }
        return true;
    }

    public boolean isStepValid() {
        return step >= 0 && step < commands.length;
    }

    /**
     * @param response - parsed response from command sent
     * @return true if we should continue exchange
     */
    public boolean handleResponse(byte[] bytes, Map response) {

        // Replies arriving while idle are ignored. The map must hold Integer success and command
        // values; a missing value or a nonzero success aborts and drops encryption.
        if (!isStepValid()) return false;
        Integer success = (Integer)response.get("success");
        Integer command = (Integer)response.get("command");

        if (success == null || command == null) return finishNegotiation(true);
        if (success != 0) return finishNegotiation(true);

        // Commands other than these two fall through and return true without changing step, so the
        // negotiator keeps waiting.
        switch (command.byteValue()) {
            case MonimotoMessages.MC_GETAESIV: {
                Log.i("CONNN", "22 - got MC_GETAESIV");
                Integer type = (Integer) response.get("type");
                byte[] iv = (byte[]) response.get("ivb");
                if (type == null || iv == null) {
                    Log.i("CONNN", "22 -> Failed for type(" + type + ") key: ");
                    return finishNegotiation(true);
                }
                byte[] acc = null;
                if (deviceController == null) {
                    Log.i("CONNN", "22 -> Failed  deviceController has been reset. ");
                    return finishNegotiation(true);
                } else {
                    Log.i("CONNN", "22 - setting key of type " + type);
                    // Type 0 leaves acc null, so setKey falls back to defaultKey; any other type
                    // uses the access key decoded from hex.
                    if (type != 0) {
                        String access = deviceController.getAccessKey();
                        acc = MonimotoMessages.hexToBytes(access);
                    }
                }
                    MonimotoMessages.secureChannel.setupKeys(iv, acc);
                // Negotiation is complete; false tells the caller to stop the exchange while the
                // new keys stay in place.
                return finishNegotiation(false);
            }
            case MonimotoMessages.MC_VERSION:
                Log.i("CONNN", "22 - got MC_VERSION");
                String ver = (String) response.get("firmware");
                if (ver == null) return finishNegotiation(true);
                // Only firmware that Device.isBondless accepts moves on to key exchange.
                if (!Device.isBondless(ver)) return finishNegotiation(true);
                // Moves to step 1 and sends the IV request; the true returned below keeps the
                // exchange going.
                step ++;
                advanceStep();
                break;
        }

        Log.i("CONNN", "22 - continuing negotiation");
        return true;
    }

    public void resetStep() {
        step = -1;
    }

    /**
     * Must be called first, since handleResponse ignores replies while step is -1.
     */
    public void startNegotiation() {
        step = 0;
        advanceStep();
    }
}
