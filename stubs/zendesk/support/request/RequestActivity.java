/*
 * Stand-in for Zendesk's SDK part zendesk.support.request.RequestActivity: shows the kept request
 * named by its RequestConfiguration (subject, description, tags, custom field values,
 * attachments), reloading it when Support.refreshRequest names it while it is shown.
 */
package zendesk.support.request;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

import zendesk.configurations.Screens;
import zendesk.support.Attachment;
import zendesk.support.CustomField;
import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.Support;

/**
 * Shows the request named by its RequestConfiguration as read-only text lines, reloaded on each
 * resume and when refreshShown names it. This differs from the Zendesk SDK, whose request screen
 * shows the conversation and lets the user reply: here there is no message thread and no reply
 * box.
 */
public class RequestActivity extends Activity {

    private static volatile RequestActivity shown;

    private String requestId;
    private LinearLayout content;

    public static RequestConfiguration.Builder builder() {
        return new RequestConfiguration.Builder();
    }

    /**
     * Reloads the shown request screen if it shows this request; true if it does.
     */
    public static boolean refreshShown(String requestId) {
        RequestActivity activity = shown;
        if (activity == null || !requestId.equals(activity.requestId)) {
            return false;
        }
        activity.runOnUiThread(activity::load);
        return true;
    }

    /**
     * Subject, id, tags, custom field values and attachment names, one per line.
     */
    public static String describe(Request request) {
        List<String> values = new ArrayList<>();
        for (CustomField field : request.getCustomFields()) {
            values.add(field.getValue());
        }
        List<String> names = new ArrayList<>();
        for (Attachment attachment : request.getAttachments()) {
            names.add(attachment.getFileName());
        }
        return request.getSubject() + " (#" + request.getId() + ")"
                + "\nTags: " + TextUtils.join(", ", request.getTags())
                + "\nFields: " + TextUtils.join(", ", values)
                + "\nAttachments: " + TextUtils.join(", ", names);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RequestConfiguration config = Screens.find(Screens.configurations(this), RequestConfiguration.class);
        requestId = config != null ? config.getRequestId() : null;
        LinearLayout page = Screens.page(this, "Request");
        content = Screens.addColumn(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = this;
        load();
    }

    @Override
    protected void onPause() {
        if (shown == this) {
            shown = null;
        }
        super.onPause();
    }

    private void load() {
        content.removeAllViews();
        ProviderStore provider = Support.INSTANCE.provider();
        if (provider == null) {
            Screens.addText(content, "Support is not initialized");
            return;
        }
        if (requestId == null) {
            Screens.addText(content, "No request given");
            return;
        }
        provider.requestProvider().getRequest(requestId, new ZendeskCallback<Request>() {
            @Override
            public void onSuccess(Request request) {
                Screens.addText(content, describe(request));
                Screens.addText(content, request.getDescription());
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Screens.addText(content, errorResponse.getReason());
            }
        });
    }
}
