package corelogic.transform.sourcecode;

import fenlevex.service.session.ThreadSession;

import corelogic.spi.management.BLContextFactory;
import corelogic.transform.schema.impl.OpenApiSchemaTransformer;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The OpenAPI schema of a BLD (`bld gen &lt;bld&gt; openapi`), for the server of the request being
 * served (ThreadSession ID:request).
 */
public class OpenApiSourceCodeGenerator implements SourceCodeGenerator
{
    public void generate(String bldName, PrintWriter out, Properties props, String contextPath)
    {
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        // The request comes from the thread's session, so generate must run on the thread serving
        // that request.
        attributeMap.put("HTTP_REQUEST", ThreadSession.getInstance().getAttribute(ThreadSession.ID_REQUEST));
        try
        {
            new OpenApiSchemaTransformer().transform(BLContextFactory.getInstance().getBusinessLogicContext(bldName), out, attributeMap);
        }
        catch (Exception e)
        {
            // Any failure is written into the output, so the caller receives the stack trace as
            // the generated text instead of an exception.
            e.printStackTrace(out);
        }
        // Flushed on success and on failure alike.
        out.flush();
    }
}
