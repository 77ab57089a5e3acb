/*
 * Stand-in for the deep-link receiver of Zendesk's SDK (zendesk.support.request): starts the up
 * activity and the request screen above it, as RequestConfiguration.Builder.deepLinkIntent set
 * them.
 */
package zendesk.support.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RequestDeepLinkReceiver extends BroadcastReceiver {

    static final String EXTRA_UP_INTENT = "zendesk.support.request.UP_INTENT";
    static final String EXTRA_REQUEST_INTENT = "zendesk.support.request.REQUEST_INTENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent upIntent = intent.getParcelableExtra(EXTRA_UP_INTENT);
        Intent requestIntent = intent.getParcelableExtra(EXTRA_REQUEST_INTENT);
        context.startActivities(new Intent[]{upIntent, requestIntent});
    }
}
