package corelogic.adapter.http;

import fenlevex.log.Logger;

import corelogic.spi.adapter.AbstractResourceAdapter;
import corelogic.spi.adapter.ResourceAdapter;

/**
 * The http adapter: its BLDs call a URL with their input fields and read the response into their
 * output fields (HttpProcessor). It holds the connect and read timeouts its processors use.
 */
public class HttpResourceAdapter extends AbstractResourceAdapter implements ResourceAdapter {
    /**
     * Defaults: 10 s to connect and 30 s to read, both kept in milliseconds.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 30000;

    public HttpResourceAdapter() {
        super();
        name = "http";
        processorFactory = new ProcessorFactoryImpl();
    }

    /** Milliseconds to wait for a connection; a BLD's http.timeout.connection overrides it. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Milliseconds to wait for the response; a BLD's http.timeout.read overrides it. */
    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public String getProcessorClassName() {
        return HttpProcessor.class.getName();
    }

    @Override
    public void start() {
        // Logs, for example, "timeouts 10000/30000 ms"; name tells this adapter apart from the
        // soap adapter that extends it.
        Logger.info.println("<l:adapter> " + name + " adapter start, timeouts " + connectTimeout + "/" + readTimeout + " ms");
    }
}
