/*
 * Stores one device log entry as a Realm object and turns its numeric codes into display resources
 * and text. setValues fills the fields from a JSON object and wraps the writes in a Realm
 * transaction when the entry is managed, while the constructor sets matching defaults. Most
 * display methods key off two codes, deviceStatus and type, through nested switches that map each
 * pair to a string, drawable or layout resource, with a fallback for pairs not listed. Timestamps
 * are seconds and become locale-formatted text through getDate. The formatted text methods take
 * the current device's name from the DeviceController singleton to fill format arguments.
 */
package lt.braverix.monimoto.rdb;

import android.content.Context;

import com.monimoto.android.R;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.lt_braverix_monimoto_rdb_DeviceLogRealmProxyInterface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lt.braverix.monimoto.DeviceController;

import org.json.JSONObject;

/**
 * Other methods read and write fields through the realmGet$/realmSet$ pairs rather than directly,
 * because Realm's generated proxy overrides those pairs for managed objects.
 */
public class DeviceLog extends RealmObject implements lt_braverix_monimoto_rdb_DeviceLogRealmProxyInterface {
    /**
     * setValues reads this from the JSON key batteryLevel, whose spelling differs from the field
     * name.
     */
    public Integer baterryLevel;
    public Integer id;
    public Integer seqId;
    /**
     * Outer selector for every lookup switch; the switches list codes 0 to 4, and any other value
     * takes their default branch.
     */
    public Integer deviceStatus;
    /**
     * Event time in seconds: getDate multiplies it by 1000, and simPaidUntilString adds a period
     * in seconds to it.
     */
    public Integer actualTime;
    public Integer firstAlarmTime;
    /**
     * Location fix code: 1 and 2 show as GPS, 3 as GSM, and 0 or any other value as no location in
     * all three location methods.
     */
    public Integer locFixType;
    public Integer tracking;
    public Double locX;
    public Double locY;
    public Integer timeToFix;
    public Integer speed;
    /**
     * Compared against 25, 50 and 75 in networkImageId to pick one of four signal drawables.
     */
    public Integer networkLevel;
    public Integer temperature;
    /**
     * Inner selector of every lookup switch; its meaning depends on deviceStatus, so the same type
     * can map to different resources under different statuses.
     */
    public Integer type;
    public Long cellidAccuracy;
    public String imei;
    /**
     * The three key checks default to "-" rather than an empty string, in both the constructor and
     * setValues.
     */
    public String key1Check;
    public String key2Check;
    public String key3Check;


    /**
     * Returns a badge layout resource, or null when the pair has no badge, so callers must handle
     * null; status 0 and statuses above 4 give null. Statuses 1 and 2 use the plain badge for
     * types 1 and 2, status 3 the snooze badge for 1, 2 and 101, and status 4 the snooze badge for
     * 2 and 101 and the yellow badge for 100. A null status throws NullPointerException when the
     * switch unboxes it.
     */
    public static Integer badgeResourceId(Integer devicestatus, Integer type){
        switch (devicestatus){
            case 1:
                switch (type){
                    case 1:
                        return R.layout.badge_icon_layout;
                    case 2:
                        return R.layout.badge_icon_layout;
                        default:
                        return null;
                }
            case 2:
                switch (type){
                    case 1:
                        return R.layout.badge_icon_layout;
                    case 2:
                        return R.layout.badge_icon_layout;
                    default:
                        return null;

                }
            case 3:
                switch (type){
                    case 1:
                        return R.layout.badge_icon_snooze_layout;
                    case 2:
                        return R.layout.badge_icon_snooze_layout;
                    case 101:
                        return R.layout.badge_icon_snooze_layout;
                    default:
                        return null;

                }
            case 4:
                switch (type){
                    case 2:
                        return R.layout.badge_icon_snooze_layout;
                    case 100:
                        return R.layout.badge_icon_yellow_layout;
                    case 101:
                        return R.layout.badge_icon_snooze_layout;
                    default:
                        return null;

                }

            default:
                return null;


        }
    }

