/*
 * Wraps a client UartEventListener in a Binder stub that is handed to the remote device. Each stub
 * callback arrives from the remote side and posts a Runnable to the relay's current Handler, so
 * the listener runs on that Handler's looper. Exceptions thrown by client code are caught and
 * logged inside the Runnable. The Handler is read when each event is posted, so a later setHandler
 * call affects only events that arrive after it.
 */
package com.welvavex.empower.uart;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvavex.empower.uart.internal.IUartEventListener;

class UartEventRelay extends ListenerRelay<IUartEventListener, UartEventListener> {
    private static final String TAG = "UartEventRelay";

    /**
     * Created once per relay, so when setEventListener reuses a relay it registers the same Binder
     * object with the service again.
     */
    private final IUartEventListener.Stub stub = new IUartEventListener.Stub()
    {
        @Override
        public void onBytesAvailable(final int bytesAvailable) {
            Runnable bavRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        getListener().onBytesAvailable(bytesAvailable);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while calling client code: " + e.getMessage());
                    }
                }
            };
            getHandler().post(bavRunnable);
        }
        
        @Override
        public void onLineStatusChanged(final int status) {
            Runnable LineStatusChangedRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        getListener().onLineStatusChanged(status);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while calling client code: " + e.getMessage());
                    }
                }
            };
            getHandler().post(LineStatusChangedRunnable);
        }

        @Override
        public void onModemStatusChanged(final int status) {
            Runnable ModemStatusChanged = new Runnable() {
                @Override
                public void run() {
                    try {
                        getListener().onModemStatusChanged(status);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while calling client code: " + e.getMessage());
                    }
                }
            };
            getHandler().post(ModemStatusChanged);
            
        }

    };

    UartEventRelay(@NonNull UartEventListener listener, @Nullable Handler handler) {
        super(listener, handler);
    }

    /**
     * UartDevice.setEventListener also checks whether this stub's binder is alive to decide
     * whether to reuse the relay.
     */
    public IUartEventListener getStub() {
        return stub;
    }

}
