/*
 * Gives native code a one-shot alarm timer: init registers a receiver for a suffixed action, start
 * and stop arm or cancel an alarm that broadcasts it, and each firing calls native active. init
 * must come first, and ZpandNet also reads the context it stores.
 */
package com.zenrimex.avatar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

public class ZpandTimer {
    public static void init(Context context, String suffix) {
        sContext = context;
        sAction = "com.zenrimex.avatar.ACTION_TIMER." + suffix;
        sTimerReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent intent) {
                active();
            }
        };
        sContext.registerReceiver(sTimerReceiver, new IntentFilter(sAction));
        sAlarmManager = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        doInit();
    }

    public static void destroy() {
        // Native teardown runs first, while the alarm manager and context are still set.
        doDestroy();
        sAlarmManager = null;
        sContext.unregisterReceiver(sTimerReceiver);
        sTimerReceiver = null;
        sContext = null;
    }

    public static void setWakeup(boolean wakeup) {
        // Takes effect at the next start; wakeup alarms wake the device from sleep.
        sType = wakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
    }

    @SuppressWarnings("unused")
    private static void start(long milliSec) {
        // Elapsed time keeps counting during sleep, so 500 arms the alarm 500 ms from now; the
        // matching PendingIntent makes this replace any pending alarm.
        sAlarmManager.set(sType, SystemClock.elapsedRealtime() + milliSec, timerOperation(sContext));
    }

    @SuppressWarnings("unused")
    private static void stop() {
        sAlarmManager.cancel(timerOperation(sContext));
    }

    private static PendingIntent timerOperation(Context context) {
        // The same action and request code yield a matching PendingIntent, which lets stop cancel
        // what start armed.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(sAction), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static native void doInit();

    private static native void doDestroy();

    private static native void active();

    private static int sType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
    private static String sAction;
    static Context sContext;
    private static AlarmManager sAlarmManager;
    private static BroadcastReceiver sTimerReceiver = null;
}
