/*
 * Generates an RSA key pair with Crypto, reads both keys back as hex PKCS#1 strings, signs an IDP
 * message with the private key in a fresh Crypto, and checks that verify accepts only the
 * unchanged data with the unchanged signature.
 */
package Valvanor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptoTest {

	@Test
	public void signatureOfKeysReadBackAsPkcs1HexVerifiesOnlyForSameDataAndSignature() throws Exception {
		Crypto keys = new Crypto();
		keys.generateKeyPair();
		String publicKey = keys.getPublicKeyPKCS1();
		String privateKey = keys.getPrivateKeyPKCS1();
		assertTrue(publicKey.startsWith("30"));
		assertTrue(privateKey.startsWith("3082"));

		String data = "<IDP MSGTYPE=\"PayInit\" AMOUNT=\"1560\"/>";
		String signature = new Crypto().sign(data, privateKey);

		assertTrue(new Crypto().verify(data, publicKey, signature));
		assertFalse(new Crypto().verify(data.replace("1560", "1561"), publicKey, signature));
		char last = signature.charAt(signature.length() - 1);
		// Swapping the last hex digit for 0, or for 1 when it is already 0, always changes the
		// signature but keeps it valid hex, so this case fails in the check itself rather than in
		// parsing.
		String changed = signature.substring(0, signature.length() - 1) + (last == '0' ? '1' : '0');
		assertFalse(new Crypto().verify(data, publicKey, changed));
		assertFalse(new Crypto().verify(data, publicKey, "not hex"));
	}
}
