package fenlevex.service.event;

/**
 * Receives the events whose name is one of its scopes.
 */
public interface FrameworkEventListener {

    /**
     * Comma-separated event names this listener receives, e.g. "cf.log".
     */
    String getEventScopes();

    /**
     * eventSource may be null.
     */
    void raiseEvent(String eventName, EventObject eventSource);
}
