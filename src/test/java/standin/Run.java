/*
 * Moves the app forward in 20 ms steps, each a real sleep followed by the main looper's clock
 * advancing by the same amount. A length that is not a multiple of 20 is rounded up: 1500 ms is 75
 * steps, 30 ms is 2 steps and 40 ms, and 0 runs none.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/**
 * Runs the app for a while as a device would: the main looper with its clock, and the network and
 * Bluetooth threads in real time.
 */
public class Run {

    /**
     * The app's clock moves by exactly millis; the other threads get at least as much real time.
     */
    public static void forMillis(long millis) throws InterruptedException {
        for (long ran = 0; ran < millis; ran += 20) {
            Thread.sleep(20);
            // The looper runs what falls due within the 20 ms only after the sleep, so replies
            // from other threads are already queued when it idles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
