package Valvanor.xml;

import java.io.InputStream;

/**
 * This is the main class representing an XML document. 
 *
 */
public class Document {

	/**
	 * Stays null until appendChild or a successful loadXML sets it.
	 */
	private Element documentElement = null;
	/**
	 * One parser per document, reused by each loadXML call.
	 */
	private Parser parser;
	
	/**
	 * Returns the first element of an XML document, which contains all
	 * the other Elements of the XML document.
	 * 
	 * @return The document element
	 */
	public Element documentElement () 
	{
		return (documentElement);
	}

	/**
	 * Constructor of the Document class. This is used to create a new document.
	 */
	public Document() {
		parser = new Parser();
	}

	/**
	 * Creates a new Element for this document.
	 * 
	 * @param aName The name of the element to be created
	 * @param aType The value of the Type attribute of the new element to be created
	 * @return The new element
	 */
	public Element createElement(String aName, String aType ) 
	{
		// An invalid name (null, empty or containing a space) makes the constructor throw, so this
		// returns null instead of propagating the exception.
		Element elem = null;
		try {
			elem = new Element(aName, aType);
		} catch(xmlException e) {
			elem = null;
		}
		return elem;
	}

	/**
	 * Creates a new Element for this document.
	 * 
	 * @param aName The name of the element to be created
	 * @return The new element
	 */
	public Element createElement( String aName ) 
	{
		return createElement(aName, null);
	}

	/**
	 * Sets the given element as the document element.
	 * 
	 * @param newChild The new document element.
	 */
	public void appendChild(Element newChild) 
	{
		// Replaces any previous document element; it does not add a sibling.
		documentElement = newChild;
	}

	/**
	 * Loads the XML document from the given string.
	 * 
	 * @param aXML The XML document as string.
	 * @return true if succeeded, else false
	 */
	public boolean loadXML( String aXML ) 
	{
		boolean ok;
		try {
			// On failure the exception is swallowed and the previous document element is kept, so
			// callers must check the return value.
			documentElement = parser.parse(aXML);
			ok = true;
		} catch(xmlException e) {
			ok = false;
		}
		return( ok );
	}

	/**
	 * Loads the XML document from the given InputStream.
	 * 
	 * @param aStream An InputStream 
	 * @return true if succeeded, else false
	 */
	public boolean loadXML( InputStream aStream ) 
	{
		boolean ok;
		try {
			// The whole stream is read into memory before parsing; an IO error is reported as
			// false like a parse error.
			documentElement = parser.parse(aStream);
			ok = true;
		} catch(xmlException e) {
			ok = false;
		}
		return( ok );
	}
}
