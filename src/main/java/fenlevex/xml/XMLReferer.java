package fenlevex.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import fenlevex.data.XmlDataSet;

/**
 * <pre>
 * xpath 로 고른 노드들을 차례로 읽는 커서.
 * lookup 바로 뒤(next 전)에도 getter 는 첫 노드를 읽고, 첫 next() 도 그 첫 노드에서 true 이다.
 * find 는 현재 노드 기준의 상대 xpath 로 만든 별도 커서를 돌려주며 이 커서는 바뀌지 않는다.
 * mark/reset 은 선택과 위치를 스택에 저장/복원한다.
 * </pre>
 */
public class XMLReferer {

	private final Node root;
	private final XPathHelper helper = XPathHelper.getInstance();
	private List<Node> nodes = Collections.emptyList();
	/** -1 before the first next(). */
	private int pos = -1;
	private final Deque<Object[]> marks = new ArrayDeque<Object[]>();

	public XMLReferer(File f) throws SAXException, IOException {
		this(DocBuilder.getDocument(f));
	}

	public XMLReferer(XmlDataSet xds) {
		this(xds.getDocument());
	}

	private XMLReferer(Node root) {
		this.root = root;
	}

	/** Selects the nodes of xpath (from the document) and returns this cursor. */
	@SuppressWarnings("unchecked")
	public XMLReferer lookup(String xpath) {
		// findNodeList returns a new list each time. pos goes back to -1 so the next next() lands
		// on the first node.
		nodes = helper.findNodeList(root, xpath);
		pos = -1;
		return this;
	}

	/** Moves to the next node; false when there is none. */
	public boolean next() {
		// Before any next(), pos is -1, so the first call moves to index 0, the node the getters
		// already read.
		if (pos + 1 >= nodes.size()) return false;
		pos++;
		return true;
	}

	/** A cursor over the nodes relXpath selects from the current node. */
	public XMLReferer find(String relXpath) {
		Node cur = getNode();
		// The new cursor shares root, so lookup on it still searches the whole document. With no
		// current node, it selects nothing.
		XMLReferer ref = new XMLReferer(root);
		if (cur != null) ref.nodes = helper.findNodeList(cur, relXpath);
		return ref;
	}

	public void mark() {
		// Saves the list reference, not a copy. lookup replaces the list instead of changing it,
		// so the saved list stays as it was.
		marks.push(new Object[] { nodes, pos });
	}

	@SuppressWarnings("unchecked")
	public void reset() {
		// reset() with no saved mark does nothing.
		if (marks.isEmpty()) return;
		Object[] m = marks.pop();
		nodes = (List<Node>) m[0];
		pos = (Integer) m[1];
	}

	/** The current node (the first one before any next()), or null. */
	public Node getNode() {
		int i = Math.max(pos, 0);
		return i < nodes.size() ? nodes.get(i) : null;
	}

	/** Trimmed text content of the current node, or null. */
	public String getText() {
		Node n = getNode();
		// getTextContent joins the text of all descendants before trimming.
		return n == null ? null : n.getTextContent().trim();
	}

	/** Attribute of the current element; "" when absent, null when there is no current element. */
	public String getString(String attrName) {
		Node n = getNode();
		return n instanceof Element ? ((Element) n).getAttribute(attrName) : null;
	}
}
