package fenlevex.service;

/**
 * Base of the configured services; subclasses set status (0 stopped, 1 starting, 2 running,
 * 3 stopping) in their start and stop.
 */
public abstract class AbstractService implements Service {

    /**
     * Starts at 0, so ServiceManager skips stopping a service whose start never set it.
     */
    protected int status = 0;

    private String name;

    /**
     * The name set in the bean file, or the class name when none is set.
     */
    public String getName() {
        // The class name serves when the bean file gives no name.
        return name != null ? name : getClass().getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return status;
    }

    public String getStatusText() {
        switch (status) {
        case 0:
            return "STOPPED";
        case 1:
            return "STARTING";
        case 2:
            return "RUNNING";
        case 3:
            return "STOPPING";
        default:
            // A value outside 0..3 is shown with its number.
            return "UNKNOWN(" + status + ")";
        }
    }
}
