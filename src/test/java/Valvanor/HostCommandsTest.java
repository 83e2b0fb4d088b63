/*
 * Runs the host commands of Valvanor_2 end to end through run, against a ValvanorHost listening on
 * a free loopback port. configure starts the host once and configures into a shared temporary
 * folder. The other tests rely on that configuration and its keys, through the shared host,
 * setupUrl and path fields. Each test checks what the command printed and the files it wrote.
 * buyerOpens plays the browser between payinit and payconfirm: it takes the host's redirect to the
 * SUCCESSLINK, which carries a signed PayConfirm.
 */
package Valvanor;

import static Valvanor.Valvanor_2Test.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The commands that talk to the host, run through Valvanor_2.main against the stand-in. */
public class HostCommandsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ValvanorHost host;
	private static String setupUrl;
	private static String path;

	@BeforeClass
	public static void configure() throws Exception {
		host = new ValvanorHost("shop", "secret");
		// start(0) returns the port it bound. The host also builds its VTURL and CAPTUREURL from
		// that address, so later commands reach this same server.
		setupUrl = "http://127.0.0.1:" + host.start(0) + "/setup";
		path = tmp.newFolder("valvanor").getPath();
		// Empty output means the configuration succeeded. Host errors and argument errors are
		// printed instead.
		assertEquals("", run("-conf", "-p", path, "-r", setupUrl, "-u", "shop", "-w", "secret"));
	}

	@AfterClass
	public static void stopHost() {
		host.stop();
	}

	private static String read(String dir, String file) throws Exception {
		return new String(Files.readAllBytes(new File(dir, file).toPath()));
	}

	private static String query(String url, String name) {
		// Takes the text after the first "name=" up to the next '&' and URL-decodes it. For
		// example, "...?DATA=a%3Db&SIGNATURE=ff" with "DATA" gives "a=b". Cutting at '&' before
		// decoding works because an '&' inside the encoded value is sent as %26.
		String value = url.substring(url.indexOf(name + "=") + name.length() + 1);
		return URLDecoder.decode(value.replaceAll("&.*", ""), StandardCharsets.UTF_8);
	}

	/** Opens a PayInit URL as the buyer's browser does; returns the redirect. */
	private static String buyerOpens(String payInitUrl) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(payInitUrl).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		return conn.getHeaderField("Location");
	}

	@Test
	public void configureWritesConfigurationAndKeysAndWrongPasswordPrintsHostError() throws Exception {
		// Uses its own folder, so the BACKLINK default and the second configuration run leave the
		// shared one under path untouched.
		File dir = new File(tmp.getRoot(), "other");
		run("-conf", "-p", dir.getPath(), "-r", setupUrl, "-u", "shop", "-w", "secret", "-a", "BACKLINK", "http://shop/back");

		Xml config = new Xml();
		config.getXml(read(dir.getPath(), "config.xml"));
		assertTrue(config.getAttribute("CAPTUREURL").startsWith("http://127.0.0.1:"));
		assertTrue(new File(dir, "keys/public/" + config.getAttribute("VTKEYID")).length() > 0);
		String defaults = read(dir.getPath(), "default.xml");
		assertTrue(defaults.contains("ISVALID=\"yes\"") && defaults.contains("BACKLINK=\"http://shop/back\""));
		String keyid = read(dir.getPath(), "keys/current");
		assertTrue(keyid.startsWith("0-shop-"));
		assertTrue(new File(dir, "keys/public/" + keyid).length() > 0);
		assertTrue(new File(dir, "keys/private/" + keyid).length() > 0);
		Crypto published = new Crypto();
		published.setPublicKey(read(dir.getPath(), "keys/public/" + keyid));
		// The published key parses back through setPublicKey and has a 2048-bit modulus.
		assertEquals(2048, ((RSAPublicKey) published.PublicKey).getModulus().bitLength());

		// With a wrong password the host answers with an Error message, and its MESSAGE is
		// printed.
		assertEquals("authorization failed: wrong username or password",
				run("-conf", "-p", dir.getPath(), "-r", setupUrl, "-u", "shop", "-w", "wrong").trim());
	}

	@Test
	public void payInitUrlIsSignedWithMerchantKey() throws Exception {
		String url = run("-payinit", "-p", path, "-a", "AMOUNT", "1560", "-a", "CURRENCY", "EUR");

		// The URL is built from the VTURL that configure received in the SetupResponse.
		assertTrue(url.startsWith(setupUrl.replace("/setup", "/payinit?DATA=")));
		String data = query(url, "DATA");
		assertTrue(data.contains("AMOUNT=\"1560\"") && data.contains("TOKEN=") && data.contains("EXPIRATION="));
		// LANGID is not given on the command line here, so it is carried in from the stored
		// defaults.
		assertTrue(data.contains("LANGID=\"en\""));
		String publicKey = read(path, "keys/public/" + read(path, "keys/current"));
		// The signature is checked with the merchant's own current public key, read from
		// keys/current.
		assertTrue(new Crypto().verify(data, publicKey, query(url, "SIGNATURE")));
	}

	@Test
	public void defaultAttributesAreWrittenEscapedOnceAndCarriedByPayInit() throws Exception {
		// The same attributes are set twice. The & in the link must then appear as &amp; and not
		// as &amp;amp;.
		for (int i = 0; i < 2; i++)
			assertEquals("", run("-attr", "-p", path, "-a", "DELIVERY", "yes", "-a", "SUCCESSLINK", "http://shop/ok?a=1&b=2"));

		String defaults = read(path, "default.xml");
		assertTrue(defaults.contains(" DELIVERY=\"yes\"") && defaults.contains(" SUCCESSLINK=\"http://shop/ok?a=1&amp;b=2\""));
		String data = query(run("-payinit", "-p", path, "-a", "AMOUNT", "1"), "DATA");
		assertTrue(data.contains(" DELIVERY=\"yes\"") && data.contains(" SUCCESSLINK=\"http://shop/ok?a=1&amp;b=2\""));

		// Without -p the command prints the error text exactly as shown, spelling included.
		assertEquals("ERROR: requiered parameter --path is missing", run("-attr", "-a", "DELIVERY", "no").trim());
	}

	@Test
	public void payConfirmFromHostPrintsWithConfigPathAndChangedSignatureFails() throws Exception {
		// The host verifies the PayInit with the exported merchant key. It then redirects to the
		// SUCCESSLINK, with a PayConfirm signed by its own key.
		String redirect = buyerOpens(run("-payinit", "-p", path, "-a", "AMOUNT", "990", "-a", "SUCCESSLINK", "http://shop/ok"));
		assertTrue(redirect.startsWith("http://shop/ok?DATA="));
		String data = query(redirect, "DATA");
		String signature = query(redirect, "SIGNATURE");

		String out = run("-payconfirm", "-p", path, "-d", data, "-s", signature);
		assertTrue(out.contains("MSGTYPE=\"PayConfirm\"") && out.contains("AMOUNT=\"990\""));
		// The printed PayConfirm gains a CONFIGPATH attribute holding the configuration folder.
		assertTrue(out.contains("CONFIGPATH=\"" + path + "\""));

		// Swapping the first hex digit between 1 and 2 changes the signature but keeps it valid
		// hex, so payconfirm reports "Verify: failed".
		String changed = (signature.charAt(0) == '1' ? "2" : "1") + signature.substring(1);
		assertEquals("Verify: failed", run("-payconfirm", "-p", path, "-d", data, "-s", changed).trim());
	}

	@Test
	public void captureSendsSavedPayConfirmAndReportsHostAndArgumentErrors() throws Exception {
		String redirect = buyerOpens(run("-payinit", "-p", path, "-a", "AMOUNT", "100", "-a", "SUCCESSLINK", "http://shop/ok"));
		String file = new File(tmp.getRoot(), "confirmed.xml").getPath();
		// With -f the PayConfirm is saved to the file and nothing is printed.
		assertEquals("", run("-payconfirm", "-p", path, "-d", query(redirect, "DATA"), "-s", query(redirect, "SIGNATURE"), "-f", file));

		// The saved ID and TOKEN match the pair the host stored when it issued the PayConfirm, so
		// capture succeeds silently. A pair the host never issued prints the host's error.
		assertEquals("", run("-capt", "-p", path, "-f", file));
		assertEquals("unknown transaction ID and TOKEN", run("-capt", "-p", path, "-i", "1234", "-t", "5678").trim());
		// -f together with -i is rejected, and so is giving neither.
		assertEquals("ERROR: specify either --filename or --identifier (optional --token)",
				run("-capt", "-p", path, "-f", file, "-i", "1234").trim());
		assertEquals("ERROR: missing argument --identifier", run("-capt", "-p", path).trim());
	}

	@Test
	public void executePrintsResponseOfHost() {
		// The host echoes any message whose type ends in Request, renaming it to the matching
		// Response. The accented text thus checks the UTF-8 round trip through the URL and the
		// reply.
		String out = run("-exec", "-p", path, "-m", "Authorization", "-a", "AMOUNT", "100", "-a", "DESCRIPTION", "Crème brûlée");

		assertTrue(out.startsWith("<IDP "));
		assertTrue(out.contains("MSGTYPE=\"AuthorizationResponse\"") && out.contains("AMOUNT=\"100\""));
		assertTrue(out.contains("DESCRIPTION=\"Crème brûlée\""));
		// The printed answer keeps no trace of the request type.
		assertFalse(out.contains("Request"));
	}
}
