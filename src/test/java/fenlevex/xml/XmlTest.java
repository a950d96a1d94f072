/*
 * Checks XMLReferer's cursor (lookup, find, next, mark and reset) over a file, and XmlDataSet
 * printing, reparsing and namespace handling. Namespace prefixes used in search paths must be
 * declared on the data set with setProperty before those paths are used.
 */
package fenlevex.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fenlevex.data.XmlDataSet;

class XmlTest {

	private static XmlDataSet parse(String xml) throws Exception {
		return new XmlDataSet(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	void cursorLooksUpFindsAndRestoresMarks(@TempDir Path dir) throws Exception {
		File f = dir.resolve("replace-file.xml").toFile();
		Files.writeString(f.toPath(), "<replace name='n'><file><from> /a </from><to>/b</to></file>"
				+ "<file><from>/c</from><to>/d</to></file></replace>");
		XMLReferer ref = new XMLReferer(f);
		assertEquals("n", ref.lookup("/replace").getString("name"));
		// A missing attribute yields an empty string, not null.
		assertEquals("", ref.getString("none"));
		ref.lookup("/replace/file");
		// find works on the current lookup result before the first next().
		assertEquals("/a", ref.find("from").getText()); // first match before next()
		StringBuilder buf = new StringBuilder();
		while (ref.next()) {
			// mark saves the cursor, so reset can return to the current file after the nested walk
			// has moved it to the end.
			ref.mark();
			ref.lookup("//to"); // a nested walk, as XmlJsonUtil does
			while (ref.next()) ;
			ref.reset();
			buf.append(ref.find("from").getText()).append('>').append(ref.find("to").getText()).append(',');
		}
		assertEquals("/a>/b,/c>/d,", buf.toString());
		// Once the walk is exhausted, next() stays false.
		assertFalse(ref.next());
	}

	@Test
	void printsWhatXmlDataSetAsksAndParsesBack() throws Exception {
		XmlDataSet xds = parse("<?xml version='1.0' encoding='UTF-8'?><a xmlns:p='urn:p'>\n <p:b x='1&amp;&quot;2'>t&lt;<![CDATA[c]]></p:b>\n <c/>\n</a>");
		String pretty = xds.toString(true, "\t", true);
		assertTrue(pretty.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a xmlns:p=\"urn:p\">\n\t<p:b "), pretty);
		// & and the quote are escaped in the attribute, < in the text, and the CDATA section is
		// merged into the text as t&lt;c.
		assertTrue(xds.toString(true).contains("<p:b x=\"1&amp;&quot;2\">t&lt;c</p:b>"));
		for (String out : new String[] { xds.toString(), pretty, xds.toString(false) }) {
			XmlDataSet back = parse(out);
			// The reparsed document needs the prefix declared again before the p:b path can be
			// searched.
			back.setProperty("xmlns:p", "urn:p");
			assertEquals("t<c", back.getSearchNode("/a/p:b").getTextContent());
			assertEquals("1&\"2", back.getText("/a/p:b/@x", 0));
		}
		// an element alone is printed without a declaration and parsed again
		assertEquals("t<c", new XmlDataSet(xds.getSearchNode("/a/*[1]")).getDocument().getDocumentElement().getTextContent());
	}

	@Test
	void declarationOnlyInputBuildsANamespacedDocument() throws Exception {
		// Input holding only a declaration gives a document with no elements, which add then
		// fills.
		XmlDataSet xds = new XmlDataSet(new StringBuffer("<?xml version='1.0' encoding='UTF-8'?>"));
		xds.setProperty("xmlns:s", "urn:s");
		// add creates both nested namespaced elements from the declared s prefix.
		xds.add("/s:env/s:body", "x");
		String out = xds.toString();
		assertTrue(out.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"), out);
		XmlDataSet back = parse(out);
		back.setProperty("xmlns:s", "urn:s");
		assertEquals("x", back.getText("/s:env/s:body", 0));
		// The q prefix was never declared, so put rejects the path.
		assertThrows(IllegalArgumentException.class, () -> back.put("/q:env", "y"));
	}
}
