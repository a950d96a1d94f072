/*
 * Checks XmlJsonUtil in both directions between XmlDataSet and JSONObject, and JSONUtil's quoting
 * of characters and builders. Elements under a path become JSON objects keyed by attribute, with
 * element text under text, and jsonToXml rebuilds the elements from that shape.
 */
package fenlevex.util;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.data.XmlDataSet;
import fenlevex.util.json.JSONArray;
import fenlevex.util.json.JSONObject;
import fenlevex.xml.XMLReferer;

import org.junit.jupiter.api.Test;

class XmlJsonUtilTest {

    /**
     * The second extract targets a path with no elements, and the expected JSON shows that it adds
     * no key.
     */
    private JSONObject toJson(XmlDataSet xds, boolean alwaysArray) {
        JSONObject json = new JSONObject();
        XmlJsonUtil.extractToJson(new XMLReferer(xds), "/r/p", json, alwaysArray);
        XmlJsonUtil.extractToJson(new XMLReferer(xds), "/r/none", json);
        return json;
    }

    @Test
    void xmlToJsonAndBack() throws Exception {
        XmlDataSet xds = new XmlDataSet(new StringBuffer("<r><p id='1'> a </p><p id='2'><![CDATA[<b>]]></p></r>"));
        JSONObject json = toJson(xds, false);
        // Attributes become keys, trimmed text goes under text (so " a " becomes a), CDATA content
        // is kept as text, and two p elements become an array.
        assertEquals("{\"p\":[{\"id\":\"1\",\"text\":\"a\"},{\"id\":\"2\",\"text\":\"<b>\"}]}", JSONUtil.getJSONText(json));

        XmlDataSet back = new XmlDataSet();
        XmlJsonUtil.jsonToXml(back, "/r/p", json.get("p"), 0);
        // Writing back escapes the angle brackets taken from CDATA, and reading the result again
        // yields the same JSON.
        assertEquals("<r><p id=\"1\">a</p><p id=\"2\">&lt;b&gt;</p></r>", back.toString(false, "", false));
        assertEquals(json, toJson(back, false));

        XmlDataSet one = new XmlDataSet(new StringBuffer("<r><p id='1'/></r>"));
        assertEquals("{\"p\":{\"id\":\"1\"}}", JSONUtil.getJSONText(toJson(one, false)));
        // A single element becomes a plain object unless alwaysArray asks for a one-element array.
        assertEquals("{\"p\":[{\"id\":\"1\"}]}", JSONUtil.getJSONText(toJson(one, true)));
    }

    @Test
    void charactersAndBuildersAreQuoted() {
        // A Character and a StringBuilder are both written as quoted strings, with the inner quote
        // escaped.
        assertEquals("[\"x\",\"a\\\"b\"]", JSONUtil.getJSONText(new Object[] {'x', new StringBuilder("a\"b")}));
    }

    @Test
    void objectsNestedInLaterArrayElementsStayInTheirElement() throws Exception {
        JSONArray p = new JSONArray(); // [{"id":"1","c":{"text":"x"}},{"id":"2","c":{"text":"y"}}]
        for (String[] v : new String[][] {{"1", "x"}, {"2", "y"}}) {
            JSONObject c = new JSONObject();
            c.put("text", v[1]);
            JSONObject e = new JSONObject();
            e.put("id", v[0]);
            e.put("c", c);
            p.put(e);
        }
        XmlDataSet xds = new XmlDataSet();
        XmlJsonUtil.jsonToXml(xds, "/r/p", p, 0);
        // Each nested c object lands under its own p element, and its text key becomes the
        // element's content.
        assertEquals("<r><p id=\"1\"><c>x</c></p><p id=\"2\"><c>y</c></p></r>", xds.toString(false, "", false));
    }
}
