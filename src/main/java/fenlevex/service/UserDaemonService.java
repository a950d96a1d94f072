package fenlevex.service;

/**
 * A user daemon; start and stop hand on to startService and stopService, which set status.
 */
public abstract class UserDaemonService extends AbstractService {

    public abstract void startService() throws Exception;

    public abstract void stopService();

    /**
     * Status is left as startService sets it; left at 0, ServiceManager skips the stop.
     */
    public void start() throws Exception {
        startService();
    }

    /**
     * Any exception from stopService propagates to ServiceManager, which logs it.
     */
    public void stop() throws Exception {
        stopService();
    }
}
