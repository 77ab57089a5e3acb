/*
 * Turns the device record held by the shared DeviceController into what the status screen shows:
 * one current status, its text and image resources, descriptions, progress texts, and lists of
 * issue and action items. getCurrentStatus walks a fixed chain of fault checks and falls back to
 * the device's own status. The text and image methods then map a status to resources, asking the
 * device itself for the statuses whose look depends on its data. The device is read from the
 * controller on every call and never cached, so results follow whatever record the controller
 * holds at that moment.
 */
package lt.braverix.monimoto.connect;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.monimoto.android.R;

import java.util.ArrayList;

import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.rdb.Device;

public class DeviceStatusPresenter {
  /**
   * Only its device and context fields are read here; device is re-read and null-checked on every
   * call.
   */
  private DeviceController appState;
  /**
   * Built once from the controller's context and used by getCurrentStatus, while getIssueCount and
   * getIssues build a manager from the context they are given.
   */
  private NotificationManagerCompat notificationManager;

  public DeviceStatusPresenter(DeviceController appState) {
    this.appState = appState;
    notificationManager = NotificationManagerCompat.from(appState.context);
  }

  /**
   * False when there is no device, so a true result also means the device exists.
   */
  private Boolean isDeviceRegistered() {
    if (appState.device == null) return false;
    return appState.device.isRegistered();
  }

  /**
   * Maps a status to the progress text shown while its step runs. Statuses with no case, such as
   * OK or STATUS, keep the starting value, which is the same text SHOWMAP sets. All three sleep
   * lengths share one text. Being static, it needs no presenter or device.
   */
  public static Integer getSolvingTextId(MonimotoStatus deviceStatus) {
    Integer solvingText = R.string.locationtext_no;
    switch (deviceStatus) {
      case FINDINGGPS:
        solvingText = R.string.dc_solving_looking_for_keys_;
        break;
      case CHECKINGGSM:
        solvingText = R.string.dc_solving_checking_gsm_;

        break;
      case CHECKINGAPN:
        solvingText = R.string.dc_solving_updating_apn_;
        break;
      case CHECKINGSIMPIN:
        solvingText = R.string.dc_solving_reseting_sim_pin_;
        break;
      case CHECKINGCLOUDCONNECTION:
        solvingText = R.string.dc_solving_chekcing_cloud_connection;
        break;
      case CHECKINGSIMCARD:
        solvingText = R.string.dc_solving_chekcing_sim_card_;
        break;
      case REGISTER:
        solvingText = R.string.dc_solving_registering_;
        break;
      case TURNING_NOTIFICATIONS_ON:
        solvingText = R.string.dc_solving_enablink_notifications_;
        break;
      case SHOWMAP:
        solvingText = R.string.locationtext_no;
        break;
      case DISARM1H:
      case DISARM5H:
      case DISARM24H:
        solvingText = R.string.dc_solving_sleeping_;
        break;
      case ARM:
        solvingText = R.string.dc_solving_undoing_sleep;
        break;
    }
    return solvingText;
  }

  /**
   * Zero for a missing or invalid device and whenever the semaphores are not OK; otherwise the arm
   * option count. It therefore equals the size of getArmActions: a device that can be disarmed but
   * not armed gives 1.
   */
  public Integer getAvailableActionCount() {
    Integer count = 0;
    if (appState.device == null || appState.device.isValid() == false) return count;
    if (appState.device.isSemaphoresOk()) count = getArmOptionCount();
    return count;
  }

