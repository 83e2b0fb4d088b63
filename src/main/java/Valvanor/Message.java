package Valvanor;

/**
 * Low level Valvanor message object.
 */
class Message 
{   
    /** 
     * Constructor. 
     */
    public Message() throws ModuleException
    {
    }
    
    protected Context ctx;
    
    /** 
     * true, if the message has to be signed because it was not received but is an outgoing message.
     * False if the message was sent from the Valvanor server and the message must be verified.
     */
    protected boolean outgoing = false;
     
    protected Xml xml = new Xml();  //Valvanor message object
           
    protected String keyid;
    
    /**
     * Loads a configuration file for the message.
     * @param indexXml is the complete path and filename of the configuration index file.
     */
    protected void Open( String indexXml ) throws ModuleException 
    {
        // ctx is not created in this class and must be set before Open or Verify is called.
        ctx.Config.openConfiguration( indexXml );
        // The message stays of type ERROR until another type is set.
        xml.createRequest( "ERROR" );  //default message type
    }
     
    /**
     * Verifies a signed string.
     * @param data contains the signed Valvanor string in ISO-encoding 
     * @param signature is the signature in hexadecimal format
     * @throws ModuleException if any response is invalid or any exception occurs 
     */
    protected void Verify( String data, String signature ) throws ModuleException 
    {       
        // The message is parsed first so that KEYID and MSGTYPE can be read. The signature is
        // still checked against the raw data string as received.
        xml.getXml( data );
        
        if ( signature == null || signature.length() == 0 ) 
            throw new ModuleException( "MessageObject", "Verify: missing signature"  );
        
        keyid = xml.getAttribute( "KEYID" );
        if ( keyid.length() == 0 ) 
            throw new ModuleException( "MessageObject", "Verify: missing KEYID"  );
                
        if ( ctx.verifyData( data, keyid, signature ) == false ) 
            throw new ModuleException( "MessageObject", "Verify: failed"  );

        // CONFIGPATH is added only after the signature check has passed, so it is never part of
        // the signed data.
        if ( xml.getAttribute( "MSGTYPE" ).compareTo( "PayConfirm" ) == 0 )
        	xml.setAttribute( "CONFIGPATH", ctx.Config.getPath() );            
        
    }    
}
