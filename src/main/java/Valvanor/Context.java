/*
 * Runs the client's side of a setup exchange with the server and keeps the results as files under
 * the configuration directory. Configuration supplies that directory and its attributes, and the
 * file helpers read and write UTF-8 text beneath it. Each request is an Xml document URL-encoded
 * into a DATA query parameter, sent through Connect with the stored credentials, and checked by
 * message type. Reconfigure ties the steps together in order: it refreshes the config from the
 * server, loads defaults if needed, imports the server key, then generates and publishes a new
 * local key pair.
 */
package Valvanor;

import Valvanor.xml.Element;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/*
	Purpose: Handles all class broker services.
*/
class Context {
	
	// -- data --
	private String 		UserName    = "";
	private String 		Password    = "";
	/**
	 * Server address for all requests; when empty, initVTAutoUrl fills it from the VTAUTOURL
	 * config attribute.
	 */
	private String 		VTAutoUrl   = "";
	private Connect 	Connect     = new Connect(); 
	public Configuration 	Config      = new Configuration();
	
	// -- constructor --
	public Context() throws ModuleException {
		
	}
	
	// -- methods --
	public Connect getConnect() {
		return Connect;
	}
	
	public void setTrustManager(boolean active) {
		Connect.useTrustManager = active;
	}

	/**
	 * Only three option names are accepted, matched case-sensitively; anything else throws, so
	 * "username" fails.
	 */
	public void setOption(String name, String value) throws ModuleException {
		if ("UserName".equals(name))
			UserName = value;
		else if ("Password".equals(name))
			Password = value;
		else if ("VTAUTOURL".equals(name))
			VTAutoUrl = value;
		else
			throw new ModuleException("Context", 
			    "setOption: invalid option '"+name+"'");
	}
	
	// -- worker methods --
	public String RequestToURL(String BaseUrl,
							   String Request,
							   String Signature
							  ) throws ModuleException {
		// Builds a GET URL: for base "B" and request "<a/>" the result is "B?DATA=%3Ca%2F%3E",
		// with "&SIGNATURE=" plus the signature appended verbatim when one is given.
		String PostUrl;
		
		PostUrl = BaseUrl;
		  
		PostUrl += "?DATA=";
		PostUrl += URLEncoder.encode(Request, StandardCharsets.UTF_8);
		  
		if (Signature != null && Signature.length() != 0) 
			PostUrl += "&SIGNATURE="+Signature;
		  
		return PostUrl;
	}
	
	public void updateFile(String SubPath, String Data) throws ModuleException {
		try {
			
			// Overwrites the whole file under the config path in UTF-8; a missing parent folder
			// makes FileWriter fail, which is reported as file not found.
			File outFile = new File(Utils.convertPath(Config.getPath()+"/"+SubPath));
			FileWriter out = new FileWriter(outFile, StandardCharsets.UTF_8);
			out.write(Data);
			out.close();
			
		} catch (FileNotFoundException e) { 
			throw new ModuleException("Context", "updateFile: file not found");
			
		} catch (IOException e) {
			throw new ModuleException("Context", "updateFile: IO error");
		}
	}
	
	public String loadFile(String filename) throws ModuleException {
		String result = "";
			 
		  if (filename == null || filename.length() == 0) 
				throw new ModuleException("Context", "loadFile: missing filename");
		  try {
			File inputFile = new File(Utils.convertPath(Config.getPath()+"/"+filename));

			// A missing file and a read error both yield "", so callers treat empty content as
			// absent.
			if (!inputFile.exists()) return "";

			BufferedReader in = null;
			try {
					in = new BufferedReader(new FileReader(inputFile, StandardCharsets.UTF_8));
					String inputLine;
					StringBuffer inputBuffer = new StringBuffer();
					// readLine drops line terminators, so lines are joined without separators:
					// "a\nb" loads as "ab".
					while ((inputLine = in.readLine()) != null) {
						inputBuffer.append(inputLine);
					}
					result = inputBuffer.toString();
			} finally {
				if (in != null) {
					in.close();
				}
			}

	  } catch (IOException e) {
	  }

    	return result;
	}

	public String queryValue(String filename, String ItemAttribute) throws ModuleException {
		String result = "";

		try {
			  File inputFile = new File(Utils.convertPath(Config.getPath()+"/"+filename));
			  
			  if (!inputFile.exists())
			  	return "";
			  
			  Xml xml = new Xml();
			  xml.getXmlFromStream(new FileInputStream(inputFile));
			  
			  // Only an attribute of the root element is read; a missing file returns "" instead
			  // of throwing.
			  result = xml.root.getAttribute(ItemAttribute);

 
		} catch (IOException e) {
			throw new ModuleException("Context", "queryValue: IO error");
		}

    	return result;
	}


	 public void setValue(String filename, 
	 						String name, 
					 		String value) throws ModuleException {
	 	// Read-modify-write: an empty or missing file starts from an empty IDP root, the attribute
	 	// is set on it, and the whole document is written back.
	 	String data = loadFile(filename);				
    	if (data.length() == 0)
			data = "<IDP/>";						
		
		Xml xml = new Xml();					
		xml.getXml(data);						
		xml.setAttribute(name, value);
		updateFile(filename, xml.toString());
	 }

