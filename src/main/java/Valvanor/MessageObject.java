package Valvanor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MessageObject extends Message {

	/** constructor */
	protected MessageObject(Context ctx, String msgtype) throws ModuleException {
		// The key id is read from the "keys/current" file; an empty result aborts construction, so
		// every object built here carries a non-empty KEYID.
		this.ctx = ctx;
		this.keyid = ctx.loadFile("keys/current");
		if (this.keyid.length() == 0)
			throw new ModuleException("MessageObject", "KEYID not set");
		if (msgtype == null || msgtype.length() == 0)
			throw new ModuleException("MessageObject", "missing MSGTYPE");

		// createRequest must run first: it creates the IDP root element, and root stays null until
		// then.
		xml.createRequest(msgtype);
		// KEYID is written into the message itself, so it becomes part of the data that is later
		// signed.
		this.xml.root.setAttribute("KEYID", this.keyid);

		/* store the full configuration path in the PayComplete message */
		if (msgtype.equals("PayComplete"))
			xml.root.setAttribute("CONFIGPATH", this.ctx.Config.getPath());
	}

	/** this function returns a specified attribute of the message. */
	public String GetAttribute(String name) throws ModuleException {
		if (name == null || name.length() == 0) {
			throw new ModuleException("MessageObject", "GetAttribute: missing attribute name");
		}

		return (this.xml.root.getAttribute(name));
	}

	/** this function sets a specified attribute of the message. */
	public void SetAttribute(String name, String value) throws ModuleException {
		if (value == null) {
			throw new ModuleException("MessageObject", "SetAttribute: missing attribute value");
		}
		if (name == null || name.length() == 0) {
			throw new ModuleException("MessageObject", "SetAttribute: missing attribute name");
		}

		this.xml.root.setAttribute(name, value);
	}

	/** this function creates and returns an URL. This URL is used for PayInit */
	public String GetURL() throws ModuleException {
		if (!this.outgoing) { /* this works only for outgoing messages */
			throw new ModuleException("MessageObject", "GetURL: not possible");
		}
		if (this.ctx == null) {
			throw new ModuleException("MessageObject", "GetURL: missing configuration");
		}
		if (this.xml == null) {
			throw new ModuleException("MessageObject", "GetURL: missing message data");
		}

		// A missing or empty VTURL is rejected here, before any signing work is done.
		String VTUrl = ctx.Config.getAttribute("VTURL");
		if (VTUrl.length() == 0) {
			throw new ModuleException("MessageObject", "GetURL: missing VTURL");
		}

		// The string is produced once and that same string is both signed and packed into the URL,
		// so signature and payload always match.
		String data = this.xml.toString();
		String signature = this.ctx.signData(data, this.keyid);

		return (this.ctx.RequestToURL(VTUrl, data, signature));
	}

	/** this function sends the message to the host and checks the
	    message type of the response. */
	public void Capture() throws ModuleException {
		// Unlike Execute, the response replaces nothing in this object; only its MSGTYPE is
		// checked.
		Xml xmlResponse = null;
		if (this.ctx == null) {
			throw new ModuleException("MessageObject", "Capture: missing context");
		}
		if (this.xml == null) {
			throw new ModuleException("MessageObject", "Capture: missing xml data");
		}

		String url = ctx.Config.getAttribute("CAPTUREURL");
		xmlResponse = exchangeData (url, this.xml, this.keyid);

		// A response with any MSGTYPE other than PayConfirm is treated as a failed capture.
		ctx.checkResponseMsgType(xmlResponse.root, "PayConfirm");
	}

	/** this function executes the current message object on the server. */
	public MessageObject Execute() throws ModuleException {
		if (this.ctx == null) {
			throw new ModuleException("MessageObject", "Request: missing context");
		}
		if (this.xml == null) {
			throw new ModuleException("MessageObject", "Request: missing xml data");
		}

		// Execute posts to the same CAPTUREURL as Capture; only the message type differs.
		String url = ctx.Config.getAttribute("CAPTUREURL");

		/* remember current MSGTYPE */
		String msgtype = this.xml.getAttribute("MSGTYPE");
		/* append Request */
		this.xml.root.setAttribute("MSGTYPE", msgtype + "Request");

		/* create new message object */
		MessageObject msg = new MessageObject(this.ctx, "ERROR");

		/* 
		 * exchange data with
		 * server and store server response.
		 */
		msg.xml = exchangeData(url, this.xml, this.keyid);

		/* append Response to MSGTYPE and check */
		this.ctx.checkResponseMsgType(msg.xml.root, msgtype + "Response");

		return (msg);
	}


	/** this function signs the request, sends it to the server and
	    returns the server response. */
	private Xml exchangeData(String url, Xml request, String keyid) throws ModuleException {
		try {
			if (url == null || url.length() == 0) {
				throw new ModuleException("MessageObject", "exchangeData: missing url");
			}
			if (this.xml == null) {
				throw new ModuleException("MessageObject", "exchangeData: missing xml data");
			}
			if (keyid == null || keyid.length() == 0) {
				throw new ModuleException("MessageObject", "exchangeData: missing KEYID");
			}

			// The request is serialised once so that the signed text and the text in the URL are
			// identical.
			String xmlRequest = request.toString();
			String signature = this.ctx.signData(xmlRequest, keyid);
			String RequestUrl = this.ctx.RequestToURL(url, xmlRequest, signature);

			Trace.Write("--> Request: " + xmlRequest);
			Trace.Write(RequestUrl);

			// Empty strings are passed as the two extra arguments of openURL.
			InputStream server = ctx.getConnect().openURL(RequestUrl, "", "");

			Xml xmlResponse = new Xml();

			/* read weblink stream and copy stream to xml document */
			InputStreamReader inputStreamReader = new InputStreamReader(server, StandardCharsets.UTF_8);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			StringBuffer responseBuffer = new StringBuffer();
			String responseLine;
			// readLine drops the line terminators, so the response lines are joined with no
			// separator.
			while ((responseLine = bufferedReader.readLine()) != null) {
				responseBuffer.append(responseLine);
			}
			responseLine = responseBuffer.toString();
			/* remove <XMP> if any */
			int pos = responseLine.indexOf("</XMP>");
			if (pos > 0) {
				responseLine = responseLine.substring(pos + 6);
			}
			xmlResponse.getXml(responseLine);

			Trace.Write("<-- Response:" + xmlResponse.toString());
			Trace.Write(responseBuffer.toString());

			return (xmlResponse);
		} catch (IOException e) {
			throw new ModuleException("MessageObject", "exchangeData: IO error:" + e.getMessage());
		}
	}

	/** this function returns the XML data. */
	@Override
	public String toString() {
		return (this.xml.toString());
	}

	/** creates message object from an XML-String. */
	public void fromString(String xmlData) throws ModuleException {
		this.xml.getXml(xmlData);
	}
}
