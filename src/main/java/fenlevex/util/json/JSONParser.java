package fenlevex.util.json;

import fenlevex.data.DataSet;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import com.jayway.jsonpath.Configuration;

/**
 * Reads JSON text into a DataSet: each key of the top-level object becomes a key of the data set.
 * Nested objects and arrays are kept as ordered Maps and Lists.
 */
public class JSONParser {

    public JSONParser() {
    }

    /** Each top-level value is one value of its key; block objects and lists stay whole. */
    public DataSet parse(Reader reader) throws IOException {
        DataSet ds = new DataSet();
        // Each value is added once as it is, so a List or Map stays a single value of its key.
        for (Map.Entry<?, ?> e : readObject(reader).entrySet())
            ds.add(e.getKey(), e.getValue());
        return ds;
    }

    /** Fills the target with the top-level fields; an array value gives one row per element. */
    public DataSet parse(Reader reader, DataSet target) throws IOException {
        for (Map.Entry<?, ?> e : readObject(reader).entrySet()) {
            // Only List values are spread into several values. A nested object stays one value.
            if (e.getValue() instanceof List) {
                for (Object val : (List<?>) e.getValue())
                    target.add(e.getKey(), val);
            } else {
                target.add(e.getKey(), e.getValue());
            }
        }
        return target;
    }

    private Map<?, ?> readObject(Reader reader) throws IOException {
        StringWriter w = new StringWriter();
        // The whole reader is buffered as text before parsing. The reader is not closed here.
        reader.transferTo(w);
        Object json;
        try {
            // The provider signals bad JSON with runtime exceptions. Wrapping them as IOException
            // lets callers treat it like a read error.
            json = Configuration.defaultConfiguration().jsonProvider().parse(w.toString());
        } catch (RuntimeException e) {
            throw new IOException("invalid JSON: " + e.getMessage(), e);
        }
        // A top-level array or scalar is refused, since only an object has keys to put in the data
        // set.
        if (!(json instanceof Map))
            throw new IOException("JSON text is not an object");
        return (Map<?, ?>) json;
    }
}
