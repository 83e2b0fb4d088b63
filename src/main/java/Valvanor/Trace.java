package Valvanor;

import Valvanor.xml.Document;
import Valvanor.xml.Element;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * class contains functions that support debugging in the class instances.
 * Raw HTTP tracing is enabled by the TRACEOPT setting.
 */
class Trace
{

    private static String TraceOptions = "";
    private static Document xmlDoc = new Document();
    public static Element xmlSettings = xmlDoc.createElement( "IDP" );

    protected static void setTraceOptions( String options )
    {
        TraceOptions = options;
	// If the options string is not valid XML, an empty IDP element is used, so xmlSettings is
	// never left null after this call.
	if ( !xmlDoc.loadXML( options ) ) {
	    xmlDoc.loadXML( "<IDP/>" );
	}
	xmlSettings = xmlDoc.documentElement();
    }

    protected static void Write( String string )
    {
        // Until setTraceOptions runs, xmlSettings is an empty IDP element and nothing is written.
        // Output happens only when TRACEOPT equals "rawhttp" in any letter case.
        if (xmlSettings.getAttribute( "TRACEOPT" ).compareToIgnoreCase("rawhttp") == 0) {
	    System.out.println( string );
	}
    }

    protected static void Write( String Module, long LineNumber, String ActionText, String MsgText )
    {

        // A new formatter is made per call, because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        System.out.println("[" + format.format(new Date()) + "] " + ActionText );
        System.out.println( MsgText + " (" + LineNumber +")" );
    }
}
