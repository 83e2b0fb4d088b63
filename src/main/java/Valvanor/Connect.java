/*
 * Opens HTTP(S) input streams to a server for the context. Each call to the public openURL first
 * changes JVM-wide state: the protocol handler property, possibly the default SSL socket factory,
 * proxy system properties and the default authenticator. It then opens the connection with
 * optional Basic authorization. These settings are read from Trace.xmlSettings, so trace options
 * must be loaded before the first call.
 */
package Valvanor;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
	Purpose: Handle IO connections to Valvanor.
*/
class Connect {
	
	/**
	 * Holds the last opened connection; each openURL call replaces it.
	 */
	private URLConnection conn;
	/**
	 * Set by Context.setTrustManager; when false, checkVersion installs MyX509TrustManager as the
	 * default for HTTPS connections.
	 */
	public boolean useTrustManager = true;
	
	/* -- Constructor -- */
	public Connect() {
		
	}
	
	
	// -- worker method --
	private void checkVersion() {

		// JVM 1.4.x needs TrustManager for HTTPS
		// JVM 1.3.x needs Property java.protocol.handler.pkgs
	    String version = System.getProperty("java.version");
		// A version string containing "1.4.", or a handler property that is already set, leaves
		// the property untouched; any other case gets the legacy handler package.
		if (version.indexOf("1.4.") > -1 || 
			System.getProperty("java.protocol.handler.pkgs") != null
		  ) {
			; // everything fine java 1.4.x
		
		} else {
			// set java.protocol.handler.pkgs
			System.setProperty("java.protocol.handler.pkgs",
					       "com.sun.net.ssl.internal.www.protocol");
			Trace.Write("-- set java.protocol.handler.pkgs to com.sun.net.ssl.internal.www.protocol");
		}

		// for version 1.4.x, init X509TrustManager
		if (version.indexOf("1.4.") >= 0) {
			// java 1.4.x setup trust manager.
			if (useTrustManager == false
				|| 
				(Trace.xmlSettings.getAttribute("TRUSTMANAGER").length() > 0
			     &&
			     Integer.parseInt(Trace.xmlSettings.getAttribute("TRUSTMANAGER")) == 0
				)
			  ) {
				// Reached when useTrustManager is false or the TRUSTMANAGER setting is "0"; a
				// non-numeric setting makes parseInt throw before this point. Any failure while
				// building the SSL context is swallowed, so the previous default socket factory
				// stays in place.
				try {
					X509TrustManager trustManager = new MyX509TrustManager();
					KeyManager[] km = null;
					TrustManager[] tm = { trustManager };
					SSLContext sslContext = SSLContext.getInstance("SSL");
					sslContext.init(km, tm, new SecureRandom());
					SSLSocketFactory socketFactory = 
										  sslContext.getSocketFactory();
					HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
				} catch (Exception e) {}
			}
		}	
		
	}
	
	public InputStream openURL(String url, 
						String username, 
						String password
						) throws IOException {

	    checkVersion();
	    
	    // USEPROXY is parsed as an integer: any positive value such as "1" turns the proxy on, an
	    // empty value skips it, and a non-numeric one throws NumberFormatException.
	    if (Trace.xmlSettings.getAttribute("USEPROXY").length() > 0 &&
		    Integer.parseInt(Trace.xmlSettings.getAttribute("USEPROXY")) > 0
		  ) {
			String proxyHost = Trace.xmlSettings.getAttribute("PROXYHOST");
			String proxyPort = Trace.xmlSettings.getAttribute("PROXYPORT");
			String proxyUserName = Trace.xmlSettings.getAttribute("PROXYUSERNAME");
			String proxyPassword = Trace.xmlSettings.getAttribute("PROXYPASSWORD");
			Properties systemProperties = System.getProperties();
			systemProperties.setProperty("https.proxySet", "true");
			systemProperties.setProperty("https.proxyHost",proxyHost);
			systemProperties.setProperty("https.proxyPort",proxyPort);
	
			// These properties are JVM-wide, so the proxy also applies to every later connection
			// in this process.
			System.setProperties(systemProperties);

			// the proxy's user name and password answer the proxy's authentication request
			if (proxyUserName.length() > 0) {
				// The authenticator answers only proxy challenges; it returns null for server
				// challenges, which leaves server login to the Authorization header set below.
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						if (getRequestorType() != RequestorType.PROXY)
							return null;
						return new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray());
					}
				});
			}
		}
	    	    
	    // open url
	    URL myUrl = new URL(url);
		return openURL(myUrl,
				username,
				password);

	}
	
	private InputStream openURL(URL url, 
							String username, 
							String password
						   ) throws IOException {

		Trace.Write("-- open connection to: "+url.toString());
	   
		// The custom timeout property is copied unchanged into both the JDK connect and read
		// timeout defaults.
		if (System.getProperty("com.valvanor.connect.timeout") != null) {
		   	System.setProperty("sun.net.client.defaultConnectTimeout",
									System.getProperty("com.valvanor.connect.timeout"));
		   	System.setProperty("sun.net.client.defaultReadTimeout",
					System.getProperty("com.valvanor.connect.timeout"));
		}
				
	  	// Open HTTP connection to Valvanor.
	  	conn = url.openConnection();
	 	conn.setDoInput(true);
	 	conn.setRequestProperty ("UserAgent", "Valvanor Java Component 1.0");
	
	 	// Basic authorization is sent when either value is non-empty; for "u" and "p" the encoded
	 	// text is "u:p". A null value throws here.
	 	if (username.length() > 0 ||
			password.length() > 0
			) {
			// set authorization header
			conn.setRequestProperty ("Authorization", 
					"Basic " + 
					Codecs.base64Encode(username + ":" + password));
		}

		// Connect to Valvanor
		conn.connect();
		 	
		return conn.getInputStream();
	}


}
