/*
 * Shows the settings layout and wires its About button to open AboutActivity with
 * startActivityForResult and request code 0. The pull_in_bottom and mini_push_out_top animations
 * are set right after the start call. overridePendingTransition must run at that point to affect
 * this transition.
 */
package lt.braverix.monimoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.monimoto.android.R;

public class SettingsActivity extends AppCompatActivity {

    Button aboutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        aboutButton = findViewById(R.id.buttonAbout);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getBaseContext(), AboutActivity.class);
                startActivityForResult(i, 0);
                overridePendingTransition(R.anim.pull_in_bottom, R.anim.mini_push_out_top);

            }
        });
    }
}
