package Valvanor.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The Parser class is used to parse an XML document.
 *
 */
public class Parser {

	private int offset;
	private char[] in;

	/**
	 * Parses an XML document contained in the given String.
	 * 
	 * @param in The XML document that will be parsed
	 * @return The top Element of the XML document
	 * @exception xmlException Thrown, if the document does not comply with the XML format
	 */
	public Element parse(String in) throws xmlException {
		this.in = in.toCharArray();
		offset = 0;
		return parseInput();
	}

	/**
	 * Parses an XML object given by its InputStream.
	 * 
	 * @param in An InputStream representing the XML document
	 * @return The top Element of the XML document
	 * @exception xmlException Thrown, if the document does not comply with the XML format
	 */
	public Element parse(InputStream in) throws xmlException {
		int ch;
		StringBuffer buffer = new StringBuffer();

		try {
			final InputStreamReader inStream = new InputStreamReader(in, StandardCharsets.UTF_8);
			final Reader inReader = new BufferedReader(inStream);
			while ((ch = inReader.read()) > -1) {
				buffer.append((char)ch);
			}
			inReader.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new xmlException("Parser", "IO error ");
		}
		return parse(buffer.toString());
	}

	private Element parseInput() throws xmlException {
		// The constructor rejects empty names, so a placeholder is used and then cleared until the
		// real name is read.
		Element node = new Element ("x", null);
		node.setName("");
		char c, quote = '"';
		int state = 0;
		// The processing instruction is captured but not used further.
		String attributeName = "", processingInstructions = "";
		StringBuffer out = new StringBuffer ();

		// State -1 means the element's closing tag was consumed; offset is shared across recursive
		// calls so each returns positioned after its element.
		while (state != -1 && offset < in.length) {
			c = in[offset++];
			switch (state) {
			case 0: // initial state
				if (c == '<') {
					state = 1;
				} else if (Character.isWhitespace(c)) {
					// skip
				} else {
					throw new xmlException("Parser", "wrong document content, does not start with open tag <"); 
				}
				break;
			case 1: // Open Tag
				if (c == '?') {
					state = 2;
				} else if (c == '!') {
					// "<!" is not parsed; returning to state 0 expects the next '<' and throws on
					// any other non-whitespace character.
					state = 0;
				} else {
					state = 4;
					// Steps back so state 4 re-reads this character as the first letter of the
					// name.
					offset--;
				}
				break;
			case 2: // processing instruction
				if (c == '?') {
					state = 3;
				} else {
					out.append (c);
				}
				break;
			case 3: // processing instruction: closing tag
				if (c == '>') {
					processingInstructions = out.toString();
					out = new StringBuffer ();
					state = 17; // ignore processing instructions
				} else {
					throw new xmlException("Parser.parseInput", "wrong processing instructions: closing tag ?>");
				}
				break;
			case 4: // element name : first character
			// State 18 is never assigned and so is never reached through the shown transitions.
			case 18:
				if (Character.isLetter(c)) {
					out.append (c);
					state = 5;
				} else {
					throw new xmlException("Parser", "wrong node name, starts with non-letter");
				}
				break;
			case 5: // element name
				if (c == '>' || c == '/' || Character.isWhitespace(c)) {
					node.setName(out.toString());
					out = new StringBuffer ();
					if (c == '>') { 
						state = 8;
					} else if (c == '/') {
						state = 7;
					} else { 
						// Whitespace after the name: attributes or the end of the tag follow.
						state = 16;
					}
				} else {
					out.append (c);
				}
				break;
			case 6: // expect <
				// Characters between a child's end and the next '<' are discarded, so text is only
				// taken before the first child.
				if (c == '<') {
					state = 9;
				}
				break;
			case 7: // closing tag
				if (c == '>') {
					state = -1; 
				} else {
					throw new xmlException("Parser", "wrong closing tag of node name '"+node.getName()+"'");
				}
				break;
			case 8: // node content or start of sub-element
				if (c == '<') {
					// Text is set only once, from the content before the first '<', as the text
					// that it encodes.
					node.setText(Coder.decode(out.toString()));
					out = new StringBuffer ();
					state = 9;
				} else {
					out.append (c);
				}
				break;
			case 9: // / after < or new sub-element
				if (c == '/') {
					state = 10;
				} else {
					// Rewinds to the '<' so the recursive call starts in state 0 and sees the
					// child's open tag.
					offset -= 2;
					Element child = parseInput();
					node.appendChild(child);
					state = 6;
				}
				break;
			case 10: // closing node tag
				if (c == '>') {
					// The closing name must match exactly; "</a >" is rejected because the space
					// becomes part of the name.
					if (node.getName().equals(out.toString())) { 
						state = -1; // end
					} else { 
						throw new xmlException("Parser.parseInput", "wrong closing tag '"+out.toString()+"', expected '"+node.getName()+"'");
					}
				} else {
					out.append (c);
				}
				break;
			case 11: // expect start of attribute name
				if (Character.isLetter(c)) { 
					state = 12;
					out.append(c);
				} else {
					throw new xmlException("Parser.parseInput", "wrong attribute start character");
				}
				break;
			case 12: // attribute name
				if (c == '=' || Character.isWhitespace(c)) {
					attributeName = out.toString();
					out = new StringBuffer ();
					if (c == '=') state = 14;
					else state = 13;
				} else {
					out.append (c);
				}
				break;
			case 13: // expect = for attribute
				if (c == '=') {
					state = 14;
				} else if (!Character.isWhitespace(c)) {
					throw new xmlException("Parser.parseInput", "wrong attribute format");
				}
				break;
			case 14: // expect start of attribute value
				if (c == '"' || c == '\'') {
					quote = c;
					state = 15;
				} else if (!Character.isWhitespace(c)) {
					throw new xmlException("Parser.parseInput", "wrong attribute format");
				}
				break;
			case 15: // attribute value
				if (c == quote) {
					node.setAttribute(attributeName, Coder.decode(out.toString()));
					out = new StringBuffer ();
					state = 16;
				} else {
					out.append (c);
				}
				break;
			case 16: // end of attribute, expect > or attribute
				if (c == '>') { 
					state = 8; 
				} else if (c == '/') {
					state = 7;
				} else if (!Character.isWhitespace(c)) {
					// Steps back so state 11 re-reads the first letter of the next attribute name.
					offset--; 
					state = 11; 
				} 
				break;
			case 17: // expect < for next node
				if (c == '<') { 
					state = 4;
				} else if (!Character.isWhitespace(c)) {
					throw new xmlException("Parser.parseInput", "document not wellformed");
				}
				break;
			default: break;
			}
		} 
		// Input that ends before the element is closed, including empty input, is rejected.
		if (state != -1) {
			throw new xmlException("Parser.parseInput", "missing document content");
		}

		return node;
	}
}
