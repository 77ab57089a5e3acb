/*
 * Stand-in for Zendesk's SDK part zendesk.messaging.MessagingActivity: shows the messages of the
 * first configured engine and sends typed ones to it.
 */
package zendesk.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import zendesk.configurations.Screens;

public class MessagingActivity extends Activity {

    private Engine engine;
    private LinearLayout transcript;

    public static MessagingConfiguration.Builder builder() {
        return new MessagingConfiguration.Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessagingConfiguration config = Screens.find(Screens.configurations(this), MessagingConfiguration.class);
        if (config == null || config.getEngines().isEmpty()) {
            Screens.addText(Screens.page(this, "Messaging"), "No engine given");
            return;
        }
        // Only the first engine is used here, while the SDK's messaging screen lets the user
        // choose when it is given several engines.
        engine = config.getEngines().get(0);

        LinearLayout page = Screens.page(this, engine.getName());
        transcript = Screens.addColumn(page);

        EditText input = new EditText(this);
        page.addView(input);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (!text.isEmpty()) {
                engine.sendMessage(text);
                input.setText("");
                load();
            }
        });
        page.addView(send);
        load();
    }

    private void load() {
        transcript.removeAllViews();
        for (String message : engine.getMessages()) {
            Screens.addText(transcript, message);
        }
    }
}
