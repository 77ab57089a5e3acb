/*
 * Stand-in for Zendesk's SDK part zendesk.core.PushRegistrationProvider: keeps the push token
 * registered for the current identity in memory and answers at once.
 */
package zendesk.core;

import com.zendesk.service.ZendeskCallback;

public class PushRegistrationProvider {

    private String deviceIdentifier;

    public synchronized void registerWithDeviceIdentifier(String identifier, ZendeskCallback<String> callback) {
        if (Zendesk.INSTANCE.getIdentity() == null) {
            callback.onError(() -> "No identity set");
            return;
        }
        deviceIdentifier = identifier;
        callback.onSuccess(identifier);
    }

    public synchronized void unregisterDevice(ZendeskCallback<Void> callback) {
        if (deviceIdentifier == null) {
            callback.onError(() -> "No device registered");
            return;
        }
        deviceIdentifier = null;
        callback.onSuccess(null);
    }
}
