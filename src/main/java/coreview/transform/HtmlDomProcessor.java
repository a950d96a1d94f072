package coreview.transform;

import coreview.menu.entity.MenuItem;

import fenlevex.data.XmlDataSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Works on the parsed DOM of a page; configured as a list in HtmlTransformService.
 */
public interface HtmlDomProcessor {

    /** True if this processor applies to the request URI and menu (menu may be null). */
    boolean isFiltering(String requestUri, MenuItem menu);

    /** Changes doc in place; false stops the chain and the page is sent unchanged. */
    boolean process(HttpServletRequest req, HttpServletResponse resp, XmlDataSet doc) throws Exception;
}
