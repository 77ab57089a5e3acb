/*
 * Holds one GSM report (status code, signal level 0–100 style value, timestamp) built from a map,
 * from Intent extras or from direct values, and turns it into drawable ids, string ids and display
 * text. Status 1 and 3 select error resources, status 2 defers to the signal level, and status 0
 * counts as unset. The text builders return an empty string when there is no timestamp or minute
 * count.
 */
package lt.braverix.monimoto.ux2;

import android.content.Context;
import android.content.Intent;

import com.monimoto.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class GsmStatus {

    public Integer gsm, status;
    public Long timestamp;


    /**
     * Values are cast, not converted, so the map must hold a Long and Integers under these keys.
     * An absent key leaves the field null, and the status-based methods then fail when unboxing
     * it.
     */
    public GsmStatus(Map<String, Object> data) {
        this.timestamp = (Long) data.get("timestamp");
        this.status = (Integer) data.get("status");
        this.gsm = (Integer) data.get("gsm");
    }


    /**
     * Extras that are absent default to 0, which makes the result read as unset and without a
     * timestamp.
     */
    public static GsmStatus fromIntent(Intent intent) {
        return new GsmStatus(
                intent.getLongExtra("timestamp", 0),
                intent.getIntExtra("gsm", 0),
                intent.getIntExtra("status", 0)
        );
    }

    public GsmStatus(Long timestamp, Integer gsm, Integer status) {
        this.timestamp = timestamp;
        this.status = status;
        this.gsm = gsm;
    }

    public Integer getStatusIcon() {
        switch (status) {
            case 1:
                return R.drawable.ux2_lggsmred;
            case 2:
                return getSignalIcon();
            case 3:
                return R.drawable.ux2_lgbatteryred;
        }
        return 0;
    }

    public Integer getSignalIcon() {
        // The thresholds are strict. A gsm of 76 gives the four-level icon and 75 gives the
        // three-level one. Any value of 25 or below gives the one-level icon.
        if (gsm > 75) return R.drawable.ux2_lggsmok4;
        if (gsm > 50) return R.drawable.ux2_lggsmok3;
        if (gsm > 25) return R.drawable.ux2_lggsmok2;
        return R.drawable.ux2_lggsmok1;
    }

    public Integer getErrorText() {
        switch (status) {
            case 1:
                return R.string.last_gsm_error_1;
            case 2:
                return R.string.last_gsm_error_2;
            case 3:
                return R.string.last_gsm_error_3;
        }
        return 0;
    }

    public Integer getOkIcon() {
        if (status == 3) return R.drawable.ux2_lgok;
        return R.drawable.ux2_lgerror;
    }

    public Boolean isUnset() {
        return status == 0;
    }

    public String getLastAttemptText(Context context) {
        if (timestamp == null || timestamp == 0) return "";
        return context.getString(R.string.last_gsm_attempt, getFormattedTime(context));
    }

    /**
     * The timestamp is read as epoch milliseconds and formatted with the default-locale
     * SimpleDateFormat pattern; the context is not used.
     */
    public String getFormattedTime(Context context) {
        if (timestamp == null || timestamp == 0) return "";
        Date date = new Date(timestamp);
        SimpleDateFormat format = new SimpleDateFormat();
        return format.format(date);
    }

    public Integer getErrorIcon() {
        if (status == 3) return R.drawable.ux2_lgerror;
        return R.drawable.ux2_lgok;
    }

    public String getNextAttemptText(Context context, Integer minutes) {
        if (minutes == null || minutes == 0) return "";
        // This is integer division, so 2880 minutes gives "2" and anything under 1440 minutes
        // gives "0".
        Integer days = minutes / (24 * 60);
        return context.getString(R.string.last_gsm_next_attempt, days.toString());
    }
}
