/*
 * Tests the xml Parser, Element and Coder. Input is parsed from strings and from UTF-8 streams
 * into an Element tree, with entities decoded in attribute values and text. toString writes the
 * tree back with double quotes, single spaces and no prolog. A mismatched closing tag gives an
 * xmlException.
 */
package Valvanor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ParserTest {

	@Test
	public void readsPrologAndNestedElements() throws Exception {
		Element root = new Parser().parse("<?xml version=\"1.0\"?>\n<IDP MSGTYPE='SetupResponse'><KEY ID=\"1\">abc</KEY><KEY ID=\"2\"/></IDP>");

		assertEquals("IDP", root.getName());
		assertEquals("SetupResponse", root.getAttribute("MSGTYPE"));
		// The prolog is dropped and the single-quoted value is written with double quotes. An
		// element without content stays self-closing.
		assertEquals("<IDP MSGTYPE=\"SetupResponse\"><KEY ID=\"1\">abc</KEY><KEY ID=\"2\"/></IDP>", root.toString());
	}

	@Test
	public void readsEscapedValuesBackAsTheirText() throws Exception {
		Element root = new Parser().parse("<IDP LINK=\"http://shop/ok?a=1&amp;b=&lt;2&gt;\">x &amp; y</IDP>");

		assertEquals("http://shop/ok?a=1&b=<2>", root.getAttribute("LINK"));
		assertEquals("x & y", root.getText());
		assertEquals("<IDP LINK=\"http://shop/ok?a=1&amp;b=&lt;2&gt;\">x &amp; y</IDP>", root.toString());
	}

	@Test
	public void readsWhitespaceAfterNameAndUtf8Stream() throws Exception {
		Element root = new Parser().parse("<IDP  A=\"1\"><KEY /><KEY\n/></IDP>");
		// Extra spaces after a name, and a newline before "/>", are not kept in the output.
		assertEquals("<IDP A=\"1\"><KEY/><KEY/></IDP>", root.toString());

		root = new Parser().parse(new ByteArrayInputStream("<IDP TEXT=\"Crème brûlée\"/>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("Crème brûlée", root.getAttribute("TEXT"));
	}

	@Test
	public void rejectsWrongClosingTag() {
		try {
			new Parser().parse("<IDP><KEY></IDP></KEY>");
			fail("wrong closing tag accepted");
		} catch (xmlException e) {
			// The message is prefixed with the exception class and "Parser.parseInput". It names
			// both the closing tag found and the tag expected.
			assertEquals("xmlException:Parser.parseInput:wrong closing tag 'IDP', expected 'KEY'", e.getMessage());
		}
	}

	@Test
	public void coderEncodesAndDecodesFiveEntities() {
		String text = "a&b<c>d\"e'f";
		String encoded = "a&amp;b&lt;c&gt;d&quot;e&apos;f";

		assertEquals(encoded, Coder.encode(text));
		assertEquals(text, Coder.decode(encoded));
		// A '&' with no ';' after it drops the rest of the string, so "Fish &Ch" decodes to "Fish
		// ".
		assertEquals("Fish ", Coder.decode("Fish &Ch"));
	}
}
