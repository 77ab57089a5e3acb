/*
 * Stand-in for Zendesk's SDK part zendesk.support.UploadProvider: reads each uploaded file and
 * keeps its name, MIME type and bytes in memory under a new token, answering at once.
 */
package zendesk.support;

import android.net.Uri;

import com.zendesk.service.ZendeskCallback;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import zendesk.core.Zendesk;

public class UploadProvider {

    private final Map<String, UploadResponse> uploads = new LinkedHashMap<>();
    private long nextAttachmentId = 1;

    public synchronized void uploadAttachment(String fileName, File file, String mimeType,
                                              ZendeskCallback<UploadResponse> callback) {
        if (!file.isFile()) {
            callback.onError(() -> "No such file: " + file);
            return;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            callback.onError(() -> "Cannot read " + file + ": " + e.getMessage());
            return;
        }
        // The token and content URL are made here on the device, while the SDK's UploadProvider
        // sends the file to the Zendesk server and gets both back from it.
        String token = UUID.randomUUID().toString().replace("-", "");
        String contentUrl = Zendesk.INSTANCE.getZendeskUrl() + "/attachments/token/" + token
                + "/?name=" + Uri.encode(fileName);
        Attachment attachment = new Attachment(nextAttachmentId++, fileName, mimeType, contentUrl, bytes);
        UploadResponse upload = new UploadResponse(token, attachment);
        uploads.put(token, upload);
        callback.onSuccess(upload);
    }

    /**
     * Answers every kept upload, oldest first.
     */
    public synchronized void getAllUploads(ZendeskCallback<List<UploadResponse>> callback) {
        callback.onSuccess(new ArrayList<>(uploads.values()));
    }

    synchronized UploadResponse getUpload(String token) {
        return uploads.get(token);
    }
}
