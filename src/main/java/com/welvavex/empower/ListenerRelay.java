package com.welvavex.empower;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Abstract class for relays between a service listener and a client's Looper
 * <p>
 * Internal use only!
 */
/*package*/ abstract class ListenerRelay<S extends IInterface, L> {
    /**
     * Guards handler only. listener is final and is read without locking.
     */
    private final Object lock = new Object();

    private final L listener;
    private Handler handler;

    /**
     * Prevents construction without a listener.
     */
    private ListenerRelay() {
        throw new UnsupportedOperationException();
    }

    /**
     *
     * @return NonNull Handler to be used for callbacks
     */
    @NonNull
    Handler getHandler() {
        synchronized (lock) {
            return handler;
        }
    }

    @NonNull
    L getListener() {
        return listener;
    }

    /**
     * Sets another handler for the callbacks
     * @param newHandler the handler to use, or null for one on the current thread's Looper
     */
    void setHandler(@Nullable Handler newHandler) {
        synchronized (lock) {
            if (newHandler == null) {
                // Keeps the current handler when it already runs on this thread's looper, rather
                // than making an equivalent one.
                if(handler.getLooper() == Looper.myLooper()) {
                    newHandler = handler;
                } else {
                    newHandler = new Handler(Looper.myLooper());
                }
            }
            handler = newHandler;
        }
    }

    ListenerRelay(@NonNull L listener, @Nullable Handler handler) {
        Preconditions.checkNotNull(listener, "listener is null!");
        this.listener = listener;

        if (handler == null) {
            // Without a handler, callbacks go to the constructing thread's looper. A thread that
            // never called Looper.prepare() gets IllegalArgumentException.
            Looper looper = Looper.myLooper();

            if (looper == null) {
                throw new IllegalArgumentException(
                        "No handler given, and current thread has no looper!");
            }
            handler = new Handler(looper);
        }

        this.handler = handler;
    }

    /**
     * @param r The Runnable that will be executed.
     * @return The return value indicates whether the Runnable was successfully placed into the
     * message queue. Unsuccessful operation is usually caused by preparation to quit
     * the message queue this handler is referring to.
     */
    boolean post(@NonNull Runnable r) {
        // Returns false when the looper is quitting, and the runnable is then dropped.
        return getHandler().post(r);
    }
}
