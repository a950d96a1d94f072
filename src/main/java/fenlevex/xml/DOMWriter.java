/*
 * Serializes a DOM node tree to a Writer by recursive descent: print dispatches on node type,
 * printElement writes tags, attributes and children, and printText and escape turn character data
 * into markup-safe text. A map from namespace prefix to URI travels down the recursion, and each
 * element works on its own copy, so declarations it adds reach only its descendants. The option
 * fields are read while printing, so a setter takes effect on the next print call. I/O failures
 * surface from the public print as UncheckedIOException.
 */
package fenlevex.xml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <pre>
 * DOM 을 XML 텍스트로 출력한다. 출력은 다시 파싱할 수 있다(문자 escape, CDATA, namespace 선언 유지).
 * newlines : 자식이 요소뿐인 요소는 자식마다 줄을 바꾸고 indent 를 깊이만큼 붙인다.
 * trim     : 텍스트 앞뒤 공백을 없애고 공백뿐인 텍스트는 버린다.
 * normalize: 이어진 텍스트와 CDATA 를 하나의 텍스트로 합친다.
 * Document 는 원본에 선언(encoding)이 있었을 때만 XML 선언을 쓴다. 다른 노드는 선언을 쓰지 않는다.
 * print 는 끝에 writer 를 flush 한다.
 * </pre>
 */
public class DOMWriter {

	/**
	 * The writer is never closed here; print only flushes it, leaving closing to the caller.
	 */
	private final Writer out;
	private boolean newlines = false;
	private String indent = "  ";
	private boolean trim = false;
	private boolean normalize = false;

	public DOMWriter(Writer w) {
		this.out = w;
	}

	public void setNewlines(boolean newlines) {
		this.newlines = newlines;
	}

	public void setIndent(String indent) {
		this.indent = indent;
	}

	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	public void setNormalize(boolean normalize) {
		this.normalize = normalize;
	}

