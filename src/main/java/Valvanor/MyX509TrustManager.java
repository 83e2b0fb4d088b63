package Valvanor;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/*
	Purpose: Trust manager used when the trust manager is switched off:
	accepts the certificate chain of every server.
*/
class MyX509TrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		// An empty array rather than null, as X509TrustManager requires a non-null result.
		return new X509Certificate[0];
	}
}
