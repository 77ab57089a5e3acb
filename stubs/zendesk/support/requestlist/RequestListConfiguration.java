/*
 * Stand-in for Zendesk's SDK part zendesk.support.requestlist.RequestListConfiguration: opens the
 * request list screen.
 */
package zendesk.support.requestlist;

import android.content.Context;

import zendesk.configurations.Configuration;
import zendesk.configurations.Screens;

public class RequestListConfiguration implements Configuration {

    public static class Builder {

        public void show(Context context, Configuration... configurations) {
            Screens.show(context, RequestListActivity.class, new RequestListConfiguration(), configurations);
        }
    }
}
