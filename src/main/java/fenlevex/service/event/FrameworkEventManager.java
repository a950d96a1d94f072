package fenlevex.service.event;

public interface FrameworkEventManager {

    /**
     * Registering a listener that is already registered has no effect in
     * FrameworkEventManagerImpl.
     */
    void registFrameworkEventListener(FrameworkEventListener eventListener);

    /**
     * Removes the listener equal to the one given.
     */
    void unregistFrameworkEventListener(FrameworkEventListener eventListener);

    /**
     * Delivers the event to every listener with eventName among its scopes; the source may be null.
     */
    void raiseEvent(String eventName, EventObject eventSource);

    /**
     * Whether any listener lists scope among its scopes, so an event no one receives need not be
     * built.
     */
    boolean existEventListener(String scope);
}
