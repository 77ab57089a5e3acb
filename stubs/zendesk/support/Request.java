/*
 * Stand-in for Zendesk's SDK part zendesk.support.Request: a request as the request provider keeps
 * it, with the user who made it and its attachment tokens resolved to the uploads.
 */
package zendesk.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zendesk.core.Identity;

public class Request {

    private final String id;
    private final Identity requester;
    private final String subject;
    private final String description;
    private final List<String> tags;
    private final List<CustomField> customFields;
    private final List<Attachment> attachments;

    Request(String id, Identity requester, CreateRequest createRequest, List<Attachment> attachments) {
        this.id = id;
        this.requester = requester;
        this.subject = createRequest.getSubject();
        this.description = createRequest.getDescription();
        this.tags = Collections.unmodifiableList(new ArrayList<>(createRequest.getTags()));
        this.customFields = Collections.unmodifiableList(new ArrayList<>(createRequest.getCustomFields()));
        this.attachments = Collections.unmodifiableList(attachments);
    }

    public String getId() {
        return id;
    }

    Identity getRequester() {
        return requester;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }
}
