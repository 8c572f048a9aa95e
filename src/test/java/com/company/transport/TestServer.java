package com.company.transport;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import backend.Backend;
import org.robolectric.shadows.ShadowLooper;

/** Test support: the backend replacement, started once, with the app pointed at it; and a user's tap. */
public final class TestServer {
    private static Backend backend;

    private TestServer() {}

    public static synchronized Backend get() {
        if (backend == null) backend = Backend.start();
        System.setProperty("transport.server", backend.url());
        return backend;
    }

    /** A finger's tap: the app's click handlers listen to touches, not to performClick. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }
}
