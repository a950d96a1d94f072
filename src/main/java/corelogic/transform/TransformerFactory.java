package corelogic.transform;

import corelogic.transform.impl.HtmlTransformerImpl;
import corelogic.transform.impl.JSONTransformerImpl;
import corelogic.transform.impl.SoapTransformerImpl;
import corelogic.transform.impl.TabSplitTextTransformerImpl;
import corelogic.transform.impl.XmlTransformerImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives a new transformer per call by type name: json, xml, soap, text (tab-split), html (table rows).
 */
public class TransformerFactory
{
    private static final TransformerFactory instance = new TransformerFactory();

    /**
     * Classes rather than instances, so each call gets its own transformer with its own encoding
     * setting.
     */
    private final Map<String, Class<? extends Transformer>> types = new HashMap<String, Class<? extends Transformer>>();

    private TransformerFactory()
    {
        types.put("json", JSONTransformerImpl.class);
        types.put("xml", XmlTransformerImpl.class);
        types.put("soap", SoapTransformerImpl.class);
        types.put("text", TabSplitTextTransformerImpl.class);
        types.put("html", HtmlTransformerImpl.class);
    }

    public static TransformerFactory getInstance()
    {
        return instance;
    }

    /** A new transformer of the type, or null for an unknown type. */
    public Transformer getTransformer(String type)
    {
        Class<? extends Transformer> c = types.get(type);
        if(c == null) return null;
        try
        {
            // Each registered class needs a no-argument constructor.
            return c.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            // A class that cannot be instantiated fails unchecked, unlike an unknown type, which
            // gives null.
            throw new IllegalStateException(type + " transformer", e);
        }
    }
}
