package lt.braverix.monimoto.ux2;

import android.content.Context;

import com.monimoto.android.R;

import java.util.Calendar;

/**
 * The copyright line of the start screen.
 */
public class CopyrightInfo {

    public static boolean isHidden() {
        return false;
    }

    public static CharSequence getText(Context context) {
        // The year comes from the phone's clock at each call.
        return context.getString(R.string.copyright_text, Calendar.getInstance().get(Calendar.YEAR));
    }
}
