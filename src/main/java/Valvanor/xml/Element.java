package Valvanor.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This is class is used to represent an element in an XML document.
 *
 */
public class Element {

	private String name;
	private String type;
	/**
	 * Stored in encoded form; setText encodes and getText decodes, while toString writes it as
	 * stored.
	 */
	private String text;
	private Element parent;
	private List<Element> children;
	/**
	 * Attribute values are stored encoded, keyed by name; setting an existing name replaces its
	 * value.
	 */
	private HashMap<String, String> attributes;

	/**
	 * Constructor
	 * 
	 * @param aName Name of the new element
	 * @param aType Value of the attribute type. Type can be null.
	 * @exception xmlException Thrown of aName is invalid as name for an element.
	 */
	public Element(String aName, String aType) throws xmlException {
		// Created before the name check, although a rejected name throws and no instance is
		// returned.
		attributes = new HashMap<>();
		if (!verifyName(aName)) {
			throw new xmlException("Element", "wrong element name");
		}
		name = aName;
		type = aType;
		parent = null;
		text = null;
		children = new ArrayList<>();
	}

	/**
	 * Returns the name of the element.
	 * 
	 * @return Element name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the element.
	 * 
	 * @param aName The element name.
	 */
	public void setName(String aName) {
		// Unlike the constructor, this does not check the name, so the parser can set an empty
		// placeholder name.
		name = aName;
	}

	/**
	 * Returns the text of the element.
	 * 
	 * @return The Element text
	 */
	public String getText() {
		return Coder.decode(text);
	}
	
	/**
	 * Sets the text for the element
	 * 
	 * @param aText The text of the element
	 */
	public void setText(String aText) {
		// A null argument is stored as "", which hasText treats as no text.
		text = Coder.encode(aText);
	}
	
	/**
	 * Verifies if the element has some text.
	 * 
	 * @return True of text of this element exists, else false
	 */
	public boolean hasText() {
		boolean res = false;
		if (text != null && text.length() > 0) 
			res = true;
		return (res);
	}

	/**
	 * Returns the type of this element.
	 * 
	 * @return The type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type of this element.
	 * 
	 * @param aType The type
	 */
	public void setType(String aType) {
		type = aType;
	}


	/**
	 * Returns the parent of this element
	 * 
	 * @return The parent of this element
	 */
	public Element getParent() {
		return parent;
	}

	/**
	 * Appends a new child at the end of the children of this
	 * element. The parent reference of the new child will be set
	 * to this element.
	 * 
	 * @param newChild The child element
	 */
	public void appendChild(Element newChild) {
		if (newChild != null) {
			// The child is not removed from any previous parent's list; only its parent reference
			// is overwritten.
			newChild.parent = this;
			children.add(newChild);
		}
	}
	
	/**
	 * Inserts a new child at the specified index of the children of this
	 * element. The parent reference of the new child will be set
	 * to this element.
	 * 
	 * @param index The 0-based position to insert the child
	 * @param newChild The child element
	 */
	public void insertChild(int index, Element newChild) throws xmlException {
		if(newChild==null) {
			throw new xmlException("Element.insertChild","child element must be set");
		}
		if(index<0) {
			throw new xmlException("Element.insertChild","index must be >= 0");
		}
		newChild.parent = this;
		// Indexes above the current size are rejected by the list with an
		// IndexOutOfBoundsException, not an xmlException.
		children.add(index, newChild);
	}

	/**
	 * Verifies if this element has children.
	 * @return True if this element has children, false otherwise
	 */
	public boolean hasChildren() {
		boolean res = false;
		if (children.size() > 0)
			res = true;
		return (res);
	}

	/**
	 * Verifies if this element has atributes.
	 * @return True if this element has attributes, false otherwise.
	 */
	public boolean hasAttributes() {
		boolean res = false;
		if (attributes.size() > 0)
			res = true;
		return (res);
	}


	/**
	 * Adds an attribute to this Element.
	 * 
	 * @param attName Name of the attribute
	 * @param attValue Value of the attribute
	 */
	public void setAttribute(String attName, String attValue) {
		// Attributes with an invalid name are silently ignored.
		if (verifyName(attName))
			attributes.put(attName, Coder.encode(attValue));
	}

	/**
	 * Returns the value of the specified attribute
	 * 
	 * @param attName Name of the attribute.
	 * @return Value of the attribute
	 */
	public String getAttribute(String attName) {
		// An unknown attribute returns "" rather than null.
		return Coder.decode(attributes.get(attName));
	}
	
	
	private boolean verifyName(String aName) {
		boolean res = true;
		// A name is valid only if it is non-empty and contains no space character; other
		// whitespace and characters are not checked.
		if (aName == null || aName.length() == 0) {
			res = false;
		} else if (aName.lastIndexOf(" ") != -1) {
			res = false;
		}
		return (res);
	}

	/**
	 * Returns the XML document containing this element including all child 
	 * elements. 
	 * 
	 * @return A XML document
	 */
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();
		boolean closeTag = false;

		// open tag
		out.append("<");
		out.append(name);

		// add attributes
		if (hasAttributes()) {
			String value;
			String aName;
			// HashMap order is unspecified, so attribute order in the output may differ from
			// insertion order.
			Iterator<String> list = attributes.keySet().iterator();
			while (list.hasNext()) {
				aName = list.next();
				value = attributes.get(aName);
				if (value != null)
					out.append(" "+aName+"=\""+value+"\"");
			}
 		}

		// end of open tag, if content follows
		if (hasText() || hasChildren()) {
			closeTag = true;
			out.append(">");
		}
		// add text and children
		if (hasText())
			out.append(text);
		if (hasChildren()) {
			Iterator<Element> list = children.iterator();
			while (list.hasNext()) 
				out.append(list.next().toString());
		}
		if (closeTag)
			out.append("</"+name+">");
		else
			out.append("/>");

		return (out.toString());
	}
}
