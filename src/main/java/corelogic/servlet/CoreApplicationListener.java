/*
 * Ties CoreApplication's life to the servlet context. On start it builds the singleton from
 * WEB-INF/config/config.xml, records the web root path and context path as attributes, and only
 * then starts it. On stop it shuts the singleton down again.
 */
package corelogic.servlet;

import fenlevex.CoreApplication;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts CoreApplication from WEB-INF/config/config.xml with the web application and shuts it
 * down with it.
 */
public class CoreApplicationListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        CoreApplication app = CoreApplication.getInstance(ctx.getRealPath("/WEB-INF/config/config.xml"));
        app.setAttribute(CoreApplication.WEB_DOCUMENT_ROOT, ctx.getRealPath("/"));
        app.setAttribute(CoreApplication.WEB_CONTEXT_NAME, ctx.getContextPath());
        app.startup();
    }

    public void contextDestroyed(ServletContextEvent sce) {
        CoreApplication.getInstance().shutdown();
    }
}
