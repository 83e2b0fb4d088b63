/*
	Stand-in for the Valvanor payment host, which can't be had here. It is not the host: a plain
	HTTP server on 127.0.0.1 that answers the messages of this client so that its commands run.
	It makes its own RSA key pair at start and uses the package's Crypto, Xml and UUID.

	start: java -cp target/classes:target/test-classes Valvanor.ValvanorHost PORT USERNAME PASSWORD
*/
package Valvanor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ValvanorHost implements HttpHandler {

	// -- data --
	private static final String VERSION = "1";
	private static final Set<String> SetupTypes = Set.of("SetupRequest", "LoadDefaultsRequest", "KeyQueryRequest", "KeyExportRequest");

	private final String username;
	private final String password;
	private final String keyid = "1-VALVANOR-" + UUID.createUUID();
	private final String publicKey;
	private final String privateKey;
	private final Map<String, String> merchantKeys = new ConcurrentHashMap<>();	// KEYID -> KEYBLOB
	private final Map<String, String> issued = new ConcurrentHashMap<>();		// ID -> TOKEN
	private HttpServer server;
	private String address;

	// -- constructor --
	public ValvanorHost(String username, String password) throws ModuleException {
		this.username = username;
		this.password = password;
		Crypto crypto = new Crypto();
		crypto.generateKeyPair();
		publicKey = crypto.getPublicKeyPKCS1();
		privateKey = crypto.getPrivateKeyPKCS1();
	}

	// -- methods --
	/** Listens on 127.0.0.1 at the port (0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		address = "http://127.0.0.1:" + server.getAddress().getPort();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Answers by the MSGTYPE in DATA, each time with an IDP document (PayInit: a redirect). */
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int pos = pair.indexOf('=');
			if (pos > 0)
				query.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
		}
		String data = query.getOrDefault("DATA", "");
		String signature = query.get("SIGNATURE");

		Xml answer = new Xml();
		String redirect = null;
		try {
			Xml request = new Xml();
			request.getXml(data);
			String msgtype = request.getAttribute("MSGTYPE");

			if (SetupTypes.contains(msgtype)) {
				answer = setup(msgtype, request, exchange.getRequestHeaders().getFirst("Authorization"));
			} else {
				String keyblob = merchantKeys.get(request.getAttribute("KEYID"));
				if (keyblob == null || signature == null || !new Crypto().verify(data, keyblob, signature))
					throw new ModuleException("ValvanorHost", "signature does not verify");

				if (msgtype.equals("PayInit")) {
					redirect = payConfirm(request);
				} else if (msgtype.equals("PayComplete")) {
					String token = issued.get(request.getAttribute("ID"));
					if (token == null || !token.equals(request.getAttribute("TOKEN")))
						throw new ModuleException("ValvanorHost", "unknown transaction ID and TOKEN");
					answer.createRequest("PayConfirm");
					answer.setAttribute("ID", request.getAttribute("ID"));
					answer.setAttribute("TOKEN", token);
				} else if (msgtype.endsWith("Request")) {
					answer = request;
					answer.setAttribute("MSGTYPE", response(msgtype));
				} else {
					throw new ModuleException("ValvanorHost", "unknown message type '" + msgtype + "'");
				}
			}
		} catch (ModuleException e) {
			answer.createRequest("Error");
			answer.setAttribute("MESSAGE", e.Message);
		}

		if (redirect != null) {
			exchange.getResponseHeaders().set("Location", redirect);
			exchange.sendResponseHeaders(302, -1);
		} else {
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The set-up messages, only with the Basic auth that the host was started with. */
	private Xml setup(String msgtype, Xml request, String authorization) throws ModuleException {
		String credentials = authorization != null && authorization.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8) : "";
		if (!credentials.equals(username + ":" + password))
			throw new ModuleException("ValvanorHost", "authorization failed: wrong username or password");

		Xml answer = new Xml();
		answer.createRequest(response(msgtype));
		if (msgtype.equals("SetupRequest")) {
			answer.setAttribute("VERSION", VERSION);
			answer.setAttribute("CUSTOMERID", username);
			answer.setAttribute("VTKEYID", keyid);
			answer.setAttribute("VTURL", address + "/payinit");
			answer.setAttribute("CAPTUREURL", address + "/capture");
		} else if (msgtype.equals("LoadDefaultsRequest")) {
			answer.setAttribute("ISVALID", "yes");
			answer.setAttribute("LANGID", "en");
			answer.setAttribute("ALLOWCOLLECT", "no");
			answer.setAttribute("DELIVERY", "no");
		} else if (msgtype.equals("KeyQueryRequest")) {
			if (!keyid.equals(request.getAttribute("KEYID")))
				throw new ModuleException("ValvanorHost", "unknown KEYID '" + request.getAttribute("KEYID") + "'");
			answer.setAttribute("KEYID", keyid);
			answer.setAttribute("KEYBLOB", publicKey);
		} else {
			merchantKeys.put(request.getAttribute("KEYID"), request.getAttribute("KEYBLOB"));
		}
		return answer;
	}

	/** Issues a PayConfirm signed with the host's key and returns the SUCCESSLINK that carries it. */
	private String payConfirm(Xml payInit) throws ModuleException {
		String link = payInit.getAttribute("SUCCESSLINK");
		if (link.length() == 0)
			throw new ModuleException("ValvanorHost", "missing SUCCESSLINK");

		Xml confirm = new Xml();
		confirm.createRequest("PayConfirm");
		String id = UUID.createUUID();
		confirm.setAttribute("ID", id);
		confirm.setAttribute("TOKEN", payInit.getAttribute("TOKEN"));
		confirm.setAttribute("AMOUNT", payInit.getAttribute("AMOUNT"));
		confirm.setAttribute("CURRENCY", payInit.getAttribute("CURRENCY"));
		confirm.setAttribute("KEYID", keyid);
		issued.put(id, payInit.getAttribute("TOKEN"));

		String data = confirm.toString();
		return link + (link.indexOf('?') < 0 ? "?" : "&") + "DATA=" + URLEncoder.encode(data, StandardCharsets.UTF_8)
				+ "&SIGNATURE=" + new Crypto().sign(data, privateKey);
	}

	private static String response(String requestType) {
		return requestType.substring(0, requestType.length() - "Request".length()) + "Response";
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.out.println("usage: Valvanor.ValvanorHost PORT USERNAME PASSWORD");
			return;
		}
		int port = new ValvanorHost(args[1], args[2]).start(Integer.parseInt(args[0]));
		System.out.println("Valvanor host stand-in listening on http://127.0.0.1:" + port);
	}
}
