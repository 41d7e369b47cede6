// Stand-in for the native engine (not here): under Robolectric it takes over the natives of
// ZpandTimer and ZpandMod and records what reached them.
package com.zenrimex.avatar;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZpandTimer.class)
public class Engine {
    public static int sInits, sDestroys, sActives, sDrives;
    public static boolean sDrivenOnMain;

    public static void reset() {
        sInits = sDestroys = sActives = sDrives = 0;
        sDrivenOnMain = false;
    }

    @Implementation
    protected static void doInit() {
        sInits++;
    }

    @Implementation
    protected static void doDestroy() {
        sDestroys++;
    }

    @Implementation
    protected static void active() {
        sActives++;
    }

    @Implements(ZpandMod.class)
    public static class Pump {
        @Implementation
        protected static void driveMsg() {
            sDrives++;
            sDrivenOnMain = Looper.myLooper() == Looper.getMainLooper();
        }
    }
}
