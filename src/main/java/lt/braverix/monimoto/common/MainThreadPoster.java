package lt.braverix.monimoto.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.halfbit.tinybus.TinyBus;

public class MainThreadPoster {

    public TinyBus bus;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadPoster(Context context) {
        bus = TinyBus.from(context);
    }

    /**
     * Calls bus.post with the event on the main thread: directly when already there, otherwise queued
     * to the main looper.
     */
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);

        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }
}
