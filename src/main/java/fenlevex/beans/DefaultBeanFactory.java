/*
 * Parses the top-level bean elements of each listed file into BeanMeta records keyed by id.
 * Property values become ValueInfo trees built by valueOf and item. Creating, typing and closing
 * beans is left to BeanMeta. A later definition with the same id, even in a later file, replaces
 * the earlier one but keeps its first position, because LinkedHashMap keeps the insertion order of
 * an existing key. References are stored as a name together with this factory's bean map.
 */
package fenlevex.beans;

import fenlevex.beans.manager.BeanMeta;
import fenlevex.beans.manager.ValueInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads Spring beans XML files (bean id/class; property with value, ref, map, list or an inner bean)
 * into BeanMetas; each bean is made on its first getBean.
 */
public class DefaultBeanFactory implements BeanFactory {

    /**
     * The insertion order of ids is the order that getBeanDefinitionNames returns.
     */
    private final Map<String, BeanMeta> beans = new LinkedHashMap<String, BeanMeta>();

    public DefaultBeanFactory(String[] configPaths) throws XPathExpressionException, IOException, SAXException {
        for (String path : configPaths) {
            Node doc;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
            } catch (ParserConfigurationException e) {
                throw new IOException(e);
            }
            // The absolute path matches only bean children of a beans document element; nested
            // inner beans are not registered by id.
            NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate("/beans/bean", doc, XPathConstants.NODESET);
            for (int i = 0; i < list.getLength(); i++) {
                Element bean = (Element) list.item(i);
                // A bean without an id attribute is stored under the empty string.
                String id = bean.getAttribute("id");
                BeanMeta meta = new BeanMeta(bean.getAttribute("class"), path);
                for (Element prop : children(bean, "property")) {
                    // Properties name their reference with "ref", while map entries use
                    // "value-ref".
                    meta.addProperty(prop.getAttribute("name"), valueOf(prop, "ref"));
                }
                beans.put(id, meta);
            }
        }
    }

    /**
     * A null tag collects every direct child element; text, comments and deeper descendants are
     * skipped.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The value of a property or map entry: a value or reference attribute, else its first child element. */
    private ValueInfo valueOf(Element e, String refAttr) throws SAXException {
        // A value attribute takes precedence over the reference attribute and over any child
        // elements.
        if (e.hasAttribute("value")) {
            return new ValueInfo(e.getAttribute("value"));
        }
        if (e.hasAttribute(refAttr)) {
            return new ValueInfo(e.getAttribute(refAttr), beans);
        }
        List<Element> items = children(e, null);
        if (items.isEmpty()) {
            // Only one of name and key is normally set, so the message shows whichever one is
            // present.
            throw new SAXException("no value in <" + e.getTagName() + " " + e.getAttribute("name") + e.getAttribute("key") + ">");
        }
        // Only the first child element counts; any further children are ignored.
        return item(items.get(0));
    }

    private ValueInfo item(Element e) throws SAXException {
        String tag = e.getTagName();
        if ("value".equals(tag)) {
            // The text is kept untrimmed, unlike inner-bean property text, which is trimmed.
            return new ValueInfo(e.getTextContent());
        } else if ("ref".equals(tag)) {
            return new ValueInfo(e.getAttribute("bean"), beans);
        } else if ("map".equals(tag)) {
            Map<String, ValueInfo> map = new LinkedHashMap<String, ValueInfo>();
            for (Element entry : children(e, "entry")) {
                // A repeated key keeps the value of its last entry.
                map.put(entry.getAttribute("key"), valueOf(entry, "value-ref"));
            }
            return new ValueInfo(map);
        } else if ("list".equals(tag)) {
            List<ValueInfo> list = new ArrayList<ValueInfo>();
            for (Element child : children(e, null)) {
                // Items recurse through item, so lists can hold maps, lists, references or inner
                // beans.
                list.add(item(child));
            }
            return new ValueInfo(list);
        } else if ("bean".equals(tag)) {
            // an inner bean: a new object of the class with string properties
            Properties props = new Properties();
            for (Element prop : children(e, "property")) {
                // Each inner-bean property is the value attribute if present, else its trimmed
                // text; every one is a string.
                props.setProperty(prop.getAttribute("name"), prop.hasAttribute("value") ? prop.getAttribute("value") : prop.getTextContent().trim());
            }
            try {
                // The class is loaded and initialized through the thread's context class loader.
                return new ValueInfo(Class.forName(e.getAttribute("class"), true, Thread.currentThread().getContextClassLoader()), props);
            } catch (ClassNotFoundException cnfe) {
                throw new SAXException("inner bean class not found: " + e.getAttribute("class"), cnfe);
            }
        }
        // Any other tag, such as <set> or <null/>, fails the whole constructor.
        throw new SAXException("unsupported bean value <" + tag + ">");
    }

    private BeanMeta meta(String id) {
        BeanMeta meta = beans.get(id);
        if (meta == null) {
            throw new BeanNotFoundException(id);
        }
        return meta;
    }

    @Override
    public Object getBean(String id) {
        try {
            // Runtime errors, including BeanNotFoundException, pass through unchanged; checked
            // errors are wrapped in IllegalStateException.
            return meta(id).getObject();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("bean " + id + " creation error: " + e, e);
        }
    }

    @Override
    public String[] getBeanDefinitionNames() {
        // The names come back in definition order as a new array.
        return beans.keySet().toArray(new String[beans.size()]);
    }

    @Override
    public Class getType(String id) {
        try {
            return meta(id).getType();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("bean " + id + " class not found", e);
        }
    }

    @Override
    public String getBeanDefinitionFilePath(String id) {
        return meta(id).getFilePath();
    }

    @Override
    public void close() {
        // Every definition is passed to close, whether or not getBean ever created its bean.
        for (BeanMeta meta : beans.values()) {
            meta.close();
        }
    }
}
