/*
 * Styles a TextView with a font loaded from the app's assets and a fixed size in scaled pixels: 40
 * for titles, 22 for bold and 15 for regular text. Each call loads the Typeface again.
 */
package lt.braverix.monimoto;

import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtils {

    public static void applyTitleFont(TextView text) {
        Typeface typeface = Typeface.createFromAsset(text.getContext().getAssets(), "fonts/Cocogoose_trial.otf");

        text.setTypeface(typeface);
        text.setTextSize(40);
    }

    public static void applyBoldFont(TextView text) {
        Typeface typeface = Typeface.createFromAsset(text.getContext().getAssets(), "fonts/OpenSans-Bold.ttf");

        text.setTypeface(typeface);
        text.setTextSize(22);
    }

    public static void applyRegularFont(TextView text) {
        Typeface typeface = Typeface.createFromAsset(text.getContext().getAssets(), "fonts/OpenSans-Regular.ttf");

        text.setTypeface(typeface);
        text.setTextSize(15);
    }
}
