package corelogic.transform.sourcecode;

import java.io.PrintWriter;
import java.util.Properties;

/**
 * Writes source generated for a BLD (bean corelogic.sourceGenerator.&lt;type&gt;, `bld gen &lt;bld&gt; &lt;type&gt;`).
 */
public interface SourceCodeGenerator
{
    /**
     * Declares no checked exceptions; failures have to be reported through out.
     */
    public void generate(String bldName, PrintWriter out, Properties props, String contextPath);
}
