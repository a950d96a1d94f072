package corelogic.transform.schema;

import corelogic.spi.management.BusinessLogicContext;
import corelogic.transform.TransformerException;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes a description of a BLD's interface. attributeMap holds HTTP_REQUEST (required) and HTTP_RESPONSE.
 */
public interface SchemaTransformer
{
    /**
     * The caller keeps the writer; OpenApiSourceCodeGenerator flushes it after this returns.
     */
    public int transform(BusinessLogicContext ctx, Writer writer, Map attributeMap) throws IOException, TransformerException;
}
