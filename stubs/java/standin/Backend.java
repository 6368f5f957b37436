// Plain stand-in for the app's backend (accounts, sync, Google sign-in checks, invites, recovery
// requests, update service), run on this machine: an HTTPS server on 127.0.0.1 for host
// backend.example, serving the one site of Cloud.BASE and keeping everything in memory.
//
// Start: java -cp <android-all jar, for org.json> standin.Backend [port=443] [keystore=target/backend/backend.p12] [prepare]
// When the key store is missing, keytool makes it next to the given path, with backend.pem (the
// certificate, SAN dns:backend.example), truststore.p12 (PKCS12, password "changeit", holding that
// certificate) and hosts ("127.0.0.1 backend.example"). "prepare" stops there; otherwise the
// server publishes the installed version, 1.2.2 (16), as the current release, listens and prints
// "Backend stand-in ready ...", then serves until killed. A release is an APK built with aapt and
// signed by jarsigner with the one release key (update/signer.p12, made when missing), kept as
// update/CyclePetal-<versionCode>.apk; the publisher's POST /admin/release {versionCode,
// versionName} (outside the app's site) replaces it. Further fields of that body (e.g. bytes,
// sha256) are published in the manifest as given, standing in for a manifest that does not match
// its file.
// The app's JVM needs -Djdk.net.hosts.file=<dir>/hosts
// -Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
//
// Google ID token accepted by mc_google_login: base64url(header) "." base64url(payload) "."
// base64url(signature), each part without padding. The header and signature are not checked (the
// stand-in has no Google keys) but the signature must not be empty. The payload is a JSON object:
// "aud" = the challenge's clientId, "nonce" = the challenge's nonce, "sub" = the Google account
// id (non-empty), "email" = its address; "exp" (seconds), when present, must not have passed.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
  static final String HOST = "https://backend.example", SITE = "/backend/sites-00000000-0000-0000-0000-000000000000";
  static final String CLIENT_ID = "000000000000-standin.apps.googleusercontent.com", PASS = "changeit";
  static final long TOKEN_SECONDS = Long.getLong("backend.tokenSeconds", 3600);

  static final class Account {
    final String id = UUID.randomUUID().toString(), email;
    byte[] salt, hash; // null hash: no password (an account made by Google sign-in)
    String googleSub;
    final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    Account(String email) { this.email = email; }
  }
  record Session(Account account, String access, String refresh, long expiresAt) {}
  record Challenge(String nonce, String purpose, Account account, long expiresAt) {}
  static final class Fail extends RuntimeException {
    final int status;
    Fail(int status, String message) { super(message); this.status = status; }
  }

  private final Map<String, Account> accounts = new HashMap<>(); // by lower-case email
  private final Map<String, Session> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
  private final Map<String, Challenge> challenges = new HashMap<>();
  private final List<JSONObject> recoveries = new ArrayList<>(), invites = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private byte[] apk;
  private JSONObject manifest;
  private Path updates;

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
    Path keystore = Path.of(args.length > 1 ? args[1] : "target/backend/backend.p12").toAbsolutePath(), dir = keystore.getParent();
    if (!Files.exists(keystore) || !Files.exists(dir.resolve("truststore.p12")) || !Files.exists(dir.resolve("hosts"))) makeStores(keystore);
    if (args.length > 2 && args[2].equals("prepare")) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) { keys.load(in, PASS.toCharArray()); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASS.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    Backend backend = new Backend();
    backend.updates = dir.resolve("update");
    backend.release(16, "1.2.2");
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", backend::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Backend stand-in ready: " + HOST + SITE + " on 127.0.0.1:" + port + ", trust store " + dir.resolve("truststore.p12"));
    Thread.currentThread().join();
  }

  /** Key store, certificate, trust store and hosts file, each moved into place when complete. */
  static void makeStores(Path keystore) throws Exception {
    Path dir = Files.createDirectories(keystore.getParent()), newKeys = dir.resolve("keys.tmp"), newTrust = dir.resolve("trust.tmp");
    Files.deleteIfExists(newKeys); Files.deleteIfExists(newTrust);
    run(dir, tool("keytool"), "-genkeypair", "-keystore", "keys.tmp", "-storetype", "PKCS12", "-storepass", PASS, "-alias", "backend",
        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=backend.example", "-ext", "SAN=dns:backend.example");
    run(dir, tool("keytool"), "-exportcert", "-rfc", "-keystore", "keys.tmp", "-storepass", PASS, "-alias", "backend", "-file", "backend.pem");
    run(dir, tool("keytool"), "-importcert", "-noprompt", "-keystore", "trust.tmp", "-storetype", "PKCS12", "-storepass", PASS,
        "-alias", "backend.example", "-file", "backend.pem");
    Files.writeString(dir.resolve("hosts.tmp"), "127.0.0.1 backend.example\n");
    Files.move(dir.resolve("hosts.tmp"), dir.resolve("hosts"), StandardCopyOption.REPLACE_EXISTING);
    Files.move(newTrust, dir.resolve("truststore.p12"), StandardCopyOption.REPLACE_EXISTING);
    Files.move(newKeys, keystore, StandardCopyOption.REPLACE_EXISTING);
  }

  /** A release of package com.zalmetro.mycalendar, with 256 KiB of asset so the download has several chunks. */
  void release(int code, String name) throws Exception {
    Path dir = updates;
    String file = "CyclePetal-" + code + ".apk";
    Files.createDirectories(dir.resolve("assets"));
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
        + "    package=\"com.zalmetro.mycalendar\" android:versionCode=\"" + code + "\" android:versionName=\"" + name + "\">\n"
        + "  <uses-sdk android:minSdkVersion=\"23\" android:targetSdkVersion=\"34\" />\n  <application android:label=\"CyclePetal\" />\n</manifest>\n");
    byte[] payload = new byte[256 * 1024];
    random.nextBytes(payload);
    Files.write(dir.resolve("assets/payload.bin"), payload);
    run(dir, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-A", "assets",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file);
    if (!Files.exists(dir.resolve("signer.p12"))) run(dir, tool("keytool"), "-genkeypair", "-keystore", "signer.p12", "-storetype", "PKCS12", "-storepass", PASS, "-alias", "release",
        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=CyclePetal release");
    run(dir, tool("jarsigner"), "-keystore", "signer.p12", "-storepass", PASS, file, "release");
    apk = Files.readAllBytes(dir.resolve(file));
    StringBuilder sha = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
    manifest = new JSONObject().put("versionCode", code).put("versionName", name)
        .put("notes", "Calendar sync is faster and more reliable.").put("bytes", apk.length)
        .put("sha256", sha.toString()).put("url", HOST + SITE + "/updates/" + file);
  }

  static String tool(String name) { return Path.of(System.getProperty("java.home"), "bin", name).toString(); }

  static void run(Path dir, String... command) throws Exception {
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed: " + output);
  }

  synchronized void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath(), type = "application/json";
    int status = 200;
    byte[] out;
    try (InputStream in = exchange.getRequestBody()) {
      if (method.equals("POST") && path.equals("/admin/release")) {
        JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        release(body.getInt("versionCode"), body.getString("versionName"));
        for (String key : body.keySet()) manifest.put(key, body.get(key));
        path = SITE + "/rest/v1/rpc/mc_update";
      }
      if (!path.startsWith(SITE + "/")) throw new Fail(404, "Not found");
      path = path.substring(SITE.length());
      if (path.equals(manifest.getString("url").substring(HOST.length() + SITE.length()))) { out = apk; type = "application/vnd.android.package-archive"; }
      else if (path.equals("/rest/v1/rpc/mc_update")) out = manifest.toString().getBytes(StandardCharsets.UTF_8);
      else if (!method.equals("POST")) throw new Fail(405, "Method not allowed");
      else {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        out = route(path, exchange.getRequestURI().getQuery(), body, bearer).toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Fail | JSONException error) {
      status = error instanceof Fail ? ((Fail) error).status : 400;
      out = error(error instanceof Fail ? error.getMessage() : "The request wasn't valid");
    } catch (Exception error) {
      status = 500;
      out = error("The server failed: " + error);
    }
    System.out.println("backend: " + method + " " + path + " -> " + status);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.getResponseHeaders().set("Cache-Control", "no-store");
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream body = exchange.getResponseBody()) { body.write(out); }
  }

  static byte[] error(String message) {
    try { return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8); }
    catch (JSONException impossible) { throw new IllegalStateException(impossible); }
  }

  JSONObject route(String path, String query, JSONObject body, String bearer) throws Exception {
    switch (path) {
      case "/auth/signup": {
        String email = email(body), password = body.optString("password");
        if (accounts.containsKey(email)) throw new Fail(409, "An account with this email already exists");
        Account account = new Account(email);
        setPassword(account, password);
        accounts.put(email, account);
        return issue(account);
      }
      case "/auth/token":
        if ("grant_type=password".equals(query)) {
          Account account = accounts.get(email(body));
          if (account == null || account.hash == null || !MessageDigest.isEqual(account.hash, hash(body.optString("password"), account.salt)))
            throw new Fail(400, "Invalid email or password");
          return issue(account);
        }
        if ("grant_type=refresh_token".equals(query)) {
          Session old = byRefresh.remove(body.optString("refresh_token")); // each refresh token works once
          if (old == null) throw new Fail(401, "Your session has ended. Please sign in again.");
          byAccess.remove(old.access);
          return issue(old.account);
        }
        throw new Fail(400, "Unsupported grant type");
      case "/auth/logout": {
        Session session = session(bearer);
        byAccess.remove(session.access);
        byRefresh.remove(session.refresh);
        return new JSONObject();
      }
      case "/rest/v1/rpc/mc_sync": {
        Account account = session(bearer).account;
        JSONArray incoming = body.getJSONArray("profiles");
        for (int i = 0; i < incoming.length(); i++) {
          JSONObject profile = incoming.getJSONObject(i), stored = account.profiles.get(profile.getString("id"));
          // On a tie the upload wins: a phone's merge of the stored copy keeps the stored stamp.
          if (stored == null || profile.optLong("_modified") >= stored.optLong("_modified")) account.profiles.put(profile.getString("id"), profile);
        }
        return new JSONObject().put("profiles", new JSONArray(account.profiles.values()));
      }
      case "/rest/v1/rpc/mc_google_begin": {
        String purpose = body.optString("purpose"), id = token();
        if (!List.of("login", "link", "password", "delete").contains(purpose)) throw new Fail(400, "Unknown Google sign-in purpose");
        Challenge challenge = new Challenge(token(), purpose, purpose.equals("login") ? null : session(bearer).account, now() + 600);
        challenges.put(id, challenge);
        return new JSONObject().put("challenge", id).put("nonce", challenge.nonce).put("clientId", CLIENT_ID);
      }
      case "/rest/v1/rpc/mc_google_login": return googleLogin(body, bearer);
      case "/rest/v1/rpc/mc_password_recovery": {
        JSONObject request = new JSONObject().put("email", email(body)).put("at", now());
        recoveries.add(request);
        System.out.println("backend: password recovery requested " + request);
        return new JSONObject();
      }
      case "/rest/v1/rpc/mc_partner_invite": {
        Account account = session(bearer).account;
        JSONObject given = body.optJSONObject("profile");
        String profile = given != null ? given.optString("id") : body.optString("profile"), code = "";
        if (profile.isEmpty()) throw new Fail(400, "Choose a calendar to share");
        while (code.length() < 8) code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
        JSONObject invite = new JSONObject().put("code", code).put("url", HOST + "/invite/" + code);
        invites.add(new JSONObject(invite.toString()).put("profile", profile).put("account", account.id));
        System.out.println("backend: partner invite " + invites.get(invites.size() - 1));
        return invite;
      }
      default: throw new Fail(404, "Not found");
    }
  }

  JSONObject googleLogin(JSONObject body, String bearer) throws Exception {
    Challenge challenge = challenges.remove(body.optString("challenge")); // each challenge works once
    if (challenge == null || challenge.expiresAt < now() || !challenge.purpose.equals(body.optString("purpose")))
      throw new Fail(400, "The Google sign-in request expired. Please try again.");
    Account account = challenge.account == null ? null : session(bearer).account;
    if (account != challenge.account) throw new Fail(403, "The Google sign-in request belongs to another account");
    JSONObject claims;
    try {
      String[] parts = body.optString("idToken").split("\\.");
      if (parts.length != 3 || parts[2].isEmpty()) throw new IllegalArgumentException();
      claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    } catch (IllegalArgumentException | JSONException invalid) { throw new Fail(401, "The Google sign-in token isn't valid"); }
    String email = claims.optString("email").trim().toLowerCase(Locale.ROOT), sub = claims.optString("sub");
    // Unlike the ID token checks that Google describes, the issuer claim "iss" is never compared
    // here. A payload names an account whatever its issuer, as long as the nonce, audience,
    // subject, email and expiry pass.
    if (!challenge.nonce.equals(claims.optString("nonce")) || !CLIENT_ID.equals(claims.optString("aud")) || sub.isEmpty()
        || !email.contains("@") || (claims.has("exp") && claims.optLong("exp") < now()))
      throw new Fail(401, "Google sign-in couldn't be verified. Please try again.");
    Account owner = null;
    for (Account candidate : accounts.values()) if (sub.equals(candidate.googleSub)) owner = candidate;
    switch (challenge.purpose) {
      case "login": // the account of this Google identity, else the one with its email, else a new one
        if (owner == null) {
          owner = accounts.computeIfAbsent(email, Account::new);
          if (owner.googleSub != null) throw new Fail(409, "This email belongs to another Google account");
          owner.googleSub = sub;
        }
        return issue(owner);
      case "link":
        if (owner != null && owner != account) throw new Fail(409, "This Google account is connected to another account");
        account.googleSub = sub;
        return issue(account);
      default: // "password" and "delete" need this account's own Google identity
        if (owner != account && !(account.googleSub == null && email.equals(account.email)))
          throw new Fail(403, "Use the Google account connected to this account");
        if (challenge.purpose.equals("password")) { setPassword(account, body.optString("password")); return issue(account); }
        accounts.remove(account.email);
        byAccess.values().removeIf(session -> session.account == account);
        byRefresh.values().removeIf(session -> session.account == account);
        challenges.values().removeIf(other -> other.account == account);
        return new JSONObject();
    }
  }

  /** The session of a bearer access token; a missing, unknown, revoked or expired one answers 401. */
  Session session(String bearer) {
    Session session = bearer == null ? null : byAccess.get(bearer);
    if (session == null || session.expiresAt <= now()) throw new Fail(401, "Your session has ended. Please sign in again.");
    return session;
  }

  JSONObject issue(Account account) throws JSONException {
    Session session = new Session(account, token(), token(), now() + TOKEN_SECONDS);
    byAccess.put(session.access, session);
    byRefresh.put(session.refresh, session);
    return new JSONObject().put("access_token", session.access).put("refresh_token", session.refresh)
        .put("expires_at", session.expiresAt).put("user", new JSONObject().put("id", account.id).put("email", account.email));
  }

  void setPassword(Account account, String password) throws Exception {
    if (password.length() < 10) throw new Fail(400, "Use a password of at least 10 characters");
    account.salt = new byte[16];
    random.nextBytes(account.salt);
    account.hash = hash(password, account.salt);
  }

  static byte[] hash(String password, byte[] salt) throws Exception {
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
  }

  static String email(JSONObject body) {
    String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Enter a valid email address");
    return email;
  }

  String token() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static long now() { return System.currentTimeMillis() / 1000; }
}
