/*
 * Shows an SMS consent prompt naming the phone number passed in the "phonenumber" extra, and
 * returns RESULT_OK to the caller when the user taps agree. Leaving any other way does not call
 * setResult, so the caller gets the platform default result, RESULT_CANCELED.
 */
package lt.braverix.monimoto.ux2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.monimoto.android.R;

public class SMSConsentActivity extends AppCompatActivity {

    private void finishWithResult() {
        // The result Intent carries no extras; only the result code tells the caller consent was
        // given.
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsconsent);

        Button agreeButton = (Button) findViewById(R.id.buttonAgree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View view) {
               finishWithResult();
            }
        });

        String phoneNumber = getIntent().getStringExtra("phonenumber");
        if (phoneNumber == null) {
            // A missing extra becomes an empty string, because String.replace throws on a null
            // replacement. The "{p}" placeholder is then filled with the number.
            phoneNumber = "";
        }

        String title = getString(R.string.sms_consent_title).replace("{p}", phoneNumber);

        TextView titleView = findViewById(R.id.smsConsentTitleTextView);
        titleView.setText(title);
    }
}
