package Valvanor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/*
	Purpose: Encodings for the HTTP connection to Valvanor.
*/
class Codecs {

	/** Base64 of the string's bytes, as used in the Basic Authorization header. */
	public static String base64Encode(String data) {
		// UTF-8 is fixed so the header does not depend on the platform's default charset.
		return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
	}
}
