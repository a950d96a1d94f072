/*
 * Tests XmlDataSet, which edits an XML document through XPath-like keys. The first test covers
 * add, put, get and remove, relative attribute keys and a default key prefix. The second covers
 * relative keys after a prefix is set, and replacing the document. The third covers namespace
 * prefixes declared through properties that differ from the document's own prefixes. Each test
 * builds its own data set, so no state is shared between them.
 */
package fenlevex.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class XmlDataSetTest {

    @Test
    void addPutGetAndRemoveByXpath() {
        XmlDataSet xds = new XmlDataSet();
        // The q prefix is bound here before any key uses it; keys with q: resolve through this
        // property.
        xds.setProperty("xmlns:q", "urn:q");
        // Adding with a null value creates the empty root that the later item and note keys are
        // placed under.
        xds.add("/q:root", null);
        xds.add("/q:root/item", "one");
        xds.add("@id", "1");
        xds.add("/q:root/item", "two");
        xds.add("/q:root/note/text()", "<b>&</b>");

        assertEquals(2, xds.getCount("/q:root/item"));
        // Indexes start at 0, so index 1 is the second item, "two".
        assertEquals("two", xds.getText("/q:root/item", 1));
        assertEquals("1", xds.get("/q:root/item/@id"));
        assertEquals("<b>&</b>", xds.getText("/q:root/note"));
        assertNull(xds.get("/q:root/none"));

        // put without an index rewrites the first match, so "one" becomes "uno"; put with index 2
        // then appends a third item.
        xds.put("/q:root/item", "uno");
        xds.put("/q:root/item", "three", 2);
        assertEquals("uno", xds.getText("/q:root/item"));
        assertEquals(3, xds.getCount("/q:root/item"));

        // Removing index 1 drops "two", so "three" moves up to index 1; the note stays between the
        // items when serialized.
        xds.remove("/q:root/item", 1);
        assertEquals("three", xds.getText("/q:root/item", 1));
        xds.remove("/q:root/item/@id");
        assertEquals(0, xds.getCount("/q:root/item/@id"));
        // With this default prefix, the bare key "item" resolves as /q:root/item.
        xds.setDefaultPrefixKeyName("/q:root/");
        assertEquals(2, xds.getCount("item"));

        String xml = xds.toString(false, "", false);
        assertEquals("<q:root xmlns:q=\"urn:q\"><item>uno</item><note><![CDATA[<b>&</b>]]></note><item>three</item></q:root>", xml);
        // The no-argument toString gives an indented form, so it contains a newline after a tag,
        // unlike the compact form above.
        assertTrue(xds.toString().contains(">\n"), xds.toString());
    }

    @Test
    void prefixedElementsRelativeAttributesKeyNamesAndNewDocument() throws Exception {
        XmlDataSet xds = new XmlDataSet();
        xds.setProperty("xmlns:q", "urn:q");
        xds.add("/q:root", null);
        xds.setDefaultPrefixKeyName("/q:root/");
        xds.add("item", "one");
        xds.add("@id", "1");
        // The relative @id attaches to the item added through the default prefix.
        assertEquals("<q:root xmlns:q=\"urn:q\"><item id=\"1\">one</item></q:root>", xds.toString(false, "", false));
        assertEquals("[item]", xds.getKeyObjectList().toString());
        assertEquals("one", xds.getText("item"));
        // The replacement document is parsed from text; the default prefix set earlier still
        // applies to it.
        xds.setDocument(new XmlDataSet(new StringBuffer("<q:root xmlns:q='urn:q'><item>two</item></q:root>")).getDocument());
        assertEquals("two", xds.getText("item"));
    }

    @Test
    void namespacesFromPropertiesAndNormalizedText() throws Exception {
        // The document uses prefix a, while the keys below use prefix n bound to the same URI, so
        // matching goes by namespace URI.
        XmlDataSet xds = new XmlDataSet(new StringBuffer("<a:r xmlns:a='urn:a'><a:v> 5</a:v><a:t>x<![CDATA[<y>]]></a:t></a:r>"));
        Properties p = new Properties();
        p.setProperty("xmlns:n", "urn:a");
        xds.setProperties(p);
        // The leading space in " 5" does not stop getLong from parsing it.
        assertEquals(5L, xds.getLong("/n:r/n:v"));
        assertEquals("urn:a", xds.getProperty("xmlns:n"));
        assertEquals("<y>", xds.getText("/n:r/n:t"));
        // The text node and the CDATA are joined into one text node, and its markup is written
        // escaped.
        assertTrue(xds.toString(true).contains("<a:t>x&lt;y&gt;</a:t>"), xds.toString(true));
    }
}
