package lt.braverix.monimoto.ux2.batteryprofile;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.monimoto.android.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryProfileAdapter extends ArrayAdapter<String> {

    public BatteryProfileAdapter(Context context, JSONArray options) {
        super(context, R.layout.battery_spinner_dropdown, R.id.titleText, parseProfileNames(options, context));
        setDropDownViewResource(R.layout.battery_spinner_item);
    }


    /**
     * Returns non-"Default" names in server order. For example, [A, Default, B] gives [A, B], and
     * an empty array gives an empty array.
     */
    public static String[] parseProfileNames(JSONArray options, Context context) {

        String[] profileNames = new String[options.length()];
        if (options.length() == 0) return profileNames;

        Boolean hasDefaultProfile = false;

        // ------ construct a list of profile strings that will populate Spinner --------
        for (int i = 0; i < options.length(); i++) {
            try {
                JSONObject object = options.getJSONObject(i);
                Log.d("SPINNERITEMS", object.toString());
                String profileName = object.getString("name");

                if (profileName != null && !profileName.equals("Default")) {
                    profileNames[i] = profileName;
                } else {
                    hasDefaultProfile = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ----------- sanitize profile list, remove null items (spacers for "Default" profile ) --------
        String[] profileList = new String[options.length() - (hasDefaultProfile ? 1 : 0)];

        int keptCount = 0;
        for (int i = 0; i < profileNames.length; i++) {
            if (profileNames[i] != null) {
                profileList[keptCount] = profileNames[i];
                keptCount++;
            }
        }

        // Cut to the names kept, so neither several "Default" entries nor entries that fail to
        // parse leave trailing null slots.
        return Arrays.copyOf(profileList, keptCount);
    }
}
