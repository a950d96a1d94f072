package corelogic.transform;

import fenlevex.data.DataSet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds the input DataSet of a BLD from the request body; may return null.
 */
public interface HttpRequestTransformer
{
    /**
     * bldName names the BLD whose input the body is read into.
     */
    public DataSet transform(String bldName, HttpServletRequest req, HttpServletResponse resp) throws IOException, TransformerException;
}
