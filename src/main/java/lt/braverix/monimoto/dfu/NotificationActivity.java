/*
 * It always finishes immediately and never stays on the back stack; any task it builds has
 * StartActivity below DfuActivity.
 */
package lt.braverix.monimoto.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import lt.braverix.monimoto.ux2.StartActivity;

/**
 * Navigation proxy for notification taps: if this activity is the root of its task, starts the app
 * and then DfuActivity; otherwise just finishes, returning to the running task.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTaskRoot()) {
            final Intent main = new Intent(this, StartActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final Intent dfu = new Intent(this, DfuActivity.class);
            // DfuActivity receives the notification intent's extras unchanged.
            dfu.putExtras(getIntent().getExtras()); // pass all extras passed by notification
            // Stacking both intents means back from DfuActivity lands on the app's start screen.
            startActivities(new Intent[]{main, dfu});
        }
        finish();
    }
}
