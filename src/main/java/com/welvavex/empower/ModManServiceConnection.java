/*
 * Binds to a service found by an intent action, keeps its IModuleManagerService proxy, and tells
 * registered ConnectionCallbacks on the main thread when it connects or disconnects. bind resolves
 * the action to a single matching service and binds with BIND_AUTO_CREATE. The anonymous
 * ServiceConnection then stores or clears the proxy under managerLock and posts one notification
 * per callback. A callback added while connected is told at once. unbind releases the binding and,
 * if a proxy was held, runs the disconnect path itself. Two locks guard the state; where both are
 * held, callbacks is taken before managerLock.
 */
package com.welvavex.empower;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welvavex.empower.internal.IModuleManagerService;

import java.util.ArrayList;
import java.util.List;

class ModManServiceConnection {
    private final Context context;
    private final String action;
    private final ServiceConnection serviceConnection;
    private final ArrayList<ConnectionCallback> callbacks = new ArrayList<>(1);

    /**
     * Built from the context's main Looper, so every onApiConnected and onApiDisconnected runs on
     * the main thread, whichever thread the ServiceConnection method was called on.
     */
    private final Handler mainHandler;
    private final Object managerLock = new Object();
    private IModuleManagerService moduleManager;

    /**
     * Returns a snapshot copy, so callers can iterate without holding the lock and without seeing
     * later additions or removals.
     */
    List<ConnectionCallback> getCallbacks() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    int getCallbackCount() {
        synchronized (callbacks) {
            return callbacks.size();
        }
    }

    IModuleManagerService getModuleManager() {
        synchronized (managerLock) {
            return moduleManager;
        }
    }

    /**
     * A non-null proxy is not enough: its binder must also still be alive, so a dead remote
     * process reports false even before onServiceDisconnected clears the field.
     */
    boolean isConnected() {
        synchronized (managerLock) {
            return moduleManager != null && moduleManager.asBinder().isBinderAlive();
        }
    }

    ModManServiceConnection(Context context, String action) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.context = context;
        this.action = action;
        this.serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The proxy is stored before any notification is posted, so it is already set when
                // the posted callbacks are queued.
                synchronized (managerLock) {
                    moduleManager = toModuleManager(binder);
                }

                synchronized (callbacks) {
                    for (ConnectionCallback callback : callbacks) {
                        dispatchConnected(callback);
                    }
                }
            }

            public void onServiceDisconnected(ComponentName componentName) {
                synchronized (managerLock) {
                    moduleManager = null;
                }

                synchronized (callbacks) {
                    for (ConnectionCallback callback : callbacks) {
                        dispatchDisconnected(callback);
                    }
                }
            }
        };
    }

    private static IModuleManagerService toModuleManager(IBinder object) {
        return IModuleManagerService.Stub.asInterface(object);
    }

    /**
     * Only queues the call; the callback runs later on the main thread, outside the locks held by
     * the caller here.
     */
    private void dispatchConnected(ConnectionCallback callback) {
        Runnable call = new Runnable() {
            public void run() {
                callback.onApiConnected();
            }
        };
        this.mainHandler.post(call);
    }

    private void dispatchDisconnected(ConnectionCallback callback) {
        Runnable call = new Runnable() {
            public void run() {
                callback.onApiDisconnected();
            }
        };
        this.mainHandler.post(call);
    }

    void unbind() {
        this.context.unbindService(this.serviceConnection);
        boolean connected;
        synchronized (managerLock) {
            connected = moduleManager != null;
        }
        // Unbinding gets no onServiceDisconnected, so a connected manager is let go as it does.
        if (connected)
            this.serviceConnection.onServiceDisconnected(null);
    }

    // Makes the intent explicit if exactly one service handles it
    private static Intent resolveServiceIntent(Intent intent, Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
        // Zero matches and more than one match both give null, which bind reports as service not
        // found; for example, two installed services declaring the action make bind return false.
        if (list == null || list.size() != 1)
            return null;

        ResolveInfo match = list.get(0);
        ComponentName name = new ComponentName(match.serviceInfo.packageName, match.serviceInfo.name);

        // Copies the original intent so its action stays set, then pins the copy to the matched
        // package and class.
        Intent service = new Intent(intent);
        service.setComponent(name);
        return service;
    }

    void removeCallback(ConnectionCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    boolean bind() {
        Intent intent = new Intent(action);
        Intent service = resolveServiceIntent(intent, context);
        if (null == service) {
            Log.e("ModManServiceConnection", "Service not found for action: " + action);
            return false;
        }

        // BIND_AUTO_CREATE starts the service if needed; the connection itself arrives later
        // through serviceConnection, so true only means the bind request was accepted.
        boolean result = context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!result) {
            Log.e("ModManServiceConnection", "Failed to bind to service with action: " + action);
            return false;
        }
        return true;
    }

    void addCallback(ConnectionCallback callback) {
        synchronized (callbacks) {
            boolean found = false;
            for (ConnectionCallback registered : callbacks) {
                // Matching uses equals, so an equal callback is not stored twice, yet it still
                // gets a connected notification below.
                if (registered.equals(callback)) {
                    found = true;
                    break;
                }
            }

            if (!found) callbacks.add(callback);

            // Taken inside the callbacks lock; the ServiceConnection releases managerLock before
            // it takes callbacks, so this order is the only nesting of the two.
            synchronized (managerLock) {
                if (moduleManager != null)
                    dispatchConnected(callback);
            }
        }
    }

    public interface ConnectionCallback {
        void onApiConnected();
        void onApiDisconnected();
    }
}
