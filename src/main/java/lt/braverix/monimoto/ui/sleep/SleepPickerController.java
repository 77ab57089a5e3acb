/*
 * Drives a bottom-sheet picker for a sleep period of 1 to 24 hours. The constructor binds the
 * views at once. Moving the picker updates selectedHours and the status line. Tapping the action
 * layout sends a DISARM24H command with the chosen hours to the listener and closes the dialog.
 */
package lt.braverix.monimoto.ui.sleep;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.monimoto.android.R;

import lt.braverix.monimoto.connect.MonimotoStatus;
import lt.braverix.monimoto.ux2.CommandPopup;

public class SleepPickerController {

    private Context context;
    private View view,actionLayout;
    private TextView statusText;
    private NumberPicker hoursPicker;
    private CommandPopup.OnCommandSelectedListener listener;
    /**
     * Starts at 1 to match the picker's minimum, so the first status text agrees with what the
     * picker shows.
     */
    private Integer selectedHours = 1;
    private BottomSheetDialog dialog;

    public SleepPickerController (Context context,  BottomSheetDialog dialog, View sleepView, CommandPopup.OnCommandSelectedListener listener){
        this.context=context;
        this.view=sleepView;
        this.listener=listener;
        this.dialog=dialog;
        bindViews(this.view);
    }

    protected void bindViews(View rootView){
        this.actionLayout = rootView.findViewById(R.id.sleepActionLayout);
        this.statusText = rootView.findViewById(R.id.statusTextView);
        this.hoursPicker = rootView.findViewById(R.id.hoursNumberPicker);

        this.hoursPicker.setMinValue(1);
        this.hoursPicker.setMaxValue(24);

        // Label i belongs to picker value i+1, since the displayed values replace 1..24 in order.
        String[] nums = new String[24];
        for(int i=0; i<nums.length; i++) {
            int h = i+1;
            String  hh = h + " ";
            if(h == 1) {
                hh = hh + this.context.getString(R.string.sleep_picker_1_hour);
            } else if(h > 20 && h%10 == 1) {
                hh = hh + this.context.getString(R.string.sleep_picker_1_hour);
            } else {
                hh = hh + this.context.getString(R.string.sleep_picker_x_hours);
            }
            nums[i] = hh;
        }

        this.hoursPicker.setDisplayedValues(nums);
        this.hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedHours=newVal;
                updateStatusText(selectedHours);
            }
        });

        
        this.actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onCommandSelected(MonimotoStatus.DISARM24H, selectedHours);
                }
                // The dialog closes even when no listener is set.
                dialog.dismiss();
            }
        });
        
        updateStatusText(selectedHours);
    }

    protected void updateStatusText(Integer hh) {
        // The wording is chosen from the field while the number comes from hh; both callers pass
        // selectedHours, so the two agree.
        if (selectedHours == 1) {
            this.statusText.setText(R.string.dc_statusstring_sleep_one_hour);
        } else if (selectedHours > 20 && selectedHours % 10 == 1) {
            this.statusText.setText(String.format(context.getString(R.string.dc_statusstring_sleep_x_hour), hh));
        } else {
            this.statusText.setText(String.format(context.getString(R.string.dc_statusstring_sleep_x_hours), hh));
        }
    }

}
