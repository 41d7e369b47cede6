/*
 * Robolectric tests of ZpandTimer, ZpandMod and ZpandNet that check their results through the
 * counters on Engine, which records each call that reaches doInit, doDestroy, active and driveMsg.
 * setUp clears those counters, has the alarm shadow fire alarms once looper time passes them, and
 * inits the timer with the tag "test". Each test then calls the timer's private static methods by
 * reflection, moves virtual time forward with pass, and reads the counters. tearDown destroys the
 * timer only while ZpandTimer.sContext is non-null. Example repeats the same steps and prints the
 * results.
 */
package com.zenrimex.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ZpandTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    // Calls a private method as the engine does through JNI.
    static void call(Class<?> cls, String name, Object... args) {
        // Every declared method with this name is invoked, so each overload runs when the
        // arguments fit it. A name that matches nothing does nothing. A null receiver means only
        // static methods work. An exception thrown inside the method comes back wrapped twice,
        // first in InvocationTargetException and then in RuntimeException.
        try {
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    // A boxed argument such as 500L is unboxed for a long parameter.
                    m.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm();
    }

    /**
     * Advances the paused main looper's clock by ms and runs whatever falls due, including alarms
     * that auto-schedule delivers.
     */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The join makes sure postDrv has returned before the test idles the main looper, so any
     * driveMsg must have been queued rather than run directly.
     */
    static void postDrvFromWorker() throws InterruptedException {
        Thread worker = new Thread(() -> call(ZpandMod.class, "postDrv"));
        worker.start();
        worker.join();
    }

    @Before
    public void setUp() {
        Engine.reset();
        // Without auto-schedule, alarms would never fire, however far pass moved the clock.
        ShadowAlarmManager.setAutoSchedule(true);
        ZpandTimer.init(mContext, "test");
        assertEquals(1, Engine.sInits);
    }

    @After
    public void tearDown() {
        if (ZpandTimer.sContext != null) {
            ZpandTimer.destroy();
        }
    }

    @Test
    public void startFiresOnceAfterItsTime() {
        // Trace: start(500) then start(1000). Nothing fires by 999 ms, so the 500 ms alarm was
        // replaced. After 5000 ms more there is still just one call, so the alarm does not repeat.
        call(ZpandTimer.class, "start", 500L);
        call(ZpandTimer.class, "start", 1000L);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarm().getType());
        // No time has passed since start, so the expected trigger is now plus the delay.
        assertEquals(SystemClock.elapsedRealtime() + 1000, nextAlarm().getTriggerAtMs());
        pass(999);
        assertEquals(0, Engine.sActives);
        pass(5000);
        assertEquals(1, Engine.sActives);
    }

    @Test
    public void stopCancels() {
        call(ZpandTimer.class, "start", 1000L);
        call(ZpandTimer.class, "stop");
        pass(2000);
        assertEquals(0, Engine.sActives);
    }

    @Test
    public void setWakeupChoosesTheTypeOfLaterAlarms() {
        // Each start reads the wakeup setting again, so the setting only affects alarms started
        // after it.
        ZpandTimer.setWakeup(false);
        call(ZpandTimer.class, "start", 10L);
        assertEquals(AlarmManager.ELAPSED_REALTIME, nextAlarm().getType());
        ZpandTimer.setWakeup(true);
        call(ZpandTimer.class, "start", 10L);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarm().getType());
    }

    @Test
    public void destroyUnregisters() {
        ZpandTimer.destroy();
        assertEquals(1, Engine.sDestroys);
        // The action ends with the tag given to init. After destroy nothing receives it. pass(0)
        // runs the queued delivery.
        mContext.sendBroadcast(new Intent("com.zenrimex.avatar.ACTION_TIMER.test"));
        pass(0);
        assertEquals(0, Engine.sActives);
    }

    @Test
    public void localIpPrefersWifiThenInterfaces() throws Exception {
        // This result depends on the host, so an empty string is accepted. A non-empty one must be
        // a routable address.
        String ip = ZpandNet.getLocalIP();
        if (!ip.isEmpty()) {
            InetAddress a = InetAddress.getByName(ip);
            assertFalse(a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress());
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
        shadowOf(mContext.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // Once Wi-Fi reports an address, that address is returned instead of any interface
        // address.
        assertEquals("10.1.2.3", ZpandNet.getLocalIP());
    }

    @Test
    public void postDrvDrivesOnTheMainThread() throws Exception {
        postDrvFromWorker();
        // Still 0 because driveMsg is only queued on the main looper until pass runs it.
        assertEquals(0, Engine.sDrives);
        pass(0);
        assertEquals(1, Engine.sDrives);
        assertTrue(Engine.sDrivenOnMain);
    }

    // The README's example: does the app's and the engine's part, and prints what comes back.
    @RunWith(RobolectricTestRunner.class)
    public static class Example {
        @Test
        public void run() throws Exception {
            ShadowAlarmManager.setAutoSchedule(true);
            ZpandTimer.init(RuntimeEnvironment.getApplication(), "demo");
            System.out.println("init, doInit: " + Engine.sInits);
            call(ZpandTimer.class, "start", 1000L);
            // Exactly 1000 ms reaches the trigger time, and an alarm fires once the clock is at
            // its trigger, not only after it.
            pass(1000);
            System.out.println("start(1000), 1 s on, active: " + Engine.sActives);
            call(ZpandTimer.class, "start", 1000L);
            call(ZpandTimer.class, "stop");
            pass(2000);
            System.out.println("start, stop, 2 s on, active: " + Engine.sActives);
            ZpandTimer.setWakeup(false);
            call(ZpandTimer.class, "start", 1000L);
            System.out.println("setWakeup(false), start, ELAPSED_REALTIME: "
                    + (nextAlarm().getType() == AlarmManager.ELAPSED_REALTIME));
            postDrvFromWorker();
            pass(0);
            System.out.println("postDrv, driveMsg on main: " + Engine.sDrives + " " + Engine.sDrivenOnMain);
            System.out.println("getLocalIP: \"" + ZpandNet.getLocalIP() + "\"");
            // This class has no tearDown, so the timer is destroyed here.
            ZpandTimer.destroy();
            System.out.println("destroy, doDestroy: " + Engine.sDestroys);
        }
    }
}
