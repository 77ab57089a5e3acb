/*
 * Stand-in for Zendesk's SDK part zendesk.support.UploadResponse: the token of a kept upload and
 * its attachment.
 */
package zendesk.support;

public class UploadResponse {

    private final String token;
    private final Attachment attachment;

    UploadResponse(String token, Attachment attachment) {
        this.token = token;
        this.attachment = attachment;
    }

    public String getToken() {
        return token;
    }

    public Attachment getAttachment() {
        return attachment;
    }
}
