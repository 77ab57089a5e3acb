/*
 * Broadcast receiver for a one-shot wake-up alarm. When the alarm fires, it starts
 * KeyAdvertiserService while holding a partial wake lock. scheduleAlarm and cancelAlarm build the
 * same PendingIntent (request code 0, this receiver), so cancelAlarm matches the alarm that
 * scheduleAlarm set.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
  public AlarmManagerBroadcastReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The partial wake lock keeps the CPU running only until startService returns; it is released
    // before the service does any work.
    PowerManager.WakeLock wl = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ACMESMARTKEY");

    wl.acquire();

    Log.d("AlarmMan", "got alarm and lock");

    context.startService(new Intent(context, KeyAdvertiserService.class)); // Starting the service

    wl.release();
  }

  public void scheduleAlarm(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent scheduledIntent = new Intent(context, AlarmManagerBroadcastReceiver.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, scheduledIntent, PendingIntent.FLAG_IMMUTABLE);

    // On API 23 and later, setExactAndAllowWhileIdle lets the alarm fire in Doze; older versions
    // use setExact.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Elapsed realtime keeps counting during sleep, so the alarm fires 5000 ms after this call,
      // and the wakeup type wakes the device.
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              SystemClock.elapsedRealtime() + 5000,
              pendingIntent);
    } else {
      alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              SystemClock.elapsedRealtime() + 5000,
              pendingIntent);
    }
  }

  public void cancelAlarm(Context context) {
    // If the alarm has been set, cancel it.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
            new Intent(context, AlarmManagerBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
  }
}
