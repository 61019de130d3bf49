package com.welvavex.empower.uart;

import com.welvavex.empower.Preconditions;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Generic helper class for wrapping a "listener" object in a form that can be passed to a remote service via Binder
 * (by utilizing a AIDL stub object), with calls into the listener guaranteed to occur on a particular Looper.
 *
 * @param <S> the stub interface type (extending IInterface)
 * @param <L> the listener object type
 */
abstract class ListenerRelay<S extends IInterface, L> {
    private final Object mLock = new Object();
    private final L mListener;
    private Handler mHandler;

    private ListenerRelay() {
        throw new UnsupportedOperationException();
    }

    ListenerRelay(@NonNull L listener, @Nullable Handler handler) {
        // The listener is fixed for the relay's lifetime; RelayManager finds relays by comparing
        // this reference.
        Preconditions.checkNotNull(listener, "listener is null!");
        mListener = listener;

        // A null handler binds callbacks to the constructing thread's Looper; a thread without one
        // is rejected.
        if (handler == null) {
            Looper myLooper = Looper.myLooper();
            if (myLooper == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            mHandler = new Handler(myLooper);
        } else {
            mHandler = handler;
        }
    }

    /**
     * Obtains the Handler that is used for invoking listener callbacks for this relay.
     * @return the Handler
     */
    @NonNull
    Handler getHandler() {
        synchronized (mLock) {
            return mHandler;
        }
    }

    /**
     * Obtains the client listener object associated with this relay.
     * @return the listener object
     */
    @NonNull
    L getListener() {
        return mListener;
    }

    /**
     * Updates the default handler used for the listener.
     * @param handler a handler to use, or null to specify the current thread's Looper.
     */
    void setHandler(@Nullable Handler handler) {
        synchronized (mLock) {
            if (handler == null) {
                // With null, the current handler is kept if it already targets the calling
                // thread's Looper; otherwise a new one is made for that Looper.
                if (mHandler.getLooper() == Looper.myLooper()) {
                    handler = mHandler;
                } else {
                    handler = new Handler(Looper.myLooper());
                }
            }
            mHandler = handler;
        }
    }

}