  /**
   * Statuses with no case here, including STATUS and every issue status such as NOKEYS or
   * NOSIMCARD, keep the unknown image, so issue items built by getIssues carry that image.
   */
  public Integer getStatusImageId(MonimotoStatus controllerStatus) {
    Integer statusImageId = R.drawable.ux2_status_unkown_2;

    switch (controllerStatus) {
      case SHOWMAP:
        statusImageId = R.drawable.ux2_pin_2;
        break;
      case FINDINGGPS:
        // A registered device shows its own status image; an unregistered or missing device shows
        // the alert image.
        if (isDeviceRegistered()) {
          if (appState.device != null) statusImageId = appState.device.getDeviceStatusImagID();
        } else statusImageId = R.drawable.ux2_status_alert_2;

        break;
      case DISARM1H:
      case DISARM24H:
      case DISARM5H:
        statusImageId = R.drawable.ux2_status_disarmed_2;
        break;

      case OK:
      case ALERT:
      case WARNING:
      case DISARMED:
      case PROXY:
        if (appState.device != null) {
          statusImageId = appState.device.getDeviceStatusImagID();
        } else statusImageId = R.drawable.ux2_status_alert_2;

        break;
      // Setup steps show the alert image whatever the device reports; the notification, arm and
      // cloud cases below return the same id.
      case REGISTER:
      case CHECKINGSIMCARD:
      case CHECKINGSIMPIN:
      case CHECKINGGSM:
      case CHECKINGAPN:
        statusImageId = R.drawable.ux2_status_alert_2;
        break;
      case TURNING_NOTIFICATIONS_ON:
        statusImageId = R.drawable.ux2_status_alert_2;
        break;
      case ARM:
        statusImageId = R.drawable.ux2_status_alert_2;
        break;
      case CHECKINGCLOUDCONNECTION:
        statusImageId = R.drawable.ux2_status_alert_2;
        break;
      // Here the image follows the device's last message type, not the status: 100 gives the
      // no-ping image, 102 the OK image, any other value the disarmed image. With no device the
      // unknown image stays.
      case DISARMED_NOPING:
        if (appState.device != null) {
          switch (appState.device.realmGet$lastMessageType()) {
            case 100:
              statusImageId = R.drawable.ux2_status_noping_3;
              break;
            case 102:
              statusImageId = R.drawable.ux2_status_ok_2;
              break;
            default:
              statusImageId = R.drawable.ux2_status_disarmed_2;
              break;
          }

        } else statusImageId = R.drawable.ux2_status_unkown_2;
        break;
    }

    return statusImageId;
  }

  public Integer getCurrentStatusImageId() {

    // Device-level conditions override the status image in this order: deactivated SIM, battery
    // error, network error. A device with both a deactivated SIM and a battery error shows the
    // deactivated image. getCurrentStatusText tests the same three in the same order, so change
    // both together.
    if (appState.device != null && appState.device.isValid()) {
      if (appState.device.simIsDeactivated()) return R.drawable.ux2_status_not_3;
      if (appState.device.isLastGsmBatterError()) return R.drawable.ux2_status_alert_2;
      if (appState.device.isLastGsmNetworkError()) return R.drawable.ux2_status_noping_3;
    }

    return getStatusImageId(getCurrentStatus());
  }

  /**
   * Counts the seven device fault checks getCurrentStatus uses plus disabled notifications, so the
   * result is 0 to 8. Unlike getCurrentStatus it does not stop at the first fault: no SIM card
   * plus a GSM error counts 2. Arm and disarm actions are not counted, so this can be less than
   * getIssues(context).size().
   */
  public Integer getIssueCount(Context context) {
    if (appState.device == null || appState.device.isValid() == false) return 0;
    Integer issues = 0;
    Device device = appState.device;
    if (device.hasActiveKeys() == false) issues++;
    // Fault fields hold 0 when fine; any other value counts as one issue.
    if (device.realmGet$simcard() != 0) issues++;
    // The SIM PIN field can be null; null counts as no issue and is tested first so the comparison
    // never sees null.
    if (device.realmGet$simpin() != null && device.realmGet$simpin() != 0) issues++;
    if (device.realmGet$gsm() != 0) issues++;
    if (device.realmGet$apn() != 0) issues++;
    if (device.realmGet$proxy() != 0) issues++;
    if (device.realmGet$registered() != 0) issues++;
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) issues++;