    /**
     * Passes this entry's two codes to the static imageName, so the drawable table is kept in one
     * place.
     */
    public Integer imagName(){
        return imageName(realmGet$deviceStatus(), realmGet$type());
    }
    /**
     * Overwrites each mapped field from the JSON object through SafeDefault.safe, with fallbacks
     * equal to the constructor's defaults. The transaction opens only when a Realm is passed and
     * the object is managed: an unmanaged instance is a plain object that can be written freely,
     * while Realm rejects writes to a managed object outside a transaction. When passing a Realm
     * for a managed object, the caller must not already be in a write transaction on it, since
     * beginTransaction would then be called a second time.
     */
    public void setValues(JSONObject jo, Realm realm){
        if(realm != null && isManaged()) realm.beginTransaction();

        this.realmSet$id(SafeDefault.safe( jo,"id", 0));
        this.realmSet$baterryLevel(SafeDefault.safe( jo,"batteryLevel", 0));
        this.realmSet$actualTime(SafeDefault.safe( jo,"actualTime", 0));
        this.realmSet$temperature(SafeDefault.safe( jo,"temperature", 0));
        this.realmSet$locFixType(SafeDefault.safe( jo,"locFixType", 0));
        this.realmSet$type(SafeDefault.safe( jo,"type", 0));
        this.realmSet$locY(SafeDefault.safe( jo,"locY", 0.0));
        this.realmSet$networkLevel(SafeDefault.safe( jo,"networkLevel", 0));
        this.realmSet$imei(SafeDefault.safe( jo,"imei", ""));
        this.realmSet$timeToFix(SafeDefault.safe( jo,"timeToFix",0));
        this.realmSet$seqId(SafeDefault.safe( jo,"seqId", 0));
        this.realmSet$locX(SafeDefault.safe( jo,"locX", 0.0));
        this.realmSet$deviceStatus(SafeDefault.safe( jo,"deviceStatus", 0));
        this.realmSet$firstAlarmTime(SafeDefault.safe( jo,"firstAlarmTime", 0));
        this.realmSet$key1Check(SafeDefault.safe( jo,"key1Check", "-"));
        this.realmSet$key2Check(SafeDefault.safe( jo,"key2Check", "-"));
        this.realmSet$key3Check(SafeDefault.safe( jo,"key3Check", "-"));
        this.realmSet$speed(SafeDefault.safe( jo,"speed", 0));
        this.realmSet$tracking(SafeDefault.safe( jo,"tracking", 0));
        this.realmSet$cellidAccuracy(SafeDefault.safe( jo,"cellidAccuracy", 0L));
        // Commits under the same condition that opened the transaction, so begin and commit stay
        // paired.
        if(realm != null && isManaged()) realm.commitTransaction();

    }


    /**
     * Gives the display-related fields non-null defaults, because the lookup switches and
     * comparisons unbox these Integers and would throw on null.
     */
    public DeviceLog(){
        super();
        // A proxy instance gets its Realm object context injected first, so the realmSet$ calls
        // that follow act on a prepared proxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$baterryLevel(0);
        this.realmSet$actualTime(0);
        this.realmSet$temperature(0);
        this.realmSet$locFixType(0);
        this.realmSet$type(0);
        this.realmSet$locY(0.0);
        this.realmSet$networkLevel(0);
        this.realmSet$imei("");
        this.realmSet$timeToFix(0);
        this.realmSet$seqId(0);
        this.realmSet$locX(0.0);
        this.realmSet$deviceStatus(0);
        this.realmSet$firstAlarmTime(0);
        this.realmSet$key1Check("-");
        this.realmSet$key2Check("-");
        this.realmSet$key3Check("-");
        this.realmSet$speed(0);
        this.realmSet$tracking(0);
        this.realmSet$cellidAccuracy( 0L);

    }

