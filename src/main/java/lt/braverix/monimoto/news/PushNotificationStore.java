/*
 * Keeps the latest news push as a string map, persisted as JSON in the monimotopushdata
 * preferences together with the time it was last dismissed, and decides whether to show it.
 * handlePush stores a new news push, then rejects a missing, empty or expired push. When no data
 * was passed, it also rejects one dismissed less than 6000 seconds ago. A null latestPush and an
 * empty map both mean there is no push; a reset leaves null in memory and an empty map on disk,
 * which reloads as empty.
 */
package lt.braverix.monimoto.news;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PushNotificationStore {

    private static PushNotificationStore instance;
    private Context context;
    private Map<String, String> latestPush;

    private PushNotificationStore(Context context){
        this.context=context;
        latestPush = this.loadMap("latestpush");
    }

    private boolean wasShownRecently() {
        String latestShownStr = this.getPrefString("lastpushshown");
        if (latestShownStr == null ){
            return false;
        }
        long latestShown = Long.parseLong(latestShownStr);
        // Seconds since the epoch minus 6000. For example, dismissed at T and checked at T+100, T
        // > T-5900 holds, so the push is still held back; the stored 0 from markShown never counts
        // as recent.
        Long newShownAfter = System.currentTimeMillis() / 1000 - 6000;
        return latestShown > newShownAfter;
    }

    private void resetStore(){
        this.markShown();
        latestPush = null;
        saveMap("latestpush", new HashMap<String, String>());
    }

    static public PushNotificationStore getInstance(Context context) {
        // Only the first context ever passed is kept; later calls get the same instance whatever
        // context they give.
        init(context);
        return instance;
    }

    public void clear(){
        resetStore();
    }

    private String getValue(String key){
        if(this.latestPush == null){ return null;}
        return this.latestPush.get(key);
    }

    public String getInAppBody(){
        return getValue("inapp_body");
    }

    public String getLink(){
        return getValue("link");
    }

    public String getNotButtonText(){
        return getValue("not_button");
    }

    public String getInAppTitle(){
        return getValue("inapp_title");
    }

    public Boolean hasForgetOnX(){
        return getValue("forget_on_x") != null;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new PushNotificationStore(context);
        }
    }

    public boolean isNewsPush(Map<String,String> fromData){
        if(fromData == null){
            return false;
        }
        return fromData.containsKey("type") && fromData.get("type").equals("news");
    }

    /**
     * Any non-null data, news or not, skips the recently-shown check, so the result is true
     * whenever a valid push is stored. A news push also replaces the stored one and resets its
     * shown time first.
     */
    public boolean handlePush(Map<String,String> inPushData, Boolean isForced){
        if(isNewsPush(inPushData)){
            this.latestPush = inPushData;
            this.saveMap("latestpush", inPushData);
            this.markShown();
        }

        if(latestPush == null){
            return false;
        }
        if(latestPush.size() == 0){
            return false;
        }
        if(!this.isValid()){
            return false;
        }
        // Forcing resets the shown time to 0, so the recent check below cannot hold the push back.
        if(isForced){
            this.markShown();
        }
        if(inPushData == null && this.wasShownRecently()) {
            return false;
        }
        return true;
    }

    private Map<String,String> loadMap(String key){
        Map<String,String> outputMap = new HashMap<String,String>();
        SharedPreferences pSharedPref = context.getSharedPreferences("monimotopushdata", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            try{
                // A missing key falls back to an empty JSON object, giving an empty map.
                String jsonString = pSharedPref.getString(key, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);             Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String k = keysItr.next();
                    // A value that is not a string throws here, and the catch keeps the entries
                    // already read, so a partial map is returned.
                    outputMap.put(k, (String)jsonObject.get(k));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return outputMap;
    }
    private String getPrefString(String key) {
        SharedPreferences pSharedPref = context.getSharedPreferences("monimotopushdata", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            return pSharedPref.getString(key, null);
        }
        return null;
    }

    public boolean isValid() {
        if(this.latestPush == null){
            return false;
        }
        String deadline = this.latestPush.get("deadline");
        if(deadline == null){
            return true;
        }
        // The deadline is in epoch seconds, like the shown time. Once it has passed, the push is
        // wiped, so later calls see an empty store. A non-numeric deadline throws
        // NumberFormatException to the caller.
        if(Long.parseLong(deadline) < (System.currentTimeMillis() / 1000)){
            resetStore();
            return false;
        }
        return true;
    }

    private void markShown(){
        // 0 is older than any real timestamp, so it marks the push as not recently shown.
        this.putPrefString("lastpushshown", "0");
    }
    public void markShownNow(){
        this.putPrefString("lastpushshown", Long.toString(System.currentTimeMillis() / 1000));
    }

    private void saveMap(String key, Map<String,String> inputMap){
        SharedPreferences pSharedPref = context.getSharedPreferences("monimotopushdata", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove(key).commit();
            editor.putString(key, jsonString);
            editor.commit();
        }
    }

    private void putPrefString(String key, String value) {
        SharedPreferences pSharedPref = context.getSharedPreferences("monimotopushdata", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }
}
