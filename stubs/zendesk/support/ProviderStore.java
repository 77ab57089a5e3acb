/*
 * Stand-in for Zendesk's SDK part zendesk.support.ProviderStore: the support providers, one of
 * each for the process.
 */
package zendesk.support;

public class ProviderStore {

    private final UploadProvider uploadProvider = new UploadProvider();
    private final RequestProvider requestProvider = new RequestProvider(uploadProvider);

    public UploadProvider uploadProvider() {
        return uploadProvider;
    }

    public RequestProvider requestProvider() {
        return requestProvider;
    }
}
