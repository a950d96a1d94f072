package fenlevex.service;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Bean fenlevex.serviceManager: starts the configured services, core services first, then
 * business-logic services, then the rest (user daemons), each group in configured order; stops
 * them in reverse order.
 */
public class ServiceManager {

    private Service[] services = new Service[0];

    public void setServices(List<Service> serviceList) {
        // Copied, so later changes to the given list do not reorder the services.
        List<Service> list = new ArrayList<Service>(serviceList);
        // List.sort is stable, so the configured order holds within each group.
        list.sort(Comparator.comparingInt(ServiceManager::getStartGroup));
        services = list.toArray(new Service[list.size()]);
    }

    /**
     * A service that is both a CoreService and a BusinessLogicService counts as core.
     */
    private static int getStartGroup(Service svc) {
        if (svc instanceof CoreService) {
            return 0;
        }
        return svc instanceof BusinessLogicService ? 1 : 2;
    }

    /**
     * Services in start order.
     */
    public Service[] getServiceArray() {
        return services;
    }

    /**
     * A failing start ends the startup with its exception.
     */
    public void startService(CoreApplication app) throws Exception {
        // No services after a failing one are started.
        for (Service svc : services) {
            Logger.info.println("<f:ServiceManager> START : " + svc.getName());
            svc.start();
        }
    }

    /**
     * Stops every service not stopped yet, in reverse order; a failure is logged and the others
     * still stop.
     */
    public void stopService(CoreApplication app) {
        for (int i = services.length - 1; i >= 0; i--) {
            Service svc = services[i];
            // State 0 means never started or already stopped; such a service is skipped.
            if (svc.getState() == 0) {
                continue;
            }
            try {
                Logger.info.println("<f:ServiceManager> STOP : " + svc.getName());
                svc.stop();
            } catch (Exception e) {
                // The exception is logged and the loop goes on to the services before this one.
                Logger.err.println("<f:ServiceManager> STOP FAIL : " + svc.getName(), e);
            }
        }
    }
}
