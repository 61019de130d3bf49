package com.welvavex.empower.uart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welvavex.empower.uart.internal.IUartManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the one service answering `action` (the UART manager service) and relays connect and
 * disconnect events to the registered listeners on the main thread; the UART twin of
 * empower.ModManServiceConnection.
 */
class ServiceConnection2 {
    private static final String TAG = "ServiceConnection2";
    private final Context context;
    private final String action;
    private final ServiceConnection serviceConnection;
    private final ArrayList<ConnectionListener> listeners = new ArrayList<>(1);
    private final Handler mainHandler;
    private final Object serviceLock = new Object();
    private IUartManager service;
    private boolean bound = false;

    ServiceConnection2(Context context, String action) {
        this.context = context;
        this.action = action;
        this.mainHandler = new Handler(context.getMainLooper());
        this.serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                synchronized (serviceLock) {
                    service = IUartManager.Stub.asInterface(binder);
                }
                for (ConnectionListener listener : getListeners())
                    dispatchConnected(listener);
            }

            public void onServiceDisconnected(ComponentName componentName) {
                synchronized (serviceLock) {
                    service = null;
                }
                for (ConnectionListener listener : getListeners())
                    dispatchDisconnected(listener);
            }
        };
    }

    List<ConnectionListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    int getListenerCount() {
        synchronized (listeners) {
            return listeners.size();
        }
    }

    IUartManager getService() {
        synchronized (serviceLock) {
            return service;
        }
    }

    /** The main-thread handler the connection events are delivered on. */
    Handler getHandler() {
        return mainHandler;
    }

    boolean isConnected() {
        synchronized (serviceLock) {
            return service != null && service.asBinder().isBinderAlive();
        }
    }

    void addListener(ConnectionListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
            // A listener added while connected hears about the connection at once.
            synchronized (serviceLock) {
                if (service != null)
                    dispatchConnected(listener);
            }
        }
    }

    void removeListener(ConnectionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    boolean bind() {
        Intent intent = new Intent(action);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
        // No match and several matches both fail, so no service is chosen at random.
        if (list == null || list.size() != 1) {
            Log.e(TAG, "Service not found for action: " + action);
            return false;
        }
        ResolveInfo match = list.get(0);
        intent.setComponent(new ComponentName(match.serviceInfo.packageName, match.serviceInfo.name));
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Failed to bind to service with action: " + action);
            return false;
        }
        bound = true;
        return true;
    }

    void unbind() {
        if (!bound)
            return;
        bound = false;
        context.unbindService(serviceConnection);
        synchronized (serviceLock) {
            service = null;
        }
    }

    private void dispatchConnected(final ConnectionListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onApiConnected();
            }
        });
    }

    private void dispatchDisconnected(final ConnectionListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onApiDisconnected();
            }
        });
    }

    interface ConnectionListener {
        void onApiConnected();

        void onApiDisconnected();
    }
}
