package Valvanor;

import Valvanor.xml.Document;
import Valvanor.xml.Element;

import java.io.InputStream;

class Xml {
    public Document document = new Document();
    /**
     * root is null until createRequest or a successful load, and toString, setAttribute and
     * getAttribute depend on it.
     */
    public Element root = null;

    public Xml()
    {
    }

    /** this function returns the XML data. */
    @Override
    public String toString()
    {
        return( this.root.toString() );
    }

    /** sets any attribute. */
    public void setAttribute( String name, String value ) {
        this.root.setAttribute( name,  value );
    }

    /** get any attribute. */
    public String getAttribute( String name ) {
        return( this.root.getAttribute( name ) );
    }

    /** this function creates a request. */
    public void createRequest( String msgtype ) {
	// Every request is an IDP element whose MSGTYPE names the message.
	this.root = this.document.createElement( "IDP" );
	this.root.setAttribute( "MSGTYPE", msgtype );
        this.document.appendChild( this.root );
    }

    /** creates a Xml object from a stream. */
    public void getXmlFromStream( InputStream in ) throws ModuleException
    {
        // On parse failure root keeps its previous value and an exception is raised instead.
        if ( this.document.loadXML( in ) )
        {
            this.root = this.document.documentElement();
        }
        else throw new ModuleException( "Xml", "cannot create xml document from stream" );
    }

    /** creates a Xml object from an XML-String. */
    public void getXml( String xml ) throws ModuleException
    {
        if(this.document.loadXML( xml )) {
            this.root = this.document.documentElement();
        } else throw new ModuleException( "Xml", "cannot create xml document from string" );
    }

}
