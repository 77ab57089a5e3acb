/*
 * Chooses between two API path string resources by an integer stored in private preferences, and
 * flips that choice on request; 0, the default, selects the main path and any other value the
 * alternative.
 */
package lt.braverix.monimoto.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.monimoto.android.R;

public class DynamicHostSwitcher {
    private SharedPreferences prefs;
    private Context context;

    public DynamicHostSwitcher(Context context){
        this.context = context;
        prefs = context.getSharedPreferences("MonimotoDynamicHostPrefs", Context.MODE_PRIVATE);
    }

    private int getApiPathResId(){
        int selectedHost = prefs.getInt("selectedynamichost", 0);
        Log.d("DYNAMICHOST", "Current Host: "+selectedHost);
        return selectedHost == 0 ? R.string.proxyAPIpath : R.string.proxyAPIpathAlt;
    }

    public String getApiPath(){
        return context.getResources().getString(getApiPathResId());
    }

    /**
     * Flips between 0 and 1; commit writes synchronously, so the next getApiPath reads the new
     * value.
     */
    public void toggleDynamicHost() {
        int selectedHost = prefs.getInt("selectedynamichost", 0);
        int newHost = selectedHost == 0 ? 1 : 0;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("selectedynamichost", newHost);
        editor.commit();
        Log.d("DYNAMICHOST", "Switched to host: "+newHost);
    }


}
