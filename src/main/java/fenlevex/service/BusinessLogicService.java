package fenlevex.service;

/**
 * A business-logic service; the ServiceManager starts these after the core services.
 */
public interface BusinessLogicService extends Service {
}
