/*
 * Uploads a batch of diagnostic files from the app cache to Zendesk Support and then files one
 * support request that carries every successfully uploaded file as an attachment. uploadFiles sets
 * a pending counter and starts one upload per file. Each upload callback, whether success or
 * error, lowers the counter and calls submitRequest, which acts only when the counter reaches
 * zero. The request is built from app, OS, model and firmware details plus the collected
 * attachment tokens. The outcome goes to the optional UploadListener as a progress status, then a
 * null status and a final message.
 */
package lt.braverix.monimoto.support;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.monimoto.android.R;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.rdb.Device;

import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.Request;
import zendesk.support.RequestProvider;
import zendesk.support.Support;
import zendesk.support.UploadProvider;
import zendesk.support.UploadResponse;

public class DiagnosticUploader {

    /**
     * setStatus receives a progress text, or null once the batch is over; showMessage receives the
     * final success or failure text.
     */
    public interface UploadListener {
        void setStatus(String status);

        void showMessage(String message);
    }

    private UploadProvider uploadProvider;
    private RequestProvider requestProvider;
    private UploadListener listener;

    private Context context;
    /**
     * Number of uploads started by uploadFiles whose callback has not arrived yet; submitRequest
     * does nothing until it is zero.
     */
    private int pendingUploads;

    /**
     * Tokens returned by successful uploads, used as the request's attachments and cleared when
     * the request call answers.
     */
    private List<String> attachmentTokens;

    public DiagnosticUploader(Context context, UploadListener listener) {
        this.context = context;
        this.listener = listener;
        this.attachmentTokens = new ArrayList<>();

        initProviders();
    }

    private CreateRequest buildRequest() {

        CreateRequest request = new CreateRequest();
        request.setDescription("Acme diagnostic files");
        request.setSubject("Diagnostic data");

        List<String> tags = new ArrayList<>();

        tags.add("android");
        tags.add("diagnostic");
        tags.add("files");
        tags.add("1.11.7-prod-298");

        String androidVersion = Build.VERSION.RELEASE;
        tags.add(androidVersion);
        String model = Build.MODEL;
        // Spaces become hyphens and parentheses become underscores, so "Moto G (5)" becomes
        // "Moto-G-_5_"; the custom field keeps the untouched model string.
        tags.add(model.replace(" ", "-").replace("(", "_").replace(")", "_"));

        // With no device loaded or an invalid record, the firmware tag and custom field are both
        // empty strings.
        Device dev = DeviceController.getInstance(context).device;
        String fw = "";
        if (dev != null && dev.isValid()) {
            fw = dev.realmGet$fwVersfion();
        }
        tags.add(fw);

        request.setTags(tags);

        List<CustomField> customFields = new ArrayList<>();
        //app version
        customFields.add(new CustomField(1500002487682L, "1.11.7-prod-298"));
        //android os version
        customFields.add(new CustomField(1500002489742L, androidVersion));
        //phone model
        customFields.add(new CustomField(1500002451381L, model));
        //fw version
        customFields.add(new CustomField(1500002452981L, fw));

        request.setCustomFields(customFields);

        request.setAttachments(attachmentTokens);
        return request;
    }


    /**
     * Called once per finished upload. With three files, the first two calls find the counter at 2
     * and 1 and return. The third finds 0 and either creates the request or, when no upload
     * produced a token, reports failure.
     */
    private void submitRequest() {

        // the request is created only once every started upload has finished
        if (isUploadComplete() && attachmentTokens.size() > 0) {
            CreateRequest request = buildRequest();

            requestProvider.createRequest(request, new ZendeskCallback<Request>() {
                @Override
                public void onSuccess(Request request) {
                    Log.d("Zendesk", "Diagnastics request created");
                    // Clearing on both outcomes keeps tokens from this batch out of any later
                    // request.
                    attachmentTokens.clear();

                    notifyResult(context.getString(R.string.uploading_diagnostic_succeeded));
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    Log.d("Zendesk", "Diagnastics request Failed! " + errorResponse.getReason());
                    attachmentTokens.clear();
                    notifyResult(context.getString(R.string.uploading_diagnostic_failed));
                }
            });
        } else if (isUploadComplete()) {
            // No file reached the server, so there is nothing to attach.
            notifyResult(context.getString(R.string.uploading_diagnostic_failed));
        }
    }

    /**
     * Both providers are fetched once, at construction, from the Support singleton.
     */
    private void initProviders() {
        uploadProvider = Support.INSTANCE.provider().uploadProvider();
        this.requestProvider = Support.INSTANCE.provider().requestProvider();
    }


    private boolean isUploadComplete() {
        return pendingUploads == 0;
    }

    private void notifyStatus(String status) {
        if (listener != null)
            listener.setStatus(status);
    }

    /**
     * The null status comes before the message so the listener can end its progress display first.
     */
    private void notifyResult(String message) {
        if (listener != null) {
            listener.setStatus(null);
            listener.showMessage(message);
        }

    }

    /**
     * Names are resolved inside the app cache directory; an empty list starts no uploads and
     * reports a failure at once.
     */
    public void uploadFiles(List<String> fileNames) {

        if (fileNames.isEmpty()) {
            notifyResult(context.getString(R.string.uploading_diagnostic_failed));
            return;
        }
        // A fresh list per batch keeps tokens from an earlier batch out of this request.
        attachmentTokens = new ArrayList<>();
        notifyStatus(context.getString(R.string.uploading_diagnostic_files));
        // Every file is counted before any upload starts, so a callback that answers at once
        // cannot bring the count to zero early; each file's callback takes one away.
        pendingUploads = fileNames.size();
        for (String fileName : fileNames) {
            File attachment = new File(context.getCacheDir() + File.separator + fileName);
            uploadProvider.uploadAttachment(fileName, attachment, "data/bin", new ZendeskCallback<UploadResponse>() {

                @Override
                public void onSuccess(UploadResponse uploadResponse) {
                    String url;
                    // A success without an attachment still counts as finished but adds no token.
                    // If every response is like this, submitRequest reports failure.
                    if (uploadResponse != null && uploadResponse.getAttachment() != null) {
                        attachmentTokens.add(uploadResponse.getToken());
                        url = uploadResponse.getAttachment().getContentUrl();
                        Log.d("Zendesk", String.format("onSuccess: file uploaded: %s", url));
                    } else {
                        Log.d("Zendesk", "onSuccess: file success, no attachment???");
                    }

                    pendingUploads--;
                    submitRequest();
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    // A failed file only lowers the count, so the request still goes out with the
                    // files that did succeed.
                    Log.d("Zendesk", "Diagnastics file upload failed! " + errorResponse.getReason());
                    pendingUploads--;
                    submitRequest();
                }
            });
        }
    }

}
