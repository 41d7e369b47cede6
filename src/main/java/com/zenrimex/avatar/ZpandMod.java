/*
 * Runs native driveMsg on the main thread: postDrv posts one shared runnable to a handler bound to
 * the main looper, so any thread may call it.
 */
package com.zenrimex.avatar;

import android.os.Handler;
import android.os.Looper;

public class ZpandMod {
    @SuppressWarnings("unused")
    private static void postDrv() {
        sHandler.post(sDriveMsgRunnable);
    }

    private static native void driveMsg();

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static final Runnable sDriveMsgRunnable = new Runnable() {
        @Override
        public void run() {
            driveMsg();
        }
    };
}
