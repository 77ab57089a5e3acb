/*
 * Notifies a listener when newer firmware is found and when the update screen is about to open.
 */
package lt.braverix.monimoto.dfu;

public interface FirmwareUpdateCallback {
    void onUpdateAvailable();
    void onUpdateStarting();
}