	public void print(Node n) {
		try {
			// Starts at depth 0 with an empty prefix scope, so a printed fragment declares every
			// namespace it uses even when an ancestor in the DOM already declared it.
			print(n, 0, new HashMap<String, String>());
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void print(Node n, int depth, Map<String, String> scope) throws IOException {
		switch (n.getNodeType()) {
		case Node.DOCUMENT_NODE:
			Document doc = (Document) n;
			if (doc.getXmlEncoding() != null) {
				out.write("<?xml version=\"" + doc.getXmlVersion() + "\" encoding=\"" + doc.getXmlEncoding() + "\"?>");
				if (newlines) out.write('\n');
			}
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				// Doctype and text children of the document are skipped, so a DOCTYPE is never
				// written back.
				if (c.getNodeType() == Node.DOCUMENT_TYPE_NODE || c.getNodeType() == Node.TEXT_NODE) continue;
				print(c, 0, scope);
				// Newlines go only between top-level siblings, never after the last one.
				if (newlines && c.getNextSibling() != null) out.write('\n');
			}
			break;
		case Node.ELEMENT_NODE:
			printElement(n, depth, scope);
			break;
		case Node.TEXT_NODE:
			printText(n.getNodeValue());
			break;
		case Node.CDATA_SECTION_NODE:
			// Under trim only whitespace-only CDATA is dropped; non-blank CDATA keeps its
			// surrounding whitespace, unlike text.
			if (trim && n.getNodeValue().trim().isEmpty()) break;
			// Splits each ]]> across two sections so the CDATA cannot end early: a]]>b becomes
			// <![CDATA[a]]]]><![CDATA[>b]]>, which parses back to a]]>b.
			out.write("<![CDATA[" + n.getNodeValue().replace("]]>", "]]]]><![CDATA[>") + "]]>");
			break;
		case Node.COMMENT_NODE:
			out.write("<!--" + n.getNodeValue() + "-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			out.write("<?" + n.getNodeName() + " " + n.getNodeValue() + "?>");
			break;
		default:
			break;
		}
	}

	private void printElement(Node e, int depth, Map<String, String> scope) throws IOException {
		out.write('<');
		out.write(e.getNodeName());
		// Copy of the parent's scope, so xmlns attributes and generated declarations on this
		// element do not leak to its siblings.
		Map<String, String> inner = new HashMap<String, String>(scope);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			String name = a.getName();
			// Existing declarations are recorded before declare runs, so an element whose own
			// xmlns attributes already cover its namespace gets no duplicate.
			if (name.equals("xmlns")) inner.put("", a.getValue());
			else if (name.startsWith("xmlns:")) inner.put(name.substring(6), a.getValue());
			out.write(" " + name + "=\"" + escape(a.getValue(), true) + "\"");
		}
		// Nodes created in a namespace without a matching declaration get one, so the output parses
		// back into the same namespaces.
		declare(e, inner);
		// Prefixed attributes may need their own declaration; xmlns:* attributes are skipped
		// because they are the declarations themselves, and unprefixed attributes are in no
		// namespace.
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			if (a.getPrefix() != null && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) declare(a, inner);
		}
		if (!e.hasChildNodes()) {
			out.write("/>");
			return;
		}
		out.write('>');
		// Indentation applies only to element-only content; adding whitespace inside mixed content
		// would change its text.
		boolean elementOnly = newlines && isElementOnly(e);
		StringBuilder merged = null;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			short type = c.getNodeType();
			// Whitespace-only text between child elements is dropped and replaced by the generated
			// newline and indent.
			if (elementOnly && type == Node.TEXT_NODE) continue;
			// With normalize, a run of adjacent text and CDATA children is buffered and written as
			// one escaped, and under trim one trimmed, text once another child or the end comes;
			// text a< followed by CDATA b is written as a&lt;b.
			if (normalize && (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)) {
				if (merged == null) merged = new StringBuilder();
				merged.append(c.getNodeValue());
				continue;
			}
			if (merged != null) {
				printText(merged.toString());
				merged = null;
			}
			if (elementOnly) newline(depth + 1);
			print(c, depth + 1, inner);
		}
		if (merged != null) printText(merged.toString());
		// The closing tag goes on its own line at this element's depth.
		if (elementOnly) newline(depth);
		out.write("</" + e.getNodeName() + ">");
	}

	private void declare(Node n, Map<String, String> inner) throws IOException {
		// Nodes from a DOM built without namespace awareness have no local name, so they get no
		// generated declarations.
		if (n.getLocalName() == null) return; // not a namespace-aware node
		String prefix = n.getPrefix() == null ? "" : n.getPrefix();
		String uri = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
		String inScope = inner.get(prefix);
		// Nothing is written when the binding in scope already matches, an absent binding counting
		// as the empty URI, or for the xml prefix; an unprefixed no-namespace element under a
		// default namespace urn:x gets xmlns="" to undo it.
		if (uri.equals(inScope == null ? "" : inScope) || XMLConstants.XML_NS_PREFIX.equals(prefix)) return;
		inner.put(prefix, uri);
		out.write(" xmlns" + (prefix.isEmpty() ? "" : ":" + prefix) + "=\"" + escape(uri, true) + "\"");
	}

	/** True when the element has child elements and no text other than whitespace. */
	private boolean isElementOnly(Node e) {
		boolean hasElement = false;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			short type = c.getNodeType();
			if (type == Node.TEXT_NODE) {
				if (!c.getNodeValue().trim().isEmpty()) return false;
			} else if (type == Node.CDATA_SECTION_NODE) {
				return false;
			} else if (type == Node.ELEMENT_NODE) {
				hasElement = true;
			}
		}
		return hasElement;
	}

	private void newline(int depth) throws IOException {
		out.write('\n');
		for (int i = 0; i < depth; i++) out.write(indent);
	}

	private void printText(String text) throws IOException {
		if (trim) text = text.trim();
		out.write(escape(text, false));
	}

	/**
	 * For attributes, quotes, newlines and tabs are also escaped so the values survive
	 * attribute-value normalization on reparse; carriage returns are escaped everywhere because
	 * parsers turn a raw one into a line feed.
	 */
	private static String escape(String s, boolean attr) {
		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append(attr ? "&quot;" : "\""); break;
			case '\r': buf.append("&#13;"); break;
			case '\n': buf.append(attr ? "&#10;" : "\n"); break;
			case '\t': buf.append(attr ? "&#9;" : "\t"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
