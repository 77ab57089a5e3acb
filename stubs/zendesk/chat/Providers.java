/*
 * Stand-in for Zendesk's SDK part zendesk.chat.Providers: the chat providers, one of each for the
 * process.
 */
package zendesk.chat;

public class Providers {

    private final PushNotificationsProvider pushNotificationsProvider = new PushNotificationsProvider();

    public PushNotificationsProvider pushNotificationsProvider() {
        return pushNotificationsProvider;
    }
}
