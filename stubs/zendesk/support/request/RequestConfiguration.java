/*
 * Stand-in for Zendesk's SDK part zendesk.support.request.RequestConfiguration: the tags and custom
 * fields for requests made from the support screens, and the request the request screen shows.
 */
package zendesk.support.request;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendesk.configurations.Configuration;
import zendesk.configurations.Screens;
import zendesk.support.CustomField;

public class RequestConfiguration implements Configuration {

    private final ArrayList<String> tags;
    private final ArrayList<CustomField> customFields;
    private final String requestId;

    RequestConfiguration(List<String> tags, List<CustomField> customFields, String requestId) {
        this.tags = new ArrayList<>(tags);
        this.customFields = new ArrayList<>(customFields);
        this.requestId = requestId;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {

        private List<String> tags = new ArrayList<>();
        private List<CustomField> customFields = new ArrayList<>();
        private String requestId;

        public Builder withTags(String... tags) {
            this.tags = Arrays.asList(tags);
            return this;
        }

        public Builder withCustomFields(List<CustomField> customFields) {
            this.customFields = customFields;
            return this;
        }

        public Builder withRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Configuration config() {
            return new RequestConfiguration(tags, customFields, requestId);
        }

        /**
         * A broadcast intent (for a PendingIntent) that opens the request screen with this
         * configuration followed by the given ones, on top of upIntent.
         */
        public Intent deepLinkIntent(Context context, List<Configuration> configurations, Intent upIntent) {
            Intent requestIntent = Screens.intent(context, RequestActivity.class, config(), configurations);
            return new Intent(context, RequestDeepLinkReceiver.class)
                    .putExtra(RequestDeepLinkReceiver.EXTRA_UP_INTENT, upIntent)
                    .putExtra(RequestDeepLinkReceiver.EXTRA_REQUEST_INTENT, requestIntent);
        }
    }
}
