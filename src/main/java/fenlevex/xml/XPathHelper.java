package fenlevex.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * XPath 1.0 검색. getInstance() 마다 새 인스턴스이며, addNamespace 로 등록한 접두어를 해석한다.
 * 직렬화 가능하다(javax.xml.xpath 객체는 transient 이고 필요할 때 다시 만든다).
 * 잘못된 xpath 는 IllegalArgumentException.
 * </pre>
 */
public class XPathHelper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<String, String> namespaces = new HashMap<String, String>();
	/**
	 * Transient because XPath objects cannot be serialized. evaluate() builds a new one when the
	 * field is null, including after deserialization.
	 */
	private transient XPath xpath;

	private XPathHelper() {
	}

	public static XPathHelper getInstance() {
		return new XPathHelper();
	}

	public void addNamespace(String prefix, String uri) {
		namespaces.put(prefix, uri);
	}

	/** The URI registered for prefix, or null. */
	public String translateNamespacePrefixToUri(String prefix) {
		return namespaces.get(prefix);
	}

	/** Nodes the xpath selects from context; empty when none. */
	public List findNodeList(Node context, String expr) {
		// A node set is always requested, so an expression that yields a string or number throws
		// IllegalArgumentException instead of returning a value.
		NodeList nl = (NodeList) evaluate(context, expr);
		// The result is a plain List copy, independent of the NodeList.
		List<Node> list = new ArrayList<Node>(nl.getLength());
		for (int i = 0; i < nl.getLength(); i++) {
			list.add(nl.item(i));
		}
		return list;
	}

	/** The first node the xpath selects from context, or null. */
	public Node selectSingleNode(Node context, String expr) {
		NodeList nl = (NodeList) evaluate(context, expr);
		return nl.getLength() == 0 ? null : nl.item(0);
	}

	private Object evaluate(Node context, String expr) {
		// Built lazily on first use. XPath objects are not thread-safe, so one helper should not
		// run searches on several threads at once.
		if (xpath == null) {
			xpath = XPathFactory.newInstance().newXPath();
			// Prefixes resolve through this helper's registered namespaces.
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					// The xml prefix is fixed by XML and resolves without registration.
					if (XMLConstants.XML_NS_PREFIX.equals(prefix)) return XMLConstants.XML_NS_URI;
					// This reads the live map, so prefixes added after the first search still
					// resolve. An unregistered prefix gives null.
					return namespaces.get(prefix);
				}

				// Not used in evaluating expressions.
				public String getPrefix(String uri) {
					return null;
				}

				public Iterator<String> getPrefixes(String uri) {
					return Collections.emptyIterator();
				}
			});
		}
		try {
			return xpath.evaluate(expr, context, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("invalid xpath '" + expr + "': " + e.getMessage(), e);
		}
	}
}
