package fenlevex.service;

/**
 * A service started and stopped by the ServiceManager. State: 0 stopped, 1 starting, 2 running,
 * 3 stopping.
 */
public interface Service {

    String getName();

    int getState();

    String getStatusText();

    /**
     * An exception here ends the startup; services started before stay running.
     */
    void start() throws Exception;

    /**
     * ServiceManager calls this only when getState is not 0; an exception is logged and the other
     * services still stop.
     */
    void stop() throws Exception;
}
