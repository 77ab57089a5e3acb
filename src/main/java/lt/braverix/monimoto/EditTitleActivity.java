/*
 * Lets the user edit a name handed in through the "name" extra and returns it to the caller.
 * onCreate reads the extra before setUpViews so that the field can be filled with it. Both buttons
 * end in finishWithResult, which always puts "param_result" and "name" into the result. OK sends
 * the edited text with RESULT_OK, and Cancel sends the untouched original with RESULT_FIRST_USER.
 * The cursor is moved to the end of the text on resume, and the soft keyboard is hidden on pause.
 */
package lt.braverix.monimoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.monimoto.android.R;

public class EditTitleActivity extends Activity {

    Button okButton;
    Button cancelButton;
    EditText nameEditText;
    /**
     * Kept so that Cancel can hand back the name unchanged; it is null if the caller sent no
     * "name" extra.
     */
    String originalName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_edit_title);

        // Must be read before setUpViews, which copies it into the text field.
        originalName = getIntent().getStringExtra("name");

        setUpViews();

    }


    private void setUpViews()
    {
        okButton = (Button)findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(1);
            }
        });

        cancelButton = (Button)findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(0);
            }
        });

        nameEditText = (EditText)findViewById(R.id.pinEditText);
        nameEditText.setText(originalName);

    }

    /**
     * Only buttonId 1 takes the OK path; 0 from Cancel, or any other value, reports a cancel. A
     * cancel here arrives as RESULT_FIRST_USER, not RESULT_CANCELED, so callers must check for it.
     * Leaving with Back sets nothing, so the caller gets the platform default RESULT_CANCELED with
     * no data.
     */
    private void finishWithResult(int buttonId)
    {
        Bundle conData = new Bundle();
        Intent intent = new Intent();


        if (buttonId == 1) {
            conData.putString("param_result", "OK");
            conData.putString("name", nameEditText.getText().toString());
            intent.putExtras(conData);
            setResult(RESULT_OK, intent);
            finish();
            // Without this return, the cancel code below would overwrite the OK result.
            return;
        }

        conData.putString("param_result", "CANCELED");
        conData.putString("name", originalName);
        intent.putExtras(conData);
        setResult(RESULT_FIRST_USER, intent);
        finish();

    }


    @Override
    protected void onPause() {
        // Hide keyboard if needed
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(),0);
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Puts the cursor after the last character; for "Garage", pos is 6 and the selection is
        // (6,6).
        int pos = nameEditText.getText().length();
        nameEditText.setSelection(pos, pos);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }





}
