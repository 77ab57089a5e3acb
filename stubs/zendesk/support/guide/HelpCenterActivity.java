/*
 * Stand-in for Zendesk's SDK part zendesk.support.guide.HelpCenterActivity: a plain page naming
 * the help centre address and locale, with a button to the user's requests when the configuration
 * asks for it.
 */
package zendesk.support.guide;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zendesk.configurations.Configuration;
import zendesk.configurations.Screens;
import zendesk.core.Zendesk;
import zendesk.support.Support;
import zendesk.support.requestlist.RequestListActivity;

public class HelpCenterActivity extends Activity {

    public static HelpCenterConfiguration.Builder builder() {
        return new HelpCenterConfiguration.Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<Configuration> configurations = Screens.configurations(this);
        HelpCenterConfiguration config = Screens.find(configurations, HelpCenterConfiguration.class);

        Locale locale = Support.INSTANCE.getHelpCenterLocaleOverride();
        if (locale == null) {
            locale = Locale.getDefault();
        }

        LinearLayout page = Screens.page(this, "Help Center");
        Screens.addText(page, Zendesk.INSTANCE.getZendeskUrl() + "/hc/" + locale);

        if (config != null && config.isShowConversationsMenuButton()) {
            Button requests = new Button(this);
            requests.setText("My requests");
            // the other configurations go on to the request list
            List<Configuration> others = new ArrayList<>(configurations);
            others.remove(config);
            requests.setOnClickListener(v -> RequestListActivity.builder().show(this,
                    others.toArray(new Configuration[0])));
            page.addView(requests);
        }
    }
}
