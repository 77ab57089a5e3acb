/*
 * Stand-in for Zendesk's SDK part zendesk.support.guide.HelpCenterConfiguration: which buttons the
 * help centre screen shows.
 */
package zendesk.support.guide;

import android.content.Context;

import zendesk.configurations.Configuration;
import zendesk.configurations.Screens;

public class HelpCenterConfiguration implements Configuration {

    private final boolean showConversationsMenuButton;
    /**
     * This stub's help centre screen never reads this flag and shows no contact-us button, unlike
     * the SDK's, which shows one when this is true.
     */
    private final boolean contactUsButtonVisible;

    HelpCenterConfiguration(boolean showConversationsMenuButton, boolean contactUsButtonVisible) {
        this.showConversationsMenuButton = showConversationsMenuButton;
        this.contactUsButtonVisible = contactUsButtonVisible;
    }

    public boolean isShowConversationsMenuButton() {
        return showConversationsMenuButton;
    }

    public boolean isContactUsButtonVisible() {
        return contactUsButtonVisible;
    }

    public static class Builder {

        private boolean showConversationsMenuButton = true;
        private boolean contactUsButtonVisible = true;

        public Builder withShowConversationsMenuButton(boolean show) {
            showConversationsMenuButton = show;
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public void show(Context context, Configuration... configurations) {
            Screens.show(context, HelpCenterActivity.class,
                    new HelpCenterConfiguration(showConversationsMenuButton, contactUsButtonVisible),
                    configurations);
        }
    }
}
