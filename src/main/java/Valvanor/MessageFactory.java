package Valvanor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for creation of cryptographic messages.
 */
public class MessageFactory 
{
    /** Constructor */
    public MessageFactory() throws ModuleException 
    {        
    }
    
    /**
     * One Context serves every message this factory creates, so UseTrustManager and the loaded
     * configuration apply to all of them.
     */
    private Context ctx = new Context();        
    /**
     * Empty until Open is called. Every create or verify call reopens the configuration from this
     * path, so a new path takes effect on the next call.
     */
    private String mPath = "";
    
    /** Default attributes which are stored in the configuration file default.xml. */
    private final String[] DefaultAttributeNames = { "ALLOWCOLLECT", 
                                            "DELIVERY", 
                                            "LANGID", 
                                            "SUCCESSLINK", 
                                            "FAILLINK", 
                                            "BACKLINK", 
                                            "NOTIFYADDRESS", 
                                            "DEFAULTVALIDITY" };
    
    /**
     * Create a PayInit request.<br>
     * @return a new PayInit messageobject.
     * @throws ModuleException if the configuration file can not be opened or any other error occurs.
     */
    public MessageObject CreatePayInit() throws ModuleException 
    {        
        ctx.Config.openConfiguration( mPath );

        // Trace options are reloaded from settings.xml on each call.
        Trace.setTraceOptions( ctx.loadFile( "settings.xml" ) ); 
        
        MessageObject msg = new MessageObject( ctx, "PayInit" );
        msg.SetAttribute( "TOKEN", UUID.createUUID() );
        // Marks the message as one to be signed rather than verified.
        msg.outgoing = true;        

        Xml defaults =  new Xml();
        defaults.getXml( ctx.loadFile( "default.xml" ) );         
        for ( int i = 0; i < DefaultAttributeNames.length; i++ )
        {
            // Only non-empty defaults are copied, so a blank entry in default.xml leaves the
            // attribute unset.
            if ( defaults.getAttribute( DefaultAttributeNames[ i ] ).length() > 0 )
                msg.xml.setAttribute( DefaultAttributeNames[ i ], defaults.getAttribute( DefaultAttributeNames[ i ] ) );
        }
        //set expiration time
        String PayInitTTL = ctx.Config.getAttribute("PAYINITTTL");
        // 84600 seconds is 23 hours 30 minutes.
        if ( PayInitTTL == null || PayInitTTL.length() == 0 ) PayInitTTL = "84600";
        SimpleDateFormat formatter;
        // The expiration is formatted in the default time zone of the JVM.
        formatter = new SimpleDateFormat ("yyyyMMdd HH:mm:ss");
        Date ttl = new Date();
        // Seconds are turned into milliseconds and added to the current time; for example, 3600
        // gives an expiration one hour ahead. A non-numeric PAYINITTTL ends in
        // NumberFormatException, not ModuleException.
        ttl.setTime( Long.parseLong( PayInitTTL )*1000 + new Date().getTime() );  //in TTL sec's from now
        msg.xml.setAttribute( "EXPIRATION" , formatter.format( ttl ) );
        return msg;
    }
    
    /**
     * Process a PayConfirm response.
     * @param data is the received PayConfirm message.
     * @param signature is the signature of the PayConfirm message in hexadecimal format.
     * @return the PayConfirm messageobject.
     * @throws ModuleException if the configuration file can not be opened or any other problem occurs.
     */
    public MessageObject VerifyPayConfirm( String data, String signature ) throws ModuleException
    {
        ctx.Config.openConfiguration( mPath );

        Trace.setTraceOptions( ctx.loadFile( "settings.xml" ) ); 
        
        // ERROR is only the initial type; Verify replaces the content with the received message.
        MessageObject msg = new MessageObject( ctx, "ERROR" );
        msg.Verify( data, signature );
  
        return msg;
    }
    
    
    /**
     * Create a PayComplete request.
     * @param payId identifies the Valvanor ID for the payment transaction.
     * @param token identifies the TOKEN attribute for the associated PayInit request. A null value is possible if the attribute is not used in the original message.
     * @return the PayComplete messageobject.
     * @throws ModuleException if the configuration file can not be opened or any other problem occurs.
     */
    public MessageObject CreatePayComplete( String payId, String token ) throws ModuleException 
    {
    	ctx.Config.openConfiguration( mPath );
    	
    	Trace.setTraceOptions( ctx.loadFile( "settings.xml" ) );
    	
    	MessageObject msg = new MessageObject( ctx, "PayComplete" );
    	msg.SetAttribute( "ID", payId );
    	//TOKEN is optional
    	msg.SetAttribute( "TOKEN", token == null ? "(not used)":token );
    	msg.outgoing = true;
    	return msg;
    }
    
    
    
    /**
     * Create a request message.
     * @param msgType identifies the Valvanor message type
     * @return a new messageobject with the appropriate initial values.
     * @throws ModuleException if the configuration file can not be opened or any other problem occurs.
     */
    public MessageObject CreateRequest( String msgType ) throws ModuleException
    {
        ctx.Config.openConfiguration( mPath );

        Trace.setTraceOptions( ctx.loadFile( "settings.xml" ) ); 
        
        return new MessageObject( ctx, msgType );
    }
    
    /**
     * Sets the path of the configuration xml file which is opened when a message is created.
     * @param path is the path to the configuration xml of the application
     */
    public void Open( String path )
    {
        // Only stores the path. Nothing is opened until a message is created or verified.
        mPath = path; 
    }
    
    /**
     * Sets the trust manager flag of the context used for SSL connections.
     * @param b - true to activate the trust manager; false to deactivate it.
     */
    public void UseTrustManager( boolean b )
    {
        ctx.setTrustManager( b );        
    }
    
}
