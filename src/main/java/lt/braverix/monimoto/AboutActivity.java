/*
 * Shows the about screen: it inflates the about layout, gives the credits text the regular font,
 * and on back plays a custom exit animation.
 */
package lt.braverix.monimoto;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.monimoto.android.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // The pending transition is overridden after the superclass handles back, so the custom
        // animation replaces the default one for this close.
        super.onBackPressed();
        // custom transition
        overridePendingTransition(R.anim.mini_push_in_top, R.anim.push_out_bottom);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView creditsTextView = findViewById(R.id.creditsTextView);
        FontUtils.applyRegularFont(creditsTextView);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu holds no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is marked handled without any action; any other id goes to the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
