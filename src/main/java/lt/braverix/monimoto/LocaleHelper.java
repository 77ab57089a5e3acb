/*
 * Reads the device's primary locale and maps its language to a one-byte code, and tells whether a
 * code is supported for a given firmware version.
 */
package lt.braverix.monimoto;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

public class LocaleHelper {

    public static Locale getLocale(Context context) {
        Locale locale;
        Configuration config = context.getResources().getConfiguration();
        // From API 24 the first entry of the configuration's locale list is used; older versions
        // read the single config.locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }

        return locale;
    }

    /**
     * Returns 0 whenever isAPP is true, after logging the language. Otherwise it maps the language
     * codes en through pt to 0 through 7, and any other language falls back to 0, the same code as
     * English. Example: a German device yields "de" and returns 2. isAPP is unboxed, so null
     * throws a NullPointerException.
     */
    public static Byte getLanguageCode(Context context, Boolean isAPP){
        Locale locale = getLocale(context);
        Log.d("Locale", "language " + locale.getLanguage());

        if (isAPP) {
            return (byte) 0;
        }
        switch(locale.getLanguage()){
            case "en":
                return (byte) 0;
            case "lt":
                return (byte) 1;
            case "de":
                return (byte) 2;
            case "es":
                return (byte) 3;
            case "fr":
                return (byte) 4;
            case "ru":
                return (byte) 5;
            case "it":
                return (byte) 6;
            case "pt":
                return (byte) 7;
            default:
                return (byte) 0;
        }
    }

    /**
     * Both arguments are unboxed and must not be null. When fwVersion is 2, any languageCode below
     * 8 passes, including negatives; otherwise only 0 passes.
     */
    public static Boolean isLanguageSupported(Integer languageCode, Integer fwVersion) {
        if (fwVersion == 2) {
            return languageCode < 8;
        }
        return languageCode == 0;
    }

}
