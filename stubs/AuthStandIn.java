/*
 * AuthStandIn - a stand-in for the Keycloak sign-in service, NOT a real one.
 *
 * It serves just enough of one realm ("example-realm") for the keycloak-authz-client
 * library: the UMA discovery document and the OAuth2 password grant. Users come from a
 * plain text file; tokens are JWT-shaped but signed with a random per-run key that no
 * client can check. For local development and tests only; never expose it.
 *
 * Start (JDK 17, no build needed), from the repo root:
 *     java stubs/AuthStandIn.java 8180 stubs/users.txt
 * then point the workbench at http://127.0.0.1:8180/auth, realm example-realm.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Minimal HTTP stand-in for the Keycloak sign-in service of realm {@code example-realm}.
 */
public class AuthStandIn {

	private static final String sRealmPath = "/auth/realms/example-realm";
	private static final String sDiscoveryPath = sRealmPath + "/.well-known/uma2-configuration";
	private static final String sTokenPath = sRealmPath + "/protocol/openid-connect/token";
	private static final long sLifetimeSeconds = 300;
	private static final String sBadCredentials = "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid user credentials\"}";

	private static final Map<String, FUser> sUsers = new HashMap<>();
	private static final byte[] sKey = new byte[32];
	private static int sPort;

	/** One entry of the users file. */
	static final class FUser {
		final String mPassword;
		final List<String> mGrants;

		FUser(String pPassword, List<String> pGrants) {
			mPassword = pPassword;
			mGrants = pGrants;
		}
	}

