/*
 * Copies the text, child elements and attributes of one DOM element into its own fields at
 * construction, so later reads never touch the DOM; the typed getters fall back to a default when
 * a key is missing or unusable.
 */
package fenlevex;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A detached copy of one config.xml element: getString(key) reads its attribute or child element
 * key. A missing element gives an empty Config.
 */
public class Config {

    private final Map<String, String> values = new HashMap<String, String>();

    private final String text;

    Config(Element element) {
        if (element == null) {
            text = "";
            return;
        }
        // This is the text of the whole element, including the text of its child elements.
        text = element.getTextContent().trim();
        // child elements first, so an attribute of the same name wins
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only the first child element of each name is kept; for example, of two <value>
            // children the first one wins.
            if (n.getNodeType() == Node.ELEMENT_NODE && !values.containsKey(n.getNodeName())) {
                values.put(n.getNodeName(), n.getTextContent().trim());
            }
        }
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            values.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
    }

    public String getString(String key) {
        return values.get(key);
    }

    public String getString(String key, String defaultValue) {
        String val = values.get(key);
        return val == null ? defaultValue : val;
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key makes trim throw and a non-number fails to parse, so both return
            // defaultValue; " 12 " gives 12.
            return Integer.parseInt(values.get(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String val = values.get(key);
        // Any non-blank value other than "true" in any case is false; for example, "yes" gives
        // false.
        return val == null || val.trim().length() == 0 ? defaultValue : "true".equalsIgnoreCase(val.trim());
    }

    public String getText() {
        return text;
    }
}
