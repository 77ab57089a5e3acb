/*
 * Stand-in for Zendesk's SDK part zendesk.core.Zendesk: keeps the help desk URL given to init and
 * the current identity in memory for the whole process, and hands out the core providers once
 * initialized.
 */
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();
    private String zendeskUrl;
    private Identity identity;

    /**
     * This stub ignores context, applicationId and oauthClientId; the SDK needs both ids to reach
     * the account.
     */
    public synchronized void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
    }

    public synchronized boolean isInitialized() {
        return zendeskUrl != null;
    }

    public synchronized String getZendeskUrl() {
        return zendeskUrl;
    }

    public synchronized void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public synchronized Identity getIdentity() {
        return identity;
    }

    /**
     * Null until init has run.
     */
    public synchronized ProviderStore provider() {
        return isInitialized() ? providerStore : null;
    }
}
