package lt.braverix.monimoto.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import e.a.a.c_2;

public class MainThreadPoster {

    public c_2 bus;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadPoster(Context context) {
        bus = c_2.d(context);
    }

    /**
     * Calls bus.h with the event on the main thread: directly when already there, otherwise queued
     * to the main looper.
     */
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.h(event);

        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bus.h(event);
                }
            });
        }
    }
}
