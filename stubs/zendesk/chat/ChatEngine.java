/*
 * Stand-in for Zendesk's SDK part zendesk.chat.ChatEngine: the chat conversation for the messaging
 * screen, kept by Chat.
 */
package zendesk.chat;

import java.util.List;

import zendesk.messaging.Engine;

public class ChatEngine implements Engine {

    public static Engine engine() {
        return new ChatEngine();
    }

    @Override
    public String getName() {
        return "Chat";
    }

    @Override
    public List<String> getMessages() {
        return Chat.INSTANCE.getMessages();
    }

    @Override
    public void sendMessage(String text) {
        Chat.INSTANCE.addMessage(text);
    }
}
