/*
 * Keeps a list of relays, at most one per listener instance, guarded by the list's own monitor;
 * lookup, removal and addition all match on listener identity, and getRelays hands out a copy.
 */
package com.welvavex.empower;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

/**
 * Thread-safe generic registry for relays containing a listener and a callback handler
 */
class RelayRegistry<R extends ListenerRelay> {
    private final LinkedList<R> relays = new LinkedList<>();

    @NonNull
    List<R> getRelays() {
        synchronized (relays) {
            return new LinkedList<>(relays);
        }
    }

    @Nullable
    R remove(Object listener) {
        synchronized (relays) {
            R relay = findRelay(listener);
            if (relay != null) {
                relays.remove(relay);
            }
            return relay;
        }
    }

    @Nullable
    R findRelay(Object listener) {
        synchronized (relays) {
            for (R relay : relays) {
                // Compares with ==, so two equal but distinct listener objects get separate
                // relays.
                if (relay.getListener() == listener) {
                    return relay;
                }
            }
        }
        return null;
    }

    void addRelay(@NonNull R newRelay) {
        Preconditions.checkNotNull(newRelay, "newRelay is null!");

        synchronized (relays) {
            // findRelay re-enters the same monitor, which Java allows; a relay for an already
            // registered listener is dropped.
            if (findRelay(newRelay.getListener()) == null) {
                this.relays.add(newRelay);
            }
        }
    }
}
