/*
 * Stand-in for Zendesk's SDK part zendesk.chat.ChatConfiguration: chat settings for the messaging
 * screen; the app sets none.
 */
package zendesk.chat;

import zendesk.configurations.Configuration;

public class ChatConfiguration implements Configuration {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Offers none of the SDK builder's chat options.
     */
    public static class Builder {

        public ChatConfiguration build() {
            return new ChatConfiguration();
        }
    }
}
