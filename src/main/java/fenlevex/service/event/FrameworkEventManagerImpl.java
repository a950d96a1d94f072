/*
 * Keeps a list of listeners and hands each raised event to those whose scope list names it.
 * Registering, removing and delivering all use the same copy-on-write list, so a delivery walks a
 * snapshot, and a listener added or removed meanwhile takes effect from the next event. Delivery
 * follows registration order.
 */
package fenlevex.service.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bean fenlevex.eventManager. Listeners register and events are raised from many threads.
 */
public class FrameworkEventManagerImpl implements FrameworkEventManager {

    /**
     * Iterating never throws ConcurrentModificationException here, at the cost of copying the
     * array on each registration or removal.
     */
    private final CopyOnWriteArrayList<FrameworkEventListener> listeners = new CopyOnWriteArrayList<FrameworkEventListener>();

    public void registFrameworkEventListener(FrameworkEventListener eventListener) {
        // Equal listeners (e.g. two collectors of one session) are registered once.
        listeners.addIfAbsent(eventListener);
    }

    public void unregistFrameworkEventListener(FrameworkEventListener eventListener) {
        listeners.remove(eventListener);
    }

    public void raiseEvent(String eventName, EventObject eventSource) {
        for (FrameworkEventListener listener : listeners) {
            if (hasScope(listener, eventName)) {
                listener.raiseEvent(eventName, eventSource);
            }
        }
    }

    public boolean existEventListener(String scope) {
        for (FrameworkEventListener listener : listeners) {
            // Returns true at the first match, without checking the rest of the listeners.
            if (hasScope(listener, scope)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scopes match whole and case-sensitively after trimming. For example, "cf.log, cf.df" matches
     * "cf.df", but "cf" matches neither entry, and a null scope list matches nothing.
     */
    private static boolean hasScope(FrameworkEventListener listener, String scope) {
        String scopes = listener.getEventScopes();
        if (scopes == null) {
            return false;
        }
        for (String s : scopes.split(",")) {
            if (s.trim().equals(scope)) {
                return true;
            }
        }
        return false;
    }
}
