/*
 * Stand-in for Zendesk's SDK part zendesk.support.Support: hands out the support providers, which
 * keep their data in memory for the whole process, once initialized with an initialized core, and
 * keeps the help centre locale.
 */
package zendesk.support;

import android.content.Context;

import java.util.Locale;

import zendesk.core.Zendesk;
import zendesk.support.request.RequestActivity;

public enum Support {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();
    private boolean initialized;
    private Locale helpCenterLocaleOverride;

    public synchronized void init(Zendesk zendesk) {
        initialized = zendesk.isInitialized();
    }

    /**
     * Null until init has run with an initialized core.
     */
    public synchronized ProviderStore provider() {
        return initialized ? providerStore : null;
    }

    public synchronized void setHelpCenterLocaleOverride(Locale locale) {
        helpCenterLocaleOverride = locale;
    }

    public synchronized Locale getHelpCenterLocaleOverride() {
        return helpCenterLocaleOverride;
    }

    /**
     * Reloads the request screen when it is showing this request; true if it was.
     */
    public boolean refreshRequest(String requestId, Context context) {
        return RequestActivity.refreshShown(requestId);
    }
}
