/*
 * Stand-in for Zendesk's SDK part zendesk.core.ProviderStore: the core providers, one of each for
 * the process.
 */
package zendesk.core;

public class ProviderStore {

    private final PushRegistrationProvider pushRegistrationProvider = new PushRegistrationProvider();

    public PushRegistrationProvider pushRegistrationProvider() {
        return pushRegistrationProvider;
    }
}
