/*
 * Stand-in for Zendesk's SDK part zendesk.chat.PushNotificationsProvider: keeps the push token
 * registered for chat in memory.
 */
package zendesk.chat;

public class PushNotificationsProvider {

    private String pushToken;

    public synchronized void registerPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
