package fenlevex.service;

/**
 * A framework service; the ServiceManager starts these first.
 */
public interface CoreService extends Service {
}