    return issues;
  }

  /**
   * Builds only the arm and disarm items, with the same checks and arguments as the end of
   * getIssues; empty for a missing or invalid device or when semaphores are not OK. The last
   * StatusItem argument is false here, while fault items pass true.
   */
  public ArrayList<StatusItem> getArmActions(Context context) {
    ArrayList<StatusItem> items = new ArrayList<StatusItem>();
    if (appState.device == null || appState.device.isValid() == false) return items;
    Device device = appState.device;

    if (device.isSemaphoresOk()) {
      if (device.canbeArmed()) {
        items.add(
            new StatusItem(
                MonimotoStatus.ARM,
                getStatusText(MonimotoStatus.ARM, context),
                context.getString(getStatusDescriptionId(MonimotoStatus.ARM)),
                getStatusImageId(MonimotoStatus.ARM),
                false));
      }
      if (device.canbeDisarmed()) {
        items.add(
            new StatusItem(
                MonimotoStatus.DISARM1H,
                getStatusText(MonimotoStatus.DISARM1H, context),
                context.getString(getStatusDescriptionId(MonimotoStatus.DISARM1H)),
                getStatusImageId(MonimotoStatus.DISARM1H),
                false));
      }
    }
    return items;
  }

  /**
   * Collects every failing check, in the priority order getCurrentStatus uses, then the allowed
   * arm and disarm actions, then a notification item when notifications are off for this context.
   * Each item's text, description and image come from getStatusText, getStatusDescriptionId and
   * getStatusImageId, so a status added here needs a case in each of them.
   */
  public ArrayList<StatusItem> getIssues(Context context) {
    ArrayList<StatusItem> items = new ArrayList<StatusItem>();

    if (appState.device == null || appState.device.isValid() == false) return items;
    Device device = appState.device;
    if (device.hasActiveKeys() == false)
      items.add(
          new StatusItem(
              MonimotoStatus.NOKEYS,
              getStatusText(MonimotoStatus.NOKEYS, context),
              context.getString(getStatusDescriptionId(MonimotoStatus.NOKEYS)),
              getStatusImageId(MonimotoStatus.NOKEYS),
              true));

    if (device.realmGet$simcard() != 0)
      items.add(
          new StatusItem(
              MonimotoStatus.NOSIMCARD,
              getStatusText(MonimotoStatus.NOSIMCARD, context),
              context.getString(getStatusDescriptionId(MonimotoStatus.NOSIMCARD)),
              getStatusImageId(MonimotoStatus.NOSIMCARD),
              true));
    if (device.realmGet$simpin() != null && device.realmGet$simpin() != 0)
      items.add(
          new StatusItem(
              MonimotoStatus.NOSIMPIN,
              getStatusText(MonimotoStatus.NOSIMPIN, context),
              context.getString(getStatusDescriptionId(MonimotoStatus.NOSIMPIN)),
              getStatusImageId(MonimotoStatus.NOSIMPIN),
              true));
    if (device.realmGet$gsm() != 0)
      items.add(
          new StatusItem(
              MonimotoStatus.NOGSM,
              getStatusText(MonimotoStatus.NOGSM, context),
              context.getString(getStatusDescriptionId(MonimotoStatus.NOGSM)),
              getStatusImageId(MonimotoStatus.NOGSM),
              true));
    if (device.realmGet$apn() != 0)
      items.add(
          new StatusItem(
              MonimotoStatus.NOAPN,
              getStatusText(MonimotoStatus.NOAPN, context),
              context.getString(getStatusDescriptionId(MonimotoStatus.NOAPN)),
              getStatusImageId(MonimotoStatus.NOAPN),
              true));
    if (device.realmGet$proxy() != 0)
      items.add(
          new StatusItem(
              MonimotoStatus.NOPROXY,
              getStatusText(MonimotoStatus.NOPROXY, context),
              context.getString(getStatusDescriptionId(MonimotoStatus.NOPROXY)),
              getStatusImageId(MonimotoStatus.NOPROXY),
              true));
    if (device.realmGet$registered() != 0)
      items.add(
          new StatusItem(
              MonimotoStatus.NOTREGISTERED,
              getStatusText(MonimotoStatus.NOTREGISTERED, context),
              context.getString(getStatusDescriptionId(MonimotoStatus.NOTREGISTERED)),
              getStatusImageId(MonimotoStatus.NOTREGISTERED),
              true));

    // Actions are appended after all fault items, so faults always come first in the list.
    if (device.isSemaphoresOk()) {
      if (device.canbeArmed()) {
        items.add(
            new StatusItem(
                MonimotoStatus.ARM,
                getStatusText(MonimotoStatus.ARM, context),
                context.getString(getStatusDescriptionId(MonimotoStatus.ARM)),
                getStatusImageId(MonimotoStatus.ARM),
                false));
      }
      if (device.canbeDisarmed()) {
        items.add(
            new StatusItem(
                MonimotoStatus.DISARM1H,
                getStatusText(MonimotoStatus.DISARM1H, context),
                context.getString(getStatusDescriptionId(MonimotoStatus.DISARM1H)),
                getStatusImageId(MonimotoStatus.DISARM1H),
                false));
      }
    }

    if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
      items.add(
          new StatusItem(
              MonimotoStatus.NOTIFICATIONSNOTENABLED,
              getStatusText(MonimotoStatus.NOTIFICATIONSNOTENABLED, context),
              context.getString(getStatusDescriptionId(MonimotoStatus.NOTIFICATIONSNOTENABLED)),
              getStatusImageId(MonimotoStatus.NOTIFICATIONSNOTENABLED),
              false));

    return items;
  }

  /**
   * Returns the first failing check in a fixed priority order; only when all pass does the
   * device's own status decide. A device with no SIM card and a GSM error returns NOSIMCARD. A
   * missing controller or a missing or invalid device returns STATUS.
   */
  public MonimotoStatus getCurrentStatus() {
    if (appState == null) return MonimotoStatus.STATUS;
    if (appState.device == null || appState.device.isValid() == false)
      return MonimotoStatus.STATUS;
    Device device = appState.device;
    if (device.hasActiveKeys() == false) return MonimotoStatus.NOKEYS;
    if (device.realmGet$simcard() != 0) return MonimotoStatus.NOSIMCARD;
    if ((device.realmGet$simpin() != null) && (device.realmGet$simpin() != 0))
      return MonimotoStatus.NOSIMPIN;
    if (device.realmGet$gsm() != 0) return MonimotoStatus.NOGSM;
    if (device.realmGet$apn() != 0) return MonimotoStatus.NOAPN;
    if (device.realmGet$proxy() != 0) return MonimotoStatus.NOPROXY;
    if (device.realmGet$registered() != 0) return MonimotoStatus.NOTREGISTERED;

    if (!notificationManager.areNotificationsEnabled()) return MonimotoStatus.NOTIFICATIONSNOTENABLED;

    return device.statusControllerStatus();
  }

  /**
   * One for each of disarm and arm that the device allows, so 0 to 2; unlike
   * getAvailableActionCount it ignores the semaphores.
   */
  public Integer getArmOptionCount() {
    if (appState.device == null || appState.device.isValid() == false) return 0;
    Device device = appState.device;
    Integer count = 0;
    if (device.canbeDisarmed()) count += 1;

    if (device.canbeArmed()) count += 1;

    return count;
  }

  /**
   * Any status without a case gets locationtext_no. For NOAPN the device chooses the resource id
   * when it exists.
   */
  public Integer getStatusDescriptionId(MonimotoStatus controllerStatus) {
    Integer resourceId;
    switch (controllerStatus) {
      case NOKEYS:
        resourceId = R.string.ds_description_nokeys;
        break;
      case NOSIMCARD:
        resourceId = R.string.ds_description_no_sim_card;
        break;
      case NOAPN:
        if (appState.device != null) resourceId = appState.device.apnInfoString();
        else resourceId = R.string.ds_description_no_apn;

        break;
      case NOGSM:
        resourceId = R.string.ds_description_no_gsm;
        break;
      case NOSIMPIN:
        resourceId = R.string.ds_description_no_sim_pin;
        break;
      case NOPROXY:
        resourceId = R.string.ds_description_no_proxy;
        break;
      case NOTREGISTERED:
        resourceId = R.string.ds_description_not_registered;
        break;
      case OK:

        resourceId = R.string.ds_description_ok;
        break;
      case ARM:
        resourceId = R.string.ds_description_arm;
        break;
      case DISARM1H:
        resourceId = R.string.ds_description_sleep_;
        break;
      case DISARM5H:
        resourceId = R.string.ds_description_sleep_five;
        break;
      case DISARM24H:
        resourceId = R.string.ds_description_sleep_twentyfour;
        break;
      case NOTIFICATIONSNOTENABLED:
        resourceId = R.string.ds_description_notifications_disabled;
        break;
      default:
        resourceId = R.string.locationtext_no;
        break;
    }

    return resourceId;
  }

  /**
   * The same three device-level conditions as getCurrentStatusImageId, in the same order, take
   * precedence over the status text.
   */
  public String getCurrentStatusText(Context context) {
    if (appState.device != null && appState.device.isValid()) {
      if (appState.device.simIsDeactivated())
        return context.getString(R.string.iccid_deactivated);
      if (appState.device.isLastGsmBatterError())
        return context.getString(R.string.mmstatus_low_battery);
      if (appState.device.isLastGsmNetworkError()) return context.getString(R.string.mmstatus_noping);
    }

    return getStatusText(getCurrentStatus(), context);
  }

  /**
   * Several cases use the device's own status string and fall back to a fixed resource only
   * without a device; the fallback differs, with DISARMED and PROXY using the disarmed text and
   * OK, ALERT and WARNING the generic status text. Any status without a case gets the unknown
   * text.
   */
  public String getStatusText(MonimotoStatus controllerStatus, Context context) {
    String statusDescription;
    switch (controllerStatus) {
      case NOKEYS:
        // A registered device shows its normal status string; an unregistered or missing device
        // shows the no-keys text.
        statusDescription =
            isDeviceRegistered()
                ? ((appState.device) != null
                    ? appState.device.getDeviceStatusString(context)
                    : context.getString(R.string.dc_statusstring_status))
                : context.getString(R.string.no_keys);
        break;
      case NOSIMCARD:
        statusDescription = context.getString(R.string.ds_statusstring_sim_card);
        break;
      case NOAPN:
        // The device returns a resource id, not a string, so both branches are resolved by the
        // same getString call.
        statusDescription =
            context.getString(
                (appState.device != null)
                    ? appState.device.apnStatusString()
                    : R.string.dc_statusstring_apn);
        break;
      case NOGSM:
        statusDescription = context.getString(R.string.dc_statusstring_gsm);
        break;
      case NOSIMPIN:
        statusDescription = context.getString(R.string.dc_statusstring_sim_pin);
        break;
      case NOPROXY:
        statusDescription = context.getString(R.string.dc_statusstring_cloud);
        break;
      case NOTREGISTERED:
        statusDescription = context.getString(R.string.dc_statusstring_not_registered);
        break;
      case OK:
      case ALERT:
      case WARNING:
        statusDescription =
            appState.device != null
                ? appState.device.getDeviceStatusString(context)
                : context.getString(R.string.dc_statusstring_status);

        break;
      case DISARMED:
      case PROXY:
        statusDescription =
            appState.device != null
                ? appState.device.getDeviceStatusString(context)
                : context.getString(R.string.dc_statusstring_disarmed);
        break;

      case SHOWMAP:
        statusDescription = context.getString(R.string.dc_statusstring_show_map);
        break;
      case DISARM1H:
        statusDescription = context.getString(R.string.dc_statusstring_sleep_);
        break;
      case DISARM5H:
        statusDescription = context.getString(R.string.dc_statusstring_sleep_five);
        break;
      case DISARM24H:
        statusDescription = context.getString(R.string.dc_statusstring_sleep_twentyfour);
        break;
      case ARM:
        statusDescription = context.getString(R.string.dc_statusstring_undo_sleep);
        break;

      case NOTIFICATIONSNOTENABLED:
        statusDescription = context.getString(R.string.dc_statusstring_remote_notifications);
        break;
      default:
        statusDescription = context.getString(R.string.dc_statusstring_unknown);
        break;
    }
    return statusDescription;
  }
}
