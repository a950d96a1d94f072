package corelogic.adapter.soap;

import corelogic.adapter.http.HttpResourceAdapter;

/**
 * The soap adapter: an http adapter whose BLDs post a SOAP request built from their input fields and
 * read the response's fields by xpath (SoapProcessor).
 */
public class SoapResourceAdapter extends HttpResourceAdapter {

    public SoapResourceAdapter() {
        super();
        name = "soap";
        // Replaces the http factory set by super(); the timeouts still come from the http
        // adapter's fields.
        processorFactory = new ProcessorFactoryImpl();
    }

    @Override
    public String getProcessorClassName() {
        return SoapProcessor.class.getName();
    }
}
