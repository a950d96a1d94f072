package coreview.route;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps a request URL (starting with "/", without the context path) to the URL it is routed to.
 */
public interface UrlRouteService {

    /**
     * Returns the target URL, or null when no rule matches; sets the matched parameters (and
     * "templet") as request attributes.
     */
    String getRoutingUrl(String url, HttpServletRequest request, HttpServletResponse response);
}
