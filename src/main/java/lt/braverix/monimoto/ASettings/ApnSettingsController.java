/*
 * Fetches the three APN text blocks from the device one request at a time and writes them back the
 * same way, with each next step started by the device's answer to the last. requestSettings asks
 * for block 0; onDataReceived stores each answer and asks for the next until block 2 arrives, and
 * hasReceivedAll reports when all three are in. saveSettings queues three texts and sends the
 * first; onChunkAcknowledged sends the next only after the block in flight is acknowledged, and
 * isSendComplete becomes true after the third. The pin chosen when a read or write starts is used
 * for all of its later blocks.
 */
package lt.braverix.monimoto.ASettings;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import lt.braverix.monimoto.BleController;
import lt.braverix.monimoto.MonimotoMessages;
import lt.braverix.monimoto.crypto.BleCipher;

/**
 * Reads and writes the device's APN name, user and password, one block each. Block n is read with
 * a 0x7f request of type n and written as queued command n; the device answers with n as the
 * queue number. A null pin means the pin given to the constructor.
 */
public class ApnSettingsController {
    public Context context;
    public BleController controller;
    private String pin;
    /**
     * Index of the block being written, from 0 to 2; it becomes 3 once the last one is
     * acknowledged.
     */
    private int block = 0;
    private String[] sendBlocks;

    public String receivedBlockOne;
    public String receivedBlockTwo;
    public String receivedBlockThree;

    public ApnSettingsController(Context context, BleController controller, String pin) {
        this.context = context;
        this.controller = controller;
        this.pin = pin;
    }

    private String pinOr(String override) {
        return override != null ? override : pin;
    }

    /**
     * Ends any write in progress: acknowledgements are ignored from here until saveSettings starts
     * a new one.
     */
    public void reset() {
        block = 0;
        sendBlocks = null;
    }

    public void requestSettings(String pinOverride) {
        reset();
        // Cleared so that hasReceivedAll stays false until all three answers of this read have
        // arrived.
        receivedBlockOne = null;
        receivedBlockTwo = null;
        receivedBlockThree = null;
        // The override replaces the stored pin, so the follow-up requests sent from onDataReceived
        // use it too.
        pin = pinOr(pinOverride);
        controller.requestApnSettings(pin, (byte) 0);
    }

    public void onDataReceived(Map data) {
        byte number = ((byte[]) data.get("queuenumber"))[0];
        String text = (String) data.get("sdata");
        // A missing text counts as an empty block, so hasReceivedAll can still become true.
        if (text == null) text = "";
        Log.d("apnsettings", "block " + number + " " + text);
        switch (number) {
            case 0:
                receivedBlockOne = text;
                break;
            case 1:
                receivedBlockTwo = text;
                break;
            case 2:
                receivedBlockThree = text;
                break;
        }
        // Answers 0 and 1 each ask for the following block, and answer 2 ends the chain.
        if (number < 2) {
            controller.requestApnSettings(pin, (byte) (number + 1));
        }
    }

    public boolean hasReceivedAll() {
        return receivedBlockOne != null && receivedBlockTwo != null && receivedBlockThree != null;
    }

    /**
     * Each text is cut to what one block carries: 16 bytes on a plain link, 13 with AES.
     */
    public void saveSettings(String pinOverride, String name, String user, String password) {
        pin = pinOr(pinOverride);
        sendBlocks = new String[]{name, user, password};
        block = 0;
        sendBlock();
    }

    private void sendBlock() {
        // Example: a 20-byte name goes out as its first 16 bytes on a plain link and as its first
        // 13 under AES.
        int max = MonimotoMessages.secureChannel.getMode() == BleCipher.CipherMode.empty ? 16 : 13;
        byte[] text = sendBlocks[block].getBytes();
        byte[] payload = new byte[Math.min(text.length, max)];
        System.arraycopy(text, 0, payload, 0, payload.length);
        controller.setApnSettings(pin, (byte) block, payload);
    }

    public void onChunkAcknowledged(Map data) {
        // Acknowledgements that arrive when no write is under way are ignored.
        if (sendBlocks == null) return;
        byte number = ((byte[]) data.get("queuenumber"))[0];
        // An acknowledgement for any other block, such as a repeat, is ignored, so no block is
        // skipped.
        if (number != block) return;
        block++;
        if (!isSendComplete()) {
            sendBlock();
        }
    }

    public boolean isSendComplete() {
        return sendBlocks != null && block >= sendBlocks.length;
    }
}
