package com.welvavex.empower.uart;

import com.welvavex.empower.Preconditions;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

/**
 * Maintains a collection of ListenerRelays, each of which maps a client listener object to a listener stub that is
 * exposed to the remote process. This allows for some amount of type-safety within the wrapper APIs and book-keeping
 * arrangements and hides a lot of this complicated logic from the implementing classes.
 */
public class RelayManager<R extends ListenerRelay> {
    /**
     * The list doubles as the lock for every access. Listeners are matched by identity (==), not
     * equals(), so two equal but distinct listeners get separate relays.
     */
    private final LinkedList<R> mRelays = new LinkedList<>();

    /**
     * Adds the new relay to the collection if a relay for the same client listener does not already exist.
     *
     * @param newRelay the relay to add to the collection
     */
    void addRelay(@NonNull R newRelay) {
        Preconditions.checkNotNull(newRelay, "newRelay is null!");

        synchronized (mRelays) {
            // The lookup re-enters the same monitor, which Java locks allow. Checking and adding
            // under one lock keeps two threads from adding relays for the same listener.
            if (getRelay(newRelay.getListener()) == null) {
                mRelays.add(newRelay);
            }
        }
    }

    /**
     * Obtains the relay associated with the given client listener.
     * @return the relay, or null if the given listener is not associated with a relay in the collection.
     */
    @Nullable
    R getRelay(Object listener) {
        synchronized (mRelays) {
            for (R relay : mRelays) {
                if (relay.getListener() == listener) {
                    return relay;
                }
            }
        }
        return null;
    }

    public int getRelayCount() {
        synchronized (mRelays) {
            return mRelays.size();
        }
    }

    /**
     * Obtains an independent copy of the list of relays.
     */
    @NonNull
    public List<R> getRelayList() {
        synchronized (mRelays) {
            // The copy is taken under the lock, so callers can iterate it while the collection
            // changes.
            return new LinkedList<>(mRelays);
        }
    }

    /**
     * Removes the relay associated with the given client listener from the collection.
     * @return the removed relay, or null if the listener was not associated with a relay in the collection.
     */
    @Nullable
    R removeRelay(Object listener) {
        synchronized (mRelays) {
            // The lookup and the removal share one lock, so the relay returned is the one actually
            // removed.
            R relay = getRelay(listener);
            if (relay != null) {
                mRelays.remove(relay);
            }
            return relay;
        }
    }
}
