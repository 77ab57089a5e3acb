/*
 * Stand-in for Zendesk's SDK part zendesk.chat.Chat: hands out the chat providers once initialized
 * and keeps the visitor's chat messages in memory for the whole process.
 */
package zendesk.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public enum Chat {
    INSTANCE;

    private final Providers providers = new Providers();
    private final List<String> messages = new ArrayList<>();
    private boolean initialized;

    public synchronized void init(Context context, String accountKey, String applicationId) {
        // The account key and application id are ignored, and no connection to Zendesk is made.
        initialized = true;
    }

    /**
     * Null until init has run.
     */
    public synchronized Providers providers() {
        return initialized ? providers : null;
    }

    synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    synchronized void addMessage(String text) {
        messages.add(text);
    }
}
