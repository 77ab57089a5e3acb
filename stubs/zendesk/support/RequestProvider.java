/*
 * Stand-in for Zendesk's SDK part zendesk.support.RequestProvider: keeps the created requests in
 * memory, each with the identity current at creation, and answers at once.
 */
package zendesk.support;

import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zendesk.core.Identity;
import zendesk.core.Zendesk;

public class RequestProvider {

    private final UploadProvider uploadProvider;
    private final List<Request> requests = new ArrayList<>();
    private long nextRequestId = 1;

    RequestProvider(UploadProvider uploadProvider) {
        this.uploadProvider = uploadProvider;
    }

    /**
     * Fails, keeping nothing, when a token names no kept upload.
     */
    public synchronized void createRequest(CreateRequest createRequest, ZendeskCallback<Request> callback) {
        List<Attachment> attachments = new ArrayList<>();
        for (String token : createRequest.getAttachments()) {
            UploadResponse upload = uploadProvider.getUpload(token);
            if (upload == null) {
                callback.onError(() -> "Unknown attachment token: " + token);
                return;
            }
            attachments.add(upload.getAttachment());
        }
        Request request = new Request(String.valueOf(nextRequestId++), Zendesk.INSTANCE.getIdentity(),
                createRequest, attachments);
        requests.add(request);
        callback.onSuccess(request);
    }

    /**
     * Answers the kept requests of the current identity, oldest first.
     */
    public synchronized void getAllRequests(ZendeskCallback<List<Request>> callback) {
        Identity identity = Zendesk.INSTANCE.getIdentity();
        List<Request> own = new ArrayList<>();
        for (Request request : requests) {
            if (Objects.equals(identity, request.getRequester())) {
                own.add(request);
            }
        }
        callback.onSuccess(own);
    }

    /**
     * Finds a kept request of the current identity.
     */
    public synchronized void getRequest(String requestId, ZendeskCallback<Request> callback) {
        Identity identity = Zendesk.INSTANCE.getIdentity();
        for (Request request : requests) {
            if (request.getId().equals(requestId) && Objects.equals(identity, request.getRequester())) {
                callback.onSuccess(request);
                return;
            }
        }
        callback.onError(() -> "No request " + requestId);
    }
}
