/*
 * Stand-in for the engine type of Zendesk's SDK (zendesk.messaging): a conversation the messaging
 * screen shows and sends to.
 */
package zendesk.messaging;

import java.io.Serializable;
import java.util.List;

public interface Engine extends Serializable {

    String getName();

    /**
     * Messages sent so far, oldest first.
     */
    List<String> getMessages();

    void sendMessage(String text);
}
