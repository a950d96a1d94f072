package fenlevex.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <pre>
 * DOM 문서 생성. 기본은 namespace-aware.
 * DocumentBuilder 는 쓰레드에 안전하지 않으므로 호출마다 새로 만든다.
 * 선언(&lt;?xml ...?&gt;)만 있고 루트가 없는 입력은 빈 문서가 되며, 선언의 encoding 은 문서에 남는다
 * (DOMWriter 가 다시 선언을 쓴다).
 * </pre>
 */
public class DocBuilder {

	/**
	 * The smallest root element. It is appended after a lone declaration so the parser accepts the
	 * input; it is removed again afterwards.
	 */
	private static final byte[] EMPTY_ROOT = "<_/>".getBytes(StandardCharsets.US_ASCII);

	/** A new namespace-aware builder. */
	public static DocumentBuilder getDocumentBuilder() {
		return getDocumentBuilder(true);
	}

	private static DocumentBuilder getDocumentBuilder(boolean namespaceAware) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parse errors are thrown only, not also printed to System.err.
			builder.setErrorHandler(new DefaultHandler());
			return builder;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}

	public static Document getDocument(InputStream is) throws SAXException, IOException {
		return getDocument(is, true, null);
	}

	public static Document getDocument(InputStream is, boolean namespaceAware) throws SAXException, IOException {
		return getDocument(is, namespaceAware, null);
	}

	/** encoding, when given, overrides the encoding the document declares. */
	public static Document getDocument(InputStream is, String encoding) throws SAXException, IOException {
		return getDocument(is, true, encoding);
	}

	public static Document getDocument(InputStream is, boolean namespaceAware, String encoding) throws SAXException, IOException {
		// The input is read fully so the same bytes can be parsed a second time with the root
		// appended.
		byte[] data = is.readAllBytes();
		try {
			return parse(data, namespaceAware, encoding);
		} catch (SAXParseException e) {
			// A declaration with no root element after it gives an empty document.
			if (!new String(data, StandardCharsets.ISO_8859_1).trim().startsWith("<?xml")) throw e;
			byte[] withRoot = new byte[data.length + EMPTY_ROOT.length];
			System.arraycopy(data, 0, withRoot, 0, data.length);
			System.arraycopy(EMPTY_ROOT, 0, withRoot, data.length, EMPTY_ROOT.length);
			Document doc;
			try {
				doc = parse(withRoot, namespaceAware, encoding);
			} catch (SAXException e2) {
				// Rethrows the first error, because it describes the input as given rather than
				// the padded input.
				throw e;
			}
			// Removing the added root leaves the document empty but keeps the version and encoding
			// from the declaration.
			doc.removeChild(doc.getDocumentElement());
			return doc;
		}
	}

	private static Document parse(byte[] data, boolean namespaceAware, String encoding) throws SAXException, IOException {
		InputSource src = new InputSource(new ByteArrayInputStream(data));
		if (encoding != null) src.setEncoding(encoding);
		return getDocumentBuilder(namespaceAware).parse(src);
	}

	/** Parses the document at a URI (e.g. file:///...), not XML text. */
	public static Document getDocument(String uri) throws SAXException, IOException {
		return getDocumentBuilder(true).parse(uri);
	}

	public static Document getDocument(File f) throws SAXException, IOException {
		return getDocument(f, true);
	}

	public static Document getDocument(File f, boolean namespaceAware) throws SAXException, IOException {
		// File input is parsed directly, without the lone-declaration retry of the InputStream
		// overloads.
		return getDocumentBuilder(namespaceAware).parse(f);
	}
}
