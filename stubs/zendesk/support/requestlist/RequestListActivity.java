/*
 * Stand-in for Zendesk's SDK part zendesk.support.requestlist.RequestListActivity: lists the kept
 * requests of the current identity (subject, tags, custom field values, attachment names) from the
 * request provider; tapping one opens it on the request screen.
 */
package zendesk.support.requestlist;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

import zendesk.configurations.Configuration;
import zendesk.configurations.Screens;
import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.Support;
import zendesk.support.request.RequestActivity;
import zendesk.support.request.RequestConfiguration;

/**
 * Lists the requests from the request provider as plain text rows built by
 * RequestActivity.describe, and a tap on a row opens it on the request screen. This differs from
 * the Zendesk SDK's request list, which draws its own styled rows.
 */
public class RequestListActivity extends Activity {

    private LinearLayout list;

    public static RequestListConfiguration.Builder builder() {
        return new RequestListConfiguration.Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = Screens.page(this, "My requests");
        list = Screens.addColumn(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        list.removeAllViews();
        ProviderStore provider = Support.INSTANCE.provider();
        if (provider == null) {
            Screens.addText(list, "Support is not initialized");
            return;
        }
        provider.requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> requests) {
                if (requests.isEmpty()) {
                    Screens.addText(list, "No requests");
                }
                for (Request request : requests) {
                    TextView row = Screens.addText(list, RequestActivity.describe(request));
                    row.setOnClickListener(v -> open(request.getId()));
                }
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Screens.addText(list, errorResponse.getReason());
            }
        });
    }

    /**
     * The request screen gets this screen's other configurations after its own.
     */
    private void open(String requestId) {
        List<Configuration> others = new ArrayList<>(Screens.configurations(this));
        others.removeIf(configuration -> configuration instanceof RequestListConfiguration);
        startActivity(Screens.intent(this, RequestActivity.class,
                new RequestConfiguration.Builder().withRequestId(requestId).config(), others));
    }
}