	/**
	 * Starts the stand-in.
	 *
	 * @param pArgs {@code <port> <users-file>}
	 * @throws Exception if the users file cannot be read or the port cannot be bound
	 */
	public static void main(String[] pArgs) throws Exception {
		if (pArgs.length != 2) {
			System.err.println("usage: java stubs/AuthStandIn.java <port> <users-file>");
			System.exit(2);
		}
		sPort = Integer.parseInt(pArgs[0]);
		loadUsers(Path.of(pArgs[1]));
		new SecureRandom().nextBytes(sKey);
		HttpServer tServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), sPort), 0);
		tServer.createContext("/", AuthStandIn::handle);
		tServer.start();
		System.out.println("AuthStandIn (not a real Keycloak) on http://127.0.0.1:" + sPort + "/auth, realm example-realm, "
				+ sUsers.size() + " user(s)");
	}

	private static void loadUsers(Path pFile) throws IOException {
		for (String tLine : Files.readAllLines(pFile, StandardCharsets.UTF_8)) {
			String tText = tLine.strip();
			if (tText.isEmpty() || tText.startsWith("#")) {
				continue;
			}
			int tFirst = tText.indexOf(':');
			int tLast = tText.lastIndexOf(':');
			if (tFirst <= 0 || tLast == tFirst) {
				System.err.println("ignoring malformed users line: " + tText);
				continue;
			}
			List<String> tGrants = new ArrayList<>();
			for (String tGrant : tText.substring(tLast + 1).split(",")) {
				if (!tGrant.isBlank()) {
					tGrants.add(tGrant.strip());
				}
			}
			sUsers.put(tText.substring(0, tFirst), new FUser(tText.substring(tFirst + 1, tLast), tGrants));
		}
	}

	private static void handle(HttpExchange pExchange) throws IOException {
		String tMethod = pExchange.getRequestMethod();
		String tPath = pExchange.getRequestURI().getPath();
		String tNote = "";
		int tStatus;
		String tBody;
		try {
			if (tMethod.equals("GET") && tPath.equals(sDiscoveryPath)) {
				tStatus = 200;
				tBody = discovery(baseUrl(pExchange));
			} else if (tMethod.equals("POST") && tPath.equals(sTokenPath)) {
				Map<String, String> tForm = parseForm(pExchange.getRequestBody());
				String tUser = tForm.getOrDefault("username", "");
				FUser tEntry = sUsers.get(tUser);
				// Any client id passes, unlike Keycloak, which rejects unknown clients and wrong
				// secrets of confidential clients.
				String tClient = clientId(pExchange, tForm);
				tNote = " user=" + tUser + " client=" + tClient
						+ (String.valueOf(pExchange.getRequestHeaders().getFirst("Authorization")).startsWith("Basic ") ? " (basic auth)" : "");
				// Only the password grant is served; Keycloak also serves other grants on this
				// endpoint, such as refresh_token and client_credentials.
				if (!"password".equals(tForm.get("grant_type"))) {
					tStatus = 400;
					tBody = "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Only the password grant is served\"}";
				} else if (tEntry != null && MessageDigest.isEqual(bytes(tEntry.mPassword), bytes(tForm.getOrDefault("password", "")))) {
					tStatus = 200;
					tBody = tokenResponse(baseUrl(pExchange), tUser, tEntry, tClient);
				} else {
					tStatus = 401;
					tBody = sBadCredentials;
				}
			} else {
				// Every other path answers 404, including the endpoints listed in the discovery
				// document, which Keycloak serves.
				tStatus = 404;
				tBody = "{\"error\":\"not_found\"}";
			}
		} catch (Exception e) {
			tStatus = 500;
			tBody = "{\"error\":\"server_error\"}";
			tNote = " " + e;
		}
		byte[] tBytes = bytes(tBody);
		pExchange.getResponseHeaders().set("Content-Type", "application/json");
		pExchange.sendResponseHeaders(tStatus, tBytes.length);
		try (OutputStream tOut = pExchange.getResponseBody()) {
			tOut.write(tBytes);
		}
		System.out.println(Instant.now() + " " + tMethod + " " + tPath + " -> " + tStatus + tNote);
	}

	/** Client id from the form or from HTTP basic auth; the secret, if any, is not checked. */
	private static String clientId(HttpExchange pExchange, Map<String, String> pForm) {
		String tAuth = pExchange.getRequestHeaders().getFirst("Authorization");
		if (tAuth != null && tAuth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String tPair = new String(Base64.getDecoder().decode(tAuth.substring(6).strip()), StandardCharsets.UTF_8);
			int tColon = tPair.indexOf(':');
			return URLDecoder.decode(tColon < 0 ? tPair : tPair.substring(0, tColon), StandardCharsets.UTF_8);
		}
		return pForm.getOrDefault("client_id", "workbench");
	}

	private static String baseUrl(HttpExchange pExchange) {
		String tHost = pExchange.getRequestHeaders().getFirst("Host");
		return "http://" + (tHost == null || tHost.isBlank() ? "127.0.0.1:" + sPort : tHost) + "/auth";
	}

	private static String discovery(String pBase) {
		String tRealm = pBase + "/realms/example-realm";
		String tOidc = tRealm + "/protocol/openid-connect";
		Map<String, Object> tDoc = new LinkedHashMap<>();
		tDoc.put("issuer", tRealm);
		tDoc.put("authorization_endpoint", tOidc + "/auth");
		tDoc.put("token_endpoint", tOidc + "/token");
		tDoc.put("introspection_endpoint", tOidc + "/token/introspect");
		tDoc.put("end_session_endpoint", tOidc + "/logout");
		tDoc.put("jwks_uri", tOidc + "/certs");
		tDoc.put("grant_types_supported", List.of("password"));
		tDoc.put("response_types_supported", List.of("token"));
		tDoc.put("token_endpoint_auth_methods_supported", List.of("client_secret_basic", "client_secret_post"));
		tDoc.put("resource_registration_endpoint", tRealm + "/authz/protection/resource_set");
		tDoc.put("permission_endpoint", tRealm + "/authz/protection/permission");
		tDoc.put("policy_endpoint", tRealm + "/authz/protection/uma-policy");
		return json(tDoc);
	}

	private static String tokenResponse(String pBase, String pUser, FUser pEntry, String pClient) throws Exception {
		long tNow = Instant.now().getEpochSecond();
		Map<String, Object> tClaims = new LinkedHashMap<>();
		tClaims.put("exp", tNow + sLifetimeSeconds);
		tClaims.put("iat", tNow);
		tClaims.put("iss", pBase + "/realms/example-realm");
		tClaims.put("sub", pUser);
		tClaims.put("typ", "Bearer");
		tClaims.put("azp", pClient);
		tClaims.put("preferred_username", pUser);
		tClaims.put("workbench", pEntry.mGrants);
		Base64.Encoder tEnc = Base64.getUrlEncoder().withoutPadding();
		String tSigned = tEnc.encodeToString(bytes("{\"alg\":\"HS256\",\"typ\":\"JWT\"}")) + "."
				+ tEnc.encodeToString(bytes(json(tClaims)));
		Mac tMac = Mac.getInstance("HmacSHA256");
		// Signed with HMAC-SHA256 and a random key per run that is never published; Keycloak signs
		// with the realm's keys, RS256 by default, and publishes the public keys at its certs
		// endpoint.
		tMac.init(new SecretKeySpec(sKey, "HmacSHA256"));
		Map<String, Object> tResponse = new LinkedHashMap<>();
		tResponse.put("access_token", tSigned + "." + tEnc.encodeToString(tMac.doFinal(bytes(tSigned))));
		tResponse.put("expires_in", sLifetimeSeconds);
		// No refresh token is returned, whereas Keycloak's password grant also returns a
		// refresh_token with its own expiry.
		tResponse.put("refresh_expires_in", 0);
		tResponse.put("token_type", "Bearer");
		tResponse.put("not-before-policy", 0);
		return json(tResponse);
	}

	private static Map<String, String> parseForm(InputStream pIn) throws IOException {
		Map<String, String> tForm = new HashMap<>();
		for (String tPair : new String(pIn.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int tEq = tPair.indexOf('=');
			if (tEq > 0) {
				tForm.put(URLDecoder.decode(tPair.substring(0, tEq), StandardCharsets.UTF_8),
						URLDecoder.decode(tPair.substring(tEq + 1), StandardCharsets.UTF_8));
			}
		}
		return tForm;
	}

	/** Writes strings, numbers, lists and maps as compact JSON. */
	private static String json(Object pValue) {
		if (pValue instanceof Map<?, ?> tMap) {
			StringBuilder tOut = new StringBuilder("{");
			tMap.forEach((pKey, pItem) -> tOut.append(tOut.length() > 1 ? "," : "").append(json(String.valueOf(pKey))).append(':').append(json(pItem)));
			return tOut.append('}').toString();
		}
		if (pValue instanceof List<?> tList) {
			StringBuilder tOut = new StringBuilder("[");
			tList.forEach(pItem -> tOut.append(tOut.length() > 1 ? "," : "").append(json(pItem)));
			return tOut.append(']').toString();
		}
		if (pValue instanceof Number) {
			return pValue.toString();
		}
		StringBuilder tOut = new StringBuilder("\"");
		for (char tChar : String.valueOf(pValue).toCharArray()) {
			if (tChar == '"' || tChar == '\\') {
				tOut.append('\\').append(tChar);
			} else if (tChar < 0x20) {
				tOut.append(String.format("\\u%04x", (int) tChar));
			} else {
				tOut.append(tChar);
			}
		}
		return tOut.append('"').toString();
	}

	private static byte[] bytes(String pText) {
		return pText.getBytes(StandardCharsets.UTF_8);
	}
}
