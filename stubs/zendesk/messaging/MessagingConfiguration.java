/*
 * Stand-in for Zendesk's SDK part zendesk.messaging.MessagingConfiguration: the engines the
 * messaging screen talks to.
 */
package zendesk.messaging;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendesk.configurations.Configuration;
import zendesk.configurations.Screens;

public class MessagingConfiguration implements Configuration {

    private final ArrayList<Engine> engines;

    MessagingConfiguration(List<Engine> engines) {
        this.engines = new ArrayList<>(engines);
    }

    public List<Engine> getEngines() {
        return engines;
    }

    public static class Builder {

        private List<Engine> engines = new ArrayList<>();

        public Builder withEngines(Engine... engines) {
            this.engines = Arrays.asList(engines);
            return this;
        }

        public void show(Context context, Configuration... configurations) {
            Screens.show(context, MessagingActivity.class, new MessagingConfiguration(engines), configurations);
        }
    }
}