	 public void checkResponseMsgType(Element xmlMessage, String MsgType) throws ModuleException {
	 	 
	 	String receivedMsgType = xmlMessage.getAttribute("MSGTYPE");
	 	if (receivedMsgType.length() == 0)
			throw new ModuleException("Context", "missing message type");

		// Checks run in order: an absent type throws, an "Error" type in any case throws with the
		// server's MESSAGE text, and otherwise the type must match exactly, case included.
		if (receivedMsgType.compareToIgnoreCase("Error") == 0) {
			String msg = xmlMessage.getAttribute("MESSAGE");
			throw new ModuleException("Context", msg);
		}
	 
		if (receivedMsgType.compareTo(MsgType) != 0) {
			throw new ModuleException("Context", 
							"Response MSGTYPE: "+
			 				"receive '"+receivedMsgType+"', "+
			 				"expected '"+MsgType+"'");
		}
	 }
	
	 /**
	  * An explicitly set URL takes priority over the config attribute; Config.getAttribute throws
	  * if no config path is open.
	  */
	 public void initVTAutoUrl() throws ModuleException {
		if (VTAutoUrl == null ||
			VTAutoUrl.length() == 0
			)
			VTAutoUrl = Config.getAttribute("VTAUTOURL");
			
		if (VTAutoUrl.length() == 0) 
			throw new ModuleException("Context", "initVTAutoUrl: missing setup url");
	 }
	 
	 public void Setup() throws ModuleException {
	 	
		try {
			Xml xmlRequest = new Xml();
			xmlRequest.createRequest("SetupRequest");
	
			// An empty VERSION attribute is sent as "0".
			String version = Config.getAttribute("VERSION");
			if ("".equals(version)) version = "0";
			xmlRequest.setAttribute("VERSION", version);
	
			String RequestUrl = RequestToURL(VTAutoUrl, xmlRequest.toString(), "");
			Trace.Write("--> Request:"+xmlRequest.toString());
			InputStream server = Connect.openURL(RequestUrl,UserName,Password);
			Xml xmlResponse = new Xml();
			xmlResponse.getXmlFromStream(server);
			Trace.Write("<-- Response:"+xmlResponse.toString());
	
			// A SetupResponse is saved as the new config file and reloaded only after this check
			// passes, so later getAttribute calls such as VTKEYID and CUSTOMERID see the server's
			// values.
			checkResponseMsgType(xmlResponse.root, "SetupResponse");
	
			// save new config values
			updateFile(Config.getFilename(), xmlResponse.toString());
	
			// re-read configuration
			Config.openConfiguration(Config.getPath());
		
		} catch (IOException e) {
				e.printStackTrace();
				throw new ModuleException("Context", "Setup: IO error");
		}
	 
	 }

	 public void loadDefaults() throws ModuleException {
	 	 
		try {
			Xml xmlRequest = new Xml();
			xmlRequest.createRequest("LoadDefaultsRequest");
	
			String RequestUrl = RequestToURL(VTAutoUrl, xmlRequest.toString(), "");
	
			Trace.Write("--> Request:"+xmlRequest.toString());
			Xml xmlResponse = new Xml();
			xmlResponse.getXmlFromStream(Connect.openURL(RequestUrl,UserName,Password));
			Trace.Write("<-- Response:"+xmlResponse.toString());
	
			checkResponseMsgType(xmlResponse.root, "LoadDefaultsResponse");

			Trace.Write("LOAD DEFAULTS");	
			// The defaults response is stored whole as default.xml, whose root ISVALID attribute
			// Reconfigure checks on the next run.
			updateFile("default.xml", xmlResponse.toString());
		} catch (IOException e) {
			throw new ModuleException("Context", "loadDefaults: IO error");
		}
	 }

	 public void importKey(String keyid) throws ModuleException {
		
		try {
			Xml xmlRequest = new Xml();
			xmlRequest.createRequest("KeyQueryRequest");
			xmlRequest.setAttribute("KEYID", keyid);
	
			String RequestUrl = RequestToURL(VTAutoUrl, xmlRequest.toString(), "");
			Trace.Write("--> Request:"+xmlRequest.toString());
	
			InputStream server = Connect.openURL(RequestUrl,UserName,Password);
			Xml xmlResponse = new Xml();
			xmlResponse.getXmlFromStream(server);
			Trace.Write("<-- Response:"+xmlResponse.toString());
	
			checkResponseMsgType(xmlResponse.root, "KeyQueryResponse");
	
			// The key id from the response replaces the argument, so the key blob is stored under
			// the name the server returns.
			keyid = xmlResponse.root.getAttribute("KEYID");
			String keyblob = xmlResponse.root.getAttribute("KEYBLOB");
	
			String keyfile = "keys/public/"+keyid;
			updateFile(keyfile, keyblob);
	
		} catch (IOException e) {
			throw new ModuleException("Context", "importKey: IO error");
		}
	 }

