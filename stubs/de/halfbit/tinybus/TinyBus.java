// Stand-in for TinyBus (de.halfbit.tinybus): a small event bus, one per Context object. Handlers are
// the public @Subscribe methods of a registered object (inherited ones too); an event goes to the
// handlers whose one parameter type is exactly the event's class. Delivery is on the main thread.
package de.halfbit.tinybus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

public class TinyBus {

    private static final WeakHashMap<Context, TinyBus> buses = new WeakHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Subscriber> subscribers = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();

    public static TinyBus from(Context context) {
        synchronized (buses) {
            TinyBus bus = buses.get(context);
            if (bus == null) {
                bus = new TinyBus();
                buses.put(context, bus);
            }
            return bus;
        }
    }

    /**
     * A second register of the same object changes nothing, so its handlers still run once.
     */
    public void register(Object target) {
        synchronized (subscribers) {
            if (indexOf(target) >= 0) {
                return;
            }
            List<Method> handlers = new ArrayList<>();
            for (Method method : target.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1) {
                    method.setAccessible(true);
                    handlers.add(method);
                }
            }
            subscribers.add(new Subscriber(target, handlers));
        }
    }

    public void unregister(Object target) {
        synchronized (subscribers) {
            int index = indexOf(target);
            if (index >= 0) {
                subscribers.remove(index);
            }
        }
    }

    /**
     * Delivers at once on the main thread; from any other thread the delivery is queued to it.
     */
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(event);
                }
            });
        }
    }

    public void postDelayed(Object event, long delayMillis) {
        Delayed pending = new Delayed(event);
        synchronized (delayed) {
            delayed.add(pending);
        }
        handler.postDelayed(pending, delayMillis);
    }

    /**
     * Drops every delayed event of exactly this class that has not been delivered yet.
     */
    public void cancelDelayed(Class<?> eventClass) {
        synchronized (delayed) {
            Iterator<Delayed> it = delayed.iterator();
            while (it.hasNext()) {
                Delayed pending = it.next();
                if (pending.event.getClass() == eventClass) {
                    handler.removeCallbacks(pending);
                    it.remove();
                }
            }
        }
    }

    private int indexOf(Object target) {
        for (int i = 0; i < subscribers.size(); i++) {
            if (subscribers.get(i).target == target) {
                return i;
            }
        }
        return -1;
    }

    private void dispatch(Object event) {
        List<Subscriber> snapshot;
        synchronized (subscribers) {
            snapshot = new ArrayList<>(subscribers);
        }
        for (Subscriber subscriber : snapshot) {
            // A handler that ran earlier in this loop may have unregistered this one.
            synchronized (subscribers) {
                if (indexOf(subscriber.target) < 0) {
                    continue;
                }
            }
            for (Method method : subscriber.handlers) {
                if (method.getParameterTypes()[0] == event.getClass()) {
                    try {
                        method.invoke(subscriber.target, event);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    private static class Subscriber {
        final Object target;
        final List<Method> handlers;

        Subscriber(Object target, List<Method> handlers) {
            this.target = target;
            this.handlers = handlers;
        }
    }

    private class Delayed implements Runnable {
        final Object event;

        Delayed(Object event) {
            this.event = event;
        }

        @Override
        public void run() {
            synchronized (delayed) {
                delayed.remove(this);
            }
            dispatch(event);
        }
    }
}