    /**
     * Returns a label resource for the fix source: types 1 and 2 share the GPS label, 3 is GSM,
     * and 0 or any unknown value gets the no-location text.
     */
    public Integer locationTypeName(){
        switch (realmGet$locFixType()){
            case 0:
                return R.string.locationtext_no;
            case 1:
                return R.string.location_gps;
            case 2:
                return R.string.location_gps;
            case 3:
                return R.string.location_gsm;
            default:
                return R.string.locationtext_no;

        }
    }
    public String itemDebugEventText(){

        return "";
    }
    /**
     * Hex colour for the same fix codes as locationTypeName: blue for 1 or 2, grey for 3, black
     * for 0 and anything else.
     */
    public String locationColor(){
        switch (realmGet$locFixType()){
            case 0:
                return "#000000";
            case 1:
                return "#117BFF";
            case 2:
                return "#117BFF";
            case 3:
                return "#a7a7a7";
            default:
                return "#000000";

        }
    }
    /**
     * Any status other than 4 counts as a connection event; status 4 is where the lookups put the
     * SIM and notice types such as 200, 201 and 205 to 207.
     */
    public Boolean isMonimotoConnectionEvent(){
        return realmGet$deviceStatus() != 4;
    }
    /**
     * Bands use strict greater-than, so 76 gives gsm4, 75 gives gsm3, 26 gives gsm2, and 25 or
     * lower, negatives included, gives gsm1.
     */
    public Integer networkImageId(){
        if(realmGet$networkLevel() > 75){
            return R.drawable.ux2_gsm4;
        }
        if(realmGet$networkLevel() > 50){
            return R.drawable.ux2_gsm3;
        }
        if(realmGet$networkLevel() > 25){
            return R.drawable.ux2_gsm2;
        }

        return R.drawable.ux2_gsm1;
    }
    /**
     * Package-private counterpart of locationTypeName with the same code grouping, returning
     * sentence-style text resources instead of short labels.
     */
    Integer locationText(){
        switch (realmGet$locFixType()){
            case 0:
                return R.string.locationtext_no;
            case 1:
                return R.string.locationtext_gps_coordinates_available;
            case 2:
                return R.string.locationtext_gps_coordinates_available;
            case 3:
                return R.string.locationtext_gsm;
            default:
                return R.string.locationtext_no;

        }
    }
    /**
     * Adds the period to actualTime and formats the sum with the locale's date-only pattern, so no
     * time of day appears. For example, actualTime 100000 with type 206 gives 100000 + 1209600 =
     * 1309600 seconds, which getDate turns into 1309600000 ms. The sum is computed in int
     * arithmetic and widened to long only when passed.
     */
    public String simPaidUntilString( Context context){
        // offset in seconds: 14 days for type 206, otherwise 2 days
        Integer period = 172800;
        if(realmGet$type() == 206){
            period = 1209600;
        }

        // toLocalizedPattern exists only on SimpleDateFormat, hence the cast of the platform's
        // date format.
        String format = ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context)).toLocalizedPattern();
        return getDate(realmGet$actualTime() + period, format);
    }

    /**
     * Returns the event headline resource for this entry's status and type; any pair not listed,
     * including unlisted statuses, gets infotext_unknown_device_status.
     */
    public Integer eventText(){
        switch (realmGet$deviceStatus()){
            case 0:
                // Each inner switch returns on every branch, including default, so control never
                // falls through into the next status case.
                switch (realmGet$type()){
                    case 0:
                        return R.string.eventtext_error;
                    case 1:
                        return R.string.eventtext_normal_one;
                    case 3:
                        return R.string.infotext_normal_three;
                    case 4:
                        return R.string.eventtext_normal_four;
                    case 5:
                        return R.string.eventtext_normal_five;
                    case 6:
                        return R.string.eventtext_normal_six;
                    case 7:
                        return R.string.eventtext_normal_7;
                    default:
                        return R.string.infotext_unknown_device_status;

                }
            case 1:
                switch (realmGet$type()){
                    case 0:
                        return R.string.eventtext_error;
                    case 1:
                        return R.string.eventtext_alarmnomotion_one;
                    case 3:
                        return R.string.eventtext_alarmnomotion_three;
                    case 4:
                        return R.string.eventtext_alarmnomotion_four;
                    case 5:
                        return R.string.event_alarmnomotion_five;
                    default:
                        return R.string.infotext_unknown_device_status;

                }
            case 2:
                switch (realmGet$type()){
                    case 0:
                        return R.string.eventtext_error;
                    case 1:
                        return R.string.eventtext_alarm_one;
                    case 2:
                        return R.string.eventtext_alarm_two;
                    case 3:
                        return R.string.infotext_normal_three;
                    case 4:
                        return R.string.mmstatus_alarm_low_battery;
                    case 5:
                        return R.string.event_alarmnomotion_five;
                    default:
                        return R.string.infotext_unknown_device_status;

                }

            case 3:
                switch (realmGet$type()){
                    case 0:
                        return R.string.eventtext_error;
                    case 1:
                        return R.string.eventtext_disarmed_one;
                    case 2:
                        return R.string.eventtext_disarmed_two;
                    case 4:
                        return R.string.eventtext_disarmed_four;
                    case 5:
                        return R.string.eventtext_disarmed_five;
                    case 101:
                        return R.string.eventtext_disarmed_two;
                    default:
                        return R.string.infotext_unknown_device_status;

                }
            // Status 4 holds the SIM and notice types; 206 and 207 share the top-up text, and 101
            // shares the disarmed text with type 2.
            case 4:
                switch (realmGet$type()){
                    case 2:
                        return R.string.eventtext_disarmed_two;
                    case 100:
                        return R.string.eventtext_proxy_onehundred;
                    case 200:
                        return R.string.event_text_sim_deactivated;
                    case 201:
                        return R.string.event_text_sim_topedup;
                    case 101:
                        return R.string.eventtext_disarmed_two;
                    case 102:
                        return R.string.eventtext_normal_one;
                    case 104:
                        return R.string.eventtext_proxy_onehundredfour;
                    case 205:
                        return R.string.event_text_important_notice;
                    case 206:
                        return R.string.event_text_please_topup;
                    case 207:
                        return R.string.event_text_please_topup;
                    default:
                        return R.string.infotext_unknown_device_status;

                }
            default:

                return R.string.infotext_unknown_device_status;
        }
    }
    /**
     * Only status 4 combined with type 205 counts as special; that is the same pair that the
     * lookups map to the important-notice text.
     */
    public boolean isSpecialClickEvent(){
       return realmGet$deviceStatus() == 4 && (realmGet$type() == 205);
    }
    /**
     * Instance form of the static infoText below; formatedInfoText resolves the resource id it
     * returns.
     */
    public Integer infoText(){
        return infoText(realmGet$deviceStatus(), realmGet$type());
    }
    /**
     * Longer explanatory text resource for a status and type pair, laid out like eventText with
     * the same fallback. Several types share one resource; for example, status 0 types 4 and 5
     * both map to infotext_normal_four_five, and status 3 types 1, 2 and 101 share the disarmed
     * text.
     */
    public static Integer infoText(Integer devicestatus, Integer type){
        switch (devicestatus){
            case 0:
                switch (type){
                    case 0:
                        return R.string.infotext_internal_error;
                    case 1:
                        return R.string.infotext_up_and_running;
                    case 3:
                        return R.string.infotext_normal_three;
                    case 4:
                        return R.string.infotext_normal_four_five;
                    case 5:
                        return R.string.infotext_normal_four_five;
                    case 6:
                        return R.string.infotext_up_and_running;
                    case 7:
                        return R.string.infotext_up_and_running;
                    default:
                        return R.string.infotext_unknown_device_status;

                }
            case 1:
                switch (type){
                    case 0:
                        return R.string.infotext_internal_error;
                    case 1:
                        return R.string.infotext_alarm_nomotion_one;
                    case 3:
                        return R.string.infotext_alarmnomotion_three;
                    case 4:
                        return R.string.infotext_normal_four_five;
                    case 5:
                        return R.string.infotext_normal_four_five;
                    default:
                        return R.string.infotext_unknown_device_status;

                }
            case 2:
                switch (type){
                    case 0:
                        return R.string.infotext_internal_error;
                    case 1:
                        return R.string.infotext_alarm_one_two;
                    case 2:
                        return R.string.infotext_alarm_one_two;
                    case 3:
                        return R.string.infotext_normal_three;
                    case 4:
                        return R.string.infotext_alarm_four_five;
                    case 5:
                        return R.string.infotext_alarm_four_five;
                    default:
                        return R.string.infotext_unknown_device_status;

                }

            case 3:
                switch (type){
                    case 0:
                        return R.string.infotext_internal_error;
                    case 1:
                        return R.string.infotext_disarmed_one_two_;
                    case 2:
                        return R.string.infotext_disarmed_one_two_;
                    case 4:
                        return R.string.infotext_normal_four_five;
                    case 5:
                        return R.string.infotext_normal_four_five;
                    case 101:
                        return R.string.infotext_disarmed_one_two_;
                    default:
                        return R.string.infotext_unknown_device_status;

                }
            case 4:
                switch (type){
                    case 2:
                        return R.string.infotext_disarmed_one_two_;
                    case 100:
                        return R.string.infotext_proxy_onehundred;
                    case 200:
                        return R.string.event_text_sim_deactivated;
                    case 201:
                        return R.string.event_text_sim_topedup;
                    case 101:
                        return R.string.infotext_disarmed_one_two_;
                    case 102:
                        return R.string.infotext_up_and_running;
                    case 104:
                        return R.string.infotext_proxy_onehundredfour;
                    case 205:
                        return R.string.event_text_important_notice;
                    case 206:
                        return R.string.event_text_please_topup;
                    case 207:
                        return R.string.event_text_please_topup;
                    default:
                        return R.string.infotext_unknown_device_status;

                }
            default:

                return R.string.infotext_unknown_device_status;
        }
    }
    /**
     * Formats actualTime with the locale's combined date and time pattern.
     */
    public String dateString( Context context){
        return getDate(realmGet$actualTime(), context);
    }
    /**
     * Builds the short status line as a finished string rather than a resource id. For the
     * disarmed pairs (status 3 types 1, 2 and 101, and status 4 types 2 and 101), it appends
     * unarmedTill as HH:mm, for example 14:05, after the disarmed-till text, or shows the plain
     * disarmed text when unarmedTill is null. The case labels run in the order 1, 2, 4, 3, 0,
     * which does not affect matching.
     */
    static String deviceStatusString(Integer deviceStatus, Integer type, Date unarmedTill, Context context){
        switch (deviceStatus){
            case 1:
                switch (type){
                    case 0:
                        return context.getString(R.string.mmstatus_error);
                    case 1:
                        return context.getString(R.string.mmstatus_alarm);
                    case 3:
                        return context.getString(R.string.mmstatus_ready);
                    case 4:
                        return context.getString(R.string.mmstatus_alarm_low_battery);
                    case 5:
                        return context.getString(R.string.mmstatus_alarm_low_battery);
                    default:
                        return context.getString(R.string.mmstatus_unknown);

                }
            case 2:
                switch (type){
                    case 0:
                        return context.getString(R.string.mmstatus_alarm_error);
                    case 1:
                        return context.getString(R.string.mmstatus_alarm);
                    case 2:
                        return context.getString(R.string.mmstatus_alarm);
                    case 3:
                        return context.getString(R.string.mmstatus_ready);
                    case 4:
                        return context.getString(R.string.mmstatus_alarm_low_battery);
                    case 5:
                        return context.getString(R.string.mmstatus_alarm_low_battery);
                    default:
                        return context.getString(R.string.mmstatus_unknown);

                }
            // Here types 206 and 207 get distinct two-weeks and two-days texts, matching the
            // 14-day and 2-day periods that simPaidUntilString adds.
            case 4:
                switch (type){
                    case 205:
                        return context.getString(R.string.proxystatus_notice);
                    case 200:
                        return context.getString(R.string.sim_deactivated_status);
                    case 100:
                        return context.getString(R.string.mmstatus_noping);
                    case 201:
                        return context.getString(R.string.proxy_state_sim_topped_up);
                    case 206:
                        return context.getString(R.string.proxy_state_two_weeks);
                    case 207:
                        return context.getString(R.string.proxy_state_two_days);
                    case 101:
                        if(unarmedTill == null){
                            return context.getString(R.string.mmstatus_disarmed);
                        }
                        // HH:mm is a fixed 24-hour pattern, independent of the user's locale time
                        // format, and it formats in the default time zone.
                        SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
                        return context.getString(R.string.mmstatus_disarmed_till) + " " + df1.format(unarmedTill) ;
                    case 2:
                        if(unarmedTill == null){
                            return context.getString(R.string.mmstatus_disarmed);
                        }
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                        return context.getString(R.string.mmstatus_disarmed_till) + " " + df.format(unarmedTill);
                    case 102:
                        return context.getString(R.string.mmstatus_ready);

                    case 104:
                        return context.getString(R.string.mmstatus_error);

                    default:
                        return context.getString(R.string.mmstatus_unknown);

                }


            case 3:
                switch (type){
                    case 0:
                        return context.getString(R.string.mmstatus_error);
                    case 1:
                        if(unarmedTill == null){
                            return context.getString(R.string.mmstatus_disarmed);
                        }
                        DateFormat df4 = new SimpleDateFormat("HH:mm");
                        return context.getString(R.string.mmstatus_disarmed_till) + " " + df4.format(unarmedTill);
                    case 2:
                        if(unarmedTill == null){
                            return context.getString(R.string.mmstatus_disarmed);
                        }
                        DateFormat df3 = new SimpleDateFormat("HH:mm");
                        return context.getString(R.string.mmstatus_disarmed_till) + " " + df3.format(unarmedTill);
                    case 4:
                        return context.getString(R.string.mmstatus_low_battery);
                    case 5:
                        return context.getString(R.string.mmstatus_low_battery);

                    case 101:
                        if(unarmedTill == null){
                            return context.getString(R.string.mmstatus_disarmed);
                        }
                        DateFormat df1 = new SimpleDateFormat("HH:mm");
                        return context.getString(R.string.mmstatus_disarmed_till) + " " + df1.format(unarmedTill);
                    default:
                        return context.getString(R.string.mmstatus_unknown);

                }


            case 0:
                switch (type){
                    case 0:
                        return context.getString(R.string.mmstatus_error);
                    case 1:
                        return context.getString(R.string.mmstatus_ready);
                    case 3:
                        return context.getString(R.string.mmstatus_ready);

                    case 4:
                        return context.getString(R.string.mmstatus_low_battery);
                    case 5:
                        return context.getString(R.string.mmstatus_low_battery);
                    case 6:
                        return context.getString(R.string.mmstatus_ready);
                    case 7:
                        return context.getString(R.string.mmstatus_ready);
                    default:
                        return context.getString(R.string.mmstatus_unknown);

                }
            default:

                return context.getString(R.string.mmstatus_unknown);


        }
    }

    /**
     * Joins the locale's date pattern and time pattern with a space into one pattern, then formats
     * the seconds timestamp through the String overload.
     */
    public static String getDate(long timestamp, Context context){
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        String format = ((SimpleDateFormat)dateFormat).toLocalizedPattern() + " "
                + ((SimpleDateFormat)timeFormat).toLocalizedPattern();
        return getDate(timestamp, format);

    }
    /**
     * Passes this entry's own paid-until date, which is never null because formatting always
     * yields a string, so the device fallback in the static method is not reached from here.
     */
    public String formatedEventText( Context context){
        return formatedEventText(context, this.eventText(), simPaidUntilString(context));
    }
    /**
     * Same as formatedEventText, but resolves the info text resource instead of the event
     * headline.
     */
    public String formatedInfoText( Context context){
        return formatedInfoText(context, this.infoText(), simPaidUntilString(context));
    }
    /**
     * Resolves a resource id against the current device held by DeviceController. With no device,
     * or one whose Realm object is no longer valid, the text is returned without format arguments;
     * otherwise the device name and the paid-until date become the first and second format
     * arguments. A null paidUntil is replaced by the device's own paid-until string.
     */
    public static String formatedInfoText(Context context, Integer text, String paidUntil){
        DeviceController dc = DeviceController.getInstance(context);
        Device device = dc.device;
        // isValid is false for a deleted Realm object or one whose Realm is closed, and the
        // device's fields cannot be read in that state.
        if(device == null || !device.isValid() ){
            return context.getString(text);
        }
        if(paidUntil == null){
            paidUntil = device.simPaidUntilString(context);
        }
        return context.getString(text, device.realmGet$name(), paidUntil);

    }
    /**
     * Same device lookup and argument order as formatedInfoText, applied to event headline
     * resources.
     */
    public static String formatedEventText(Context context, Integer text, String paidUntil){
        DeviceController dc = DeviceController.getInstance(context);
        Device device = dc.device;
        if(device == null || !device.isValid() ){
            return context.getString(text);
        }
        if(paidUntil == null){
            paidUntil = device.simPaidUntilString(context);
        }
        return context.getString(text, device.realmGet$name(), paidUntil);

    }
    /**
     * Status drawable for a status and type pair; unlisted pairs and statuses get the unknown
     * drawable, so unlike badgeResourceId it never returns null. Under status 0, types 4 and 5 map
     * to the alert drawable and type 7 to ux2_status_not_3, while the remaining listed types map
     * to the ok drawable.
     */
    static Integer imageName(Integer devicestatus, Integer type){
        switch (devicestatus){
            case 0:
                switch (type){
                    case 0:
                        return R.drawable.ux2_status_ok_3;
                    case 1:
                        return R.drawable.ux2_status_ok_3;

                    case 3:
                        return R.drawable.ux2_status_ok_3;
                    case 4:
                        return R.drawable.ux2_status_alert_3;
                    case 5:
                        return R.drawable.ux2_status_alert_3;
                    case 6:
                        return R.drawable.ux2_status_ok_3;
                    case 7:
                        return R.drawable.ux2_status_not_3;
                    default:
                        return R.drawable.ux2_status_unkown_3;

                }
            case 1:
                switch (type){
                    case 0:
                        return R.drawable.ux2_status_not_3;
                    case 1:
                        return R.drawable.ux2_status_not_3;
                    case 3:
                        return R.drawable.ux2_status_ok_3;
                    case 4:
                        return R.drawable.ux2_status_not_3;
                    case 5:
                        return R.drawable.ux2_status_not_3;
                    default:
                        return R.drawable.ux2_status_unkown_3;

                }
            case 2:
                switch (type){
                    case 0:
                        return R.drawable.ux2_status_ok_3;
                    case 1:
                        return R.drawable.ux2_status_not_3;
                    case 2:
                        return R.drawable.ux2_status_not_3;
                    case 3:
                        return R.drawable.ux2_status_ok_3;
                    case 4:
                        return R.drawable.ux2_status_not_3;
                    case 5:
                        return R.drawable.ux2_status_not_3;

                    default:
                        return R.drawable.ux2_status_unkown_3;

                }

            case 3:
                switch (type){
                    case 0:
                        return R.drawable.ux2_status_alert_3;
                    case 1:
                        return R.drawable.ux2_disarmed_3;
                    case 2:
                        return R.drawable.ux2_disarmed_3;
                    case 4:
                        return R.drawable.ux2_status_alert_3;
                    case 5:
                        return R.drawable.ux2_status_alert_3;
                    case 101:
                        return R.drawable.ux2_disarmed_3;
                    default:
                        return R.drawable.ux2_status_unkown_3;

                }
            case 4:
                switch (type){
                    case 100:
                        return R.drawable.ux2_status_noping_3;
                    case 101:
                        return R.drawable.ux2_disarmed_3;
                    case 104:
                        return R.drawable.ux2_status_alert_3;
                    case 200:
                        return R.drawable.ux2_status_not_3;
                    case 201:
                        return R.drawable.ux2_status_ok_3;
                    case 206:
                        return R.drawable.ux2_status_noping_3;
                    case 207:
                        return R.drawable.ux2_status_noping_3;
                    case 102:
                        return R.drawable.ux2_status_ok_3;
                    case 205:
                        return R.drawable.ux2_status_unkown_3;
                    case 2:
                        return R.drawable.ux2_disarmed_3;
                    default:
                        return R.drawable.ux2_status_unkown_3;

                }
            default:

                return R.drawable.ux2_status_unkown_3;


        }
    }

    // timestamp is in seconds
    public static String getDate(long timestamp, String format){
        // A new SimpleDateFormat is built on each call, using the default locale, so calls from
        // different threads never share one formatter instance.
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        Calendar cal = Calendar.getInstance();
        // Converts seconds to milliseconds in long arithmetic, for example 86400 to 86400000; the
        // Calendar uses the default time zone.
        cal.setTimeInMillis(timestamp * 1000);

        String date = sdf.format(cal.getTime());
        return date;
    }


    /**
     * region is prepended as is, with no separator; for speed 30 the result is region, the speed
     * label, ": 30", then the unit text with no space before it.
     */
    public String speedString(String region, Context context){
        return region+ context.getString(R.string.speed) + ": " + realmGet$speed().toString() + context.getString(R.string.kmh) ;
    }
    /**
     * Short form that returns an empty string for speed 0, so callers can drop it; otherwise it
     * gives region, the value, a space and the unit text.
     */
    public String speedS(String region, Context context){
        if(realmGet$speed() == 0) return "";
        return region+ realmGet$speed().toString() + " " + context.getString(R.string.kmh) ;
    }



    /**
     * On an unmanaged instance these accessors only touch the plain fields, while a managed proxy
     * supplies its own versions that read and write the stored object.
     */
    @Override
    public Integer realmGet$id() {
        return this.id;
    }

    public void realmSet$id(Integer id) {
        this.id = id;
    }

    @Override
    public Integer realmGet$baterryLevel() {
        return this.baterryLevel;
    }

    @Override
    public void realmSet$baterryLevel(Integer baterryLevel) {
        this.baterryLevel = baterryLevel;
    }

    @Override
    public Integer realmGet$actualTime() {
        return this.actualTime;
    }

    @Override
    public void realmSet$actualTime(Integer actualTime) {
        this.actualTime = actualTime;
    }

    @Override
    public Integer realmGet$temperature() {
        return this.temperature;
    }

    @Override
    public void realmSet$temperature(Integer temperature) {
        this.temperature = temperature;
    }

    @Override
    public Integer realmGet$locFixType() {
        return this.locFixType;
    }

    @Override
    public void realmSet$locFixType(Integer locFixType) {
        this.locFixType = locFixType;
    }

    @Override
    public Integer realmGet$type() {
        return this.type;
    }

    @Override
    public void realmSet$type(Integer type) {
        this.type = type;
    }

    @Override
    public Double realmGet$locY() {
        return this.locY;
    }

    @Override
    public void realmSet$locY(Double locY) {
        this.locY = locY;
    }

    @Override
    public Integer realmGet$networkLevel() {
        return this.networkLevel;
    }

    @Override
    public void realmSet$networkLevel(Integer networkLevel) {
        this.networkLevel = networkLevel;
    }


    @Override
    public String realmGet$imei() {
        return this.imei;
    }

    @Override
    public void realmSet$imei(String imei) {
        this.imei = imei;
    }

    @Override
    public Integer realmGet$timeToFix() {
        return this.timeToFix;
    }

    @Override
    public void realmSet$timeToFix(Integer timeToFix) {
        this.timeToFix = timeToFix;
    }

    @Override
    public Integer realmGet$seqId() {
        return this.seqId;
    }

    @Override
    public void realmSet$seqId(Integer seqId) {
        this.seqId = seqId;
    }

    @Override
    public Double realmGet$locX() {
        return this.locX;
    }

    @Override
    public void realmSet$locX(Double locX) {
        this.locX = locX;
    }

    /**
     * Read by every status lookup and by isMonimotoConnectionEvent and isSpecialClickEvent.
     */
    @Override
    public Integer realmGet$deviceStatus() {
        return this.deviceStatus;
    }

    @Override
    public void realmSet$deviceStatus(Integer deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    @Override
    public Integer realmGet$firstAlarmTime() {
        return this.firstAlarmTime;
    }

    @Override
    public void realmSet$firstAlarmTime(Integer firstAlarmTime) {
        this.firstAlarmTime = firstAlarmTime;
    }

    @Override
    public String realmGet$key1Check() {
        return this.key1Check;
    }

    @Override
    public void realmSet$key1Check(String key1Check) {
        this.key1Check = key1Check;
    }

    @Override
    public String realmGet$key2Check() {
        return this.key2Check;
    }

    @Override
    public void realmSet$key2Check(String key2Check) {
        this.key2Check = key2Check;
    }

    @Override
    public String realmGet$key3Check() {
        return this.key3Check;
    }

    @Override
    public void realmSet$key3Check(String key3Check) {
        this.key3Check = key3Check;
    }


    @Override
    public Integer realmGet$speed() {
        return this.speed;
    }

    @Override
    public void realmSet$speed(Integer speed) {
        this.speed = speed;
    }
    @Override
    public Integer realmGet$tracking() {
        return this.tracking;
    }

    @Override
    public void realmSet$tracking(Integer tracking) {
        this.tracking = tracking;
    }


    @Override
    public Long realmGet$cellidAccuracy() {
        return this.cellidAccuracy;
    }



    @Override
    public void realmSet$cellidAccuracy(Long cellidAccuracy) {
        this.cellidAccuracy = cellidAccuracy;
    }


}