	private void generateKey(String keyid) throws ModuleException {
	 
		Crypto crypto = new Crypto();
		// Both halves are stored under the same key id, the public one under keys/public and the
		// private one under keys/private.
		crypto.generateKeyPair();		
		String PublicKey = crypto.getPublicKeyPKCS1();
		String PrivateKey = crypto.getPrivateKeyPKCS1();
		
		updateFile("keys/public/"+keyid, PublicKey);
		updateFile("keys/private/"+keyid, PrivateKey);
	 }

	 private void publishKey(String keyid) throws ModuleException {
		
		try {
			String PublicKey = loadFile("keys/public/"+keyid);
			if (PublicKey.length() == 0)
				throw new ModuleException("ctxContext", "publishKey:cannot load private key");
	
			Xml xmlRequest = new Xml();
			xmlRequest.createRequest("KeyExportRequest");
			xmlRequest.setAttribute("KEYID", keyid);
			xmlRequest.setAttribute("KEYBLOB", PublicKey);
	
			String RequestUrl = RequestToURL(VTAutoUrl, xmlRequest.toString(), "");
			Trace.Write("Request:"+xmlRequest.toString());
	
			InputStream server = Connect.openURL(RequestUrl,UserName,Password);
			Xml xmlResponse = new Xml();
			xmlResponse.getXmlFromStream(server);
			Trace.Write("Response:"+xmlResponse.toString());
	
			checkResponseMsgType(xmlResponse.root, "KeyExportResponse");
	
			// keys/current records the published key id only after the server accepts the export.
			updateFile("keys/current",keyid);
	
			Trace.Write("KEY PUBLISHED");

		} catch (IOException e) {
			throw new ModuleException("Context", "publishKey: IO error");
		}
	 }

	 public void Reconfigure() throws ModuleException {

	 	// Runs first because every request below is sent to VTAutoUrl.
	 	initVTAutoUrl();
	 
		if (Config.isSet() == false)
			throw new ModuleException("Context", "missing config path");

		// The key folders must exist before updateFile writes into them.
		Config.createPath(Config.getPath()+"/keys");
		Config.createPath(Config.getPath()+"/keys/public");
		Config.createPath(Config.getPath()+"/keys/private");

		Trace.Write("START RECONFIGURE");
		boolean ResetDefaults = false;

		// is "default.xml" still valid?
		String tag = queryValue("default.xml","ISVALID");
		// Defaults are reloaded unless default.xml exists with ISVALID exactly "yes"; the check
		// runs before Setup.
		if (tag.compareTo("yes") != 0) ResetDefaults = true;

		Setup();

		if (ResetDefaults == true) 
			loadDefaults();

		// exchange public keys
		String vtkeyid = Config.getAttribute("VTKEYID");
		if (vtkeyid.length() == 0)
			throw new ModuleException("Context", "missing config value VTKEYID");
		importKey(vtkeyid);

		// generate and publish a new key
		String customerid = Config.getAttribute("CUSTOMERID");
		// Key ids have the form "0-<CUSTOMERID>-<uuid>", so customer "42" gives "0-42-" followed
		// by the generated id.
		String keyid = "0-"+customerid+"-"+UUID.createUUID();
		generateKey(keyid);
		publishKey(keyid);
	 }

	 
	 public String signData(String data, String keyid) throws ModuleException {
		String KeyFile = "keys/private/"+keyid;
		// Signing uses the private key file for keyid; an empty or missing file throws before any
		// crypto work.
		String KeyData = loadFile(KeyFile);
	
	  	if (KeyData.length() == 0)
			throw new ModuleException("ctxContext", "signData:cannot load private key");
		Crypto crypto = new Crypto();
	
		return crypto.sign(data, KeyData);
	}

	public boolean verifyData(String data, String keyid, String signature) throws ModuleException {
		String KeyFile = "keys/public/"+keyid;
		// Verification reads the public key stored for keyid, such as one saved by importKey.
		String KeyData = loadFile(KeyFile);
	
	  	if (KeyData.length() == 0)
	  		throw new ModuleException("ctxContext", "verifyData:cannot load public key");

		Crypto crypto = new Crypto();
		return crypto.verify(data, KeyData, signature);
	}

	/**
	 * Manual test run: it opens a fixed config directory and sets credentials, trace mode, a
	 * timeout value of 10 and the server address. It then runs Reconfigure, and any exception is
	 * printed rather than rethrown.
	 */
	public static void main(String[] args) {
	   	try {
	    		Context ctx = new Context();   	
	    		ctx.Config.openConfiguration("c:/tmp/idpTest");
	    		 
	    		ctx.UserName = "<USERNAME>";
	    		ctx.Password = "<PASSWORD>";
	    		Trace.setTraceOptions("rawhttp");

	    		System.setProperty("com.valvanor.connect.timeout", "10");
	    		
    			ctx.VTAutoUrl = "https://www.valvanor.com/user/setup.asp";
	    		ctx.Reconfigure();

	    	} catch (Exception e) {
				System.out.println("\r\n*** EXCEPTION ! ! ! ***");
				System.out.println(e.getMessage());
	    	}

	}
}
