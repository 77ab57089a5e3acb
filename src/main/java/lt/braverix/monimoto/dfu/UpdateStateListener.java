/*
 * Receives whether a firmware update is available after each check, including failed ones.
 */
package lt.braverix.monimoto.dfu;

public interface UpdateStateListener {
    void onUpdateStateChanged(Boolean state);
}
