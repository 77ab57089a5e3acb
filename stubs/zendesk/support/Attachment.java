/*
 * Stand-in for Zendesk's SDK part zendesk.support.Attachment: an uploaded file as the upload
 * provider keeps it, with its bytes.
 */
package zendesk.support;

public class Attachment {

    private final Long id;
    private final String fileName;
    private final String contentType;
    private final String contentUrl;
    private final byte[] bytes;

    Attachment(Long id, String fileName, String contentType, String contentUrl, byte[] bytes) {
        this.id = id;
        this.fileName = fileName;
        this.contentType = contentType;
        this.contentUrl = contentUrl;
        this.bytes = bytes;
    }

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public Long getSize() {
        return (long) bytes.length;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
