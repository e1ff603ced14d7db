/*
 * A stand-in for the "platform" server, written from the client's calls (what the code under
 * src/main/java/com/melvovel/aiq/ sends and reads; see shared/PROTOCOL.md). It is not the real
 * server, only enough of one to log in, sync documents and attachments, register for push, send
 * client messages and make direct calls against data kept in a plain folder.
 *
 * Run from the project root with the JDK 17 single-file launcher (no libraries):
 *   java stubs/server/PlatformServer.java stubs/server/data [tlsDir]
 * It listens on https://127.0.0.1:443 as https://platform.example/api/ ; tlsDir (default
 * target/platform-tls) gets server.p12, truststore.p12 (password "changeit") and platform.crt.
 * Clients map the host name with -Djdk.net.hosts.file=stubs/server/hosts.
 *
 * The data folder is re-read (and hashed) on every request, so files may be added, changed or
 * removed while the server runs. What clients send (documents, attachments, messages, direct
 * bodies, push tokens, sessions) is kept in memory only and never written to the data folder.
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformServer {

    static final String BASE = "https://platform.example/api/";
    static final String WEBAPP = "application/vnd.appear.webapp";
    static final String JSON = "application/json";
    static final String STOREPASS = "changeit";
    static final long EPOCH = System.currentTimeMillis(); // tells cursors of an earlier run apart
    static final int MAX_BODY = 50 * 1024 * 1024;
    static final int MAX_MESSAGE = 1024 * 1024;
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_@+-][A-Za-z0-9._@+-]*");

    static Path dataDir;
    static final Object LOCK = new Object(); // guards everything below
    static long seq; // global change sequence; every document change takes the next number
    static final Map<String, Doc> docs = new LinkedHashMap<>(); // key(org, solution, id)
    static final Map<String, Session> sessions = new HashMap<>(); // access token -> session
    static final Map<String, Map<String, Object>> pushRegistrations = new HashMap<>(); // key(org, device)
    static final List<Map<String, Object>> clientMessages = new ArrayList<>();
    static final Map<String, DirectEntry> direct = new HashMap<>(); // key(org, solution, endpoint)
    static final SecureRandom RANDOM = new SecureRandom();

    static final class Doc {
        final String org, solution, id;
        String type, device, launchable, fileHash; // device: only that device sees it; fileHash: from the data folder
        long rev, seq;
        boolean deleted, wrapped; // wrapped: fields travel in "_content" (documents sent by clients)
        Map<String, Object> fields = new LinkedHashMap<>();
        final Map<String, Att> atts = new LinkedHashMap<>();
        final Map<String, Long> lastAttRev = new HashMap<>(); // revisions only grow, even across deletes

        Doc(String org, String solution, String id) { this.org = org; this.solution = solution; this.id = id; }
    }

    static final class Att {
        String name, type, hash;
        long rev;
        Path src;    // file, or folder zipped on the fly (data folder)
        byte[] data; // uploaded by a client
    }

    static final class Session {
        String token, org, user, device, context;
        Map<String, String> extras;
    }

    static final class DirectEntry {
        byte[] body; // null: deleted (hides a data file too)
        String type;
    }

    static final class Fail extends RuntimeException {
        final int status;
        final String error;
        Fail(int status, String error, String description) { super(description); this.status = status; this.error = error; }
    }

    static final class Resp {
        int status;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Resp header(String name, Object value) { headers.put(name, String.valueOf(value)); return this; }
    }

    static final class Req {
        String method, rawPath, rawQuery, who = "-", note = "";
        List<String> path = new ArrayList<>();
        Map<String, String> query = new LinkedHashMap<>();
        Headers headers;
        byte[] body;

        String q(String name) { return query.get(name); }
        String h(String name) { return headers.getFirst(name); }
        String text() { return new String(body, StandardCharsets.UTF_8); }

        @SuppressWarnings("unchecked")
        Map<String, Object> jsonBody(boolean required) {
            if (body.length == 0 && !required) return new LinkedHashMap<>();
            Object o;
            try { o = Json.parse(text()); } catch (RuntimeException e) { throw new Fail(400, "invalid_request", "Body is not JSON: " + e.getMessage()); }
            if (!(o instanceof Map)) throw new Fail(400, "invalid_request", "Body must be a JSON object");
            return (Map<String, Object>) o;
        }
    }

    // ------------------------------------------------------------------ startup

    public static void main(String[] args) throws Exception {
        dataDir = Path.of(args.length > 0 ? args[0] : "stubs/server/data").toAbsolutePath().normalize();
        if (!Files.isDirectory(dataDir)) {
            System.err.println("data folder not found: " + dataDir);
            System.exit(2);
        }
        try (Stream<Path> orgs = Files.list(dataDir)) { // first look at the data, so its documents log now
            for (Path org : orgs.sorted().collect(Collectors.toList())) if (orgExists(org.getFileName().toString())) scan(org.getFileName().toString());
        }
        SSLContext ssl = tls(Path.of(args.length > 1 ? args[1] : "target/platform-tls").toAbsolutePath());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1"), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", PlatformServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("platform server ready on " + BASE);
        System.out.flush();
    }

    /** Makes (once) a key pair for platform.example with keytool, and a trust store holding its certificate. */
    static SSLContext tls(Path dir) throws Exception {
        Files.createDirectories(dir);
        Path keyStore = dir.resolve("server.p12"), trustStore = dir.resolve("truststore.p12");
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Path tmp = Files.createTempDirectory(dir, ".tls-");
            Path tmpKeys = tmp.resolve("server.p12"), tmpTrust = tmp.resolve("truststore.p12"), cert = tmp.resolve("platform.crt");
            if (Files.exists(keyStore)) {
                Files.copy(keyStore, tmpKeys);
            } else {
                run(keytool, "-genkeypair", "-alias", "platform", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=platform.example", "-ext", "SAN=dns:platform.example,dns:localhost,ip:127.0.0.1",
                        "-keystore", tmpKeys.toString(), "-storetype", "PKCS12", "-storepass", STOREPASS, "-keypass", STOREPASS);
            }
            run(keytool, "-exportcert", "-rfc", "-alias", "platform", "-keystore", tmpKeys.toString(), "-storetype", "PKCS12",
                    "-storepass", STOREPASS, "-file", cert.toString());
            // The trust store holds only the public certificate; it is written unencrypted so that it
            // loads with -Djavax.net.ssl.trustStorePassword=changeit and also without any password.
            run(keytool, "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
                    "-importcert", "-noprompt", "-alias", "platform", "-file", cert.toString(),
                    "-keystore", tmpTrust.toString(), "-storetype", "PKCS12", "-storepass", STOREPASS);
            // Each file appears whole (rename); the trust store before the key store, and both
            // before the server listens, so a client that sees port 443 answer finds them complete.
            Files.move(cert, dir.resolve("platform.crt"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.move(tmpTrust, trustStore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            if (!Files.exists(keyStore)) Files.move(tmpKeys, keyStore, StandardCopyOption.ATOMIC_MOVE);
            Files.deleteIfExists(tmpKeys);
            Files.delete(tmp);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) { ks.load(in, STOREPASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed: " + out);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    static void handle(HttpExchange ex) {
        Req r = new Req();
        Resp resp;
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            r.rawPath = ex.getRequestURI().getRawPath();
            r.rawQuery = ex.getRequestURI().getRawQuery();
            r.headers = ex.getRequestHeaders();
            for (String s : r.rawPath.split("/")) if (!s.isEmpty()) r.path.add(decode(s, false));
            if (r.rawQuery != null) r.query = form(r.rawQuery);
            r.body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
            if (r.body.length > MAX_BODY) throw new Fail(413, "too_large", "Request body too large");
            synchronized (LOCK) { resp = route(r); }
        } catch (Fail f) {
            resp = error(f.status, f.error, f.getMessage());
            if (f.status == 401) resp.header("WWW-Authenticate", "Bearer realm=\"platform\"");
        } catch (Exception e) {
            e.printStackTrace();
            resp = error(500, "server_error", String.valueOf(e));
        }
        log(r.method + " " + r.rawPath + (r.rawQuery == null ? "" : "?" + r.rawQuery) + " -> " + resp.status + " " + r.who + r.note);
        try {
            Headers out = ex.getResponseHeaders();
            if (resp.type != null) setHeader(out, "Content-Type", resp.type);
            resp.headers.forEach((k, v) -> setHeader(out, k, v));
            boolean noBody = resp.body == null || resp.body.length == 0;
            ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
            if (!noBody) ex.getResponseBody().write(resp.body);
        } catch (IOException e) {
            log("  write failed: " + e);
        } finally {
            ex.close();
        }
    }

    static synchronized void log(String line) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + line);
        System.out.flush();
    }

    // com.sun.net.httpserver rewrites header names to "Content-type", "Etag", ... The client's direct
    // bridge looks the response header up as exactly "Content-Type" in a case-sensitive map, so the
    // names are put into the header map as written. If that is not possible, the normal (rewritten)
    // names are used.
    static Object unsafe;
    static Method getObject;
    static long headerMapOffset = -1;

    static {
        try {
            Class<?> c = Class.forName("sun.misc.Unsafe");
            Field f = c.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = f.get(null);
            headerMapOffset = (Long) c.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Headers.class.getDeclaredField("map"));
            getObject = c.getMethod("getObject", Object.class, long.class);
        } catch (Throwable t) {
            headerMapOffset = -1;
        }
    }

    @SuppressWarnings("unchecked")
    static void setHeader(Headers headers, String name, String value) {
        if (headerMapOffset >= 0) {
            try {
                Map<String, List<String>> map = (Map<String, List<String>>) getObject.invoke(unsafe, headers, headerMapOffset);
                headers.remove(name);
                map.put(name, new ArrayList<>(List.of(value)));
                return;
            } catch (Throwable t) {
                headerMapOffset = -1;
            }
        }
        headers.set(name, value);
    }

    static Resp json(int status, Object body) {
        return new Resp(status, JSON, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static Resp error(int status, String error, String description) {
        return json(status, obj("error", error, "error_description", description));
    }

    static void need(Req r, String... methods) {
        for (String m : methods) if (m.equals(r.method)) return;
        throw new Fail(405, "method_not_allowed", r.method + " not allowed here, use " + String.join("/", methods));
    }

    // ------------------------------------------------------------------ routing

    static Resp route(Req r) throws Exception {
        List<String> p = r.path;
        if (p.isEmpty() || !p.get(0).equals("api")) throw new Fail(404, "not_found", "No such resource");
        p = p.subList(1, p.size());
        if (p.isEmpty()) return orgRoot(r);
        String org = p.get(0);
        if (!orgExists(org)) throw new Fail(404, "not_found", "No such organization");
        String what = p.size() > 1 ? p.get(1) : "";
        if (p.size() == 2 && what.equals("token")) return token(r, org);

        Session s = auth(r, org);
        scan(org);
        if (p.size() == 2) {
            switch (what) {
                case "device": need(r, "GET"); return json(200, obj("links", sessionLinks(org)));
                case "datasync": return startDataSync(r, s);
                case "logout": return logout(r, s);
                case "direct": return direct(r, s);
                case "comessage": return clientMessage(r, s);
                default: break;
            }
        } else if (p.size() == 4 && what.equals("devices")) {
            if (!p.get(2).equals(s.device)) throw new Fail(403, "forbidden", "The token belongs to another device");
            switch (p.get(3)) {
                case "changes": return changes(r, s);
                case "docs": return upload(r, s);
                case "attachments": return createAttachment(r, s);
                case "push": return push(r, s);
                default: break;
            }
        } else if (p.size() == 5 && what.equals("attachments")) {
            return attachment(r, s, p.get(2), p.get(3), p.get(4));
        }
        throw new Fail(404, "not_found", "No such resource");
    }

    static Session auth(Req r, String org) {
        String h = r.h("Authorization");
        String token = h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : null;
        Session s = token == null ? null : sessions.get(token);
        if (s == null) throw new Fail(401, "invalid_token", token == null ? "Missing bearer token" : "Unknown or expired token");
        r.who = s.user + "@" + s.device;
        if (!s.org.equals(org)) throw new Fail(403, "forbidden", "The token belongs to another organization");
        return s;
    }

    // ------------------------------------------------------------------ login

    static Resp orgRoot(Req r) {
        need(r, "GET");
        String org = r.q("orgName");
        if (org == null || org.isEmpty()) throw new Fail(400, "invalid_request", "orgName is required");
        if (!orgExists(org)) throw new Fail(404, "not_found", "No such organization");
        return json(200, obj("links", obj("token", BASE + enc(org) + "/token", "device", BASE + enc(org) + "/device")));
    }

    static Resp token(Req r, String org) throws IOException {
        need(r, "POST");
        Map<String, String> f = form(r.text());
        if (!"password".equals(f.get("grant_type")))
            throw new Fail(400, "unsupported_grant_type", "Only grant_type=password is supported");
        String username = f.get("username"), password = f.get("password"), device = f.get("x-deviceId");
        if (username == null || password == null || device == null || device.isEmpty())
            throw new Fail(400, "invalid_request", "username, password and x-deviceId are required");
        r.who = username + "@" + device;
        Map<String, Object> user = readJsonFile(NAME.matcher(username).matches()
                ? dataDir.resolve(org).resolve("users").resolve(username + ".json") : null);
        if (user == null || !password.equals(String.valueOf(user.get("password"))))
            throw new Fail(400, "invalid_grant", "Invalid username or password");

        Session s = new Session();
        s.token = new BigInteger(160, RANDOM).toString(16);
        s.org = org;
        s.user = username;
        s.device = device;
        s.context = f.get("x-context");
        s.extras = new LinkedHashMap<>(f);
        for (String k : List.of("grant_type", "username", "password", "x-deviceId", "x-context")) s.extras.remove(k);
        sessions.put(s.token, s);
        r.note = " login extras=" + s.extras + " context=" + s.context;

        Map<String, Object> orgConf = readJsonFile(dataDir.resolve(org).resolve("org.json"));
        Object interval = orgConf == null ? null : orgConf.get("syncInterval");
        Map<String, Object> u = obj(
                "_id", or(user.get("_id"), username),
                "fullName", or(user.get("fullName"), username),
                "email", or(user.get("email"), ""),
                "profile", or(user.get("profile"), new LinkedHashMap<>()),
                "roles", or(user.get("roles"), new ArrayList<>()),
                "groups", or(user.get("groups"), new ArrayList<>()),
                "permissions", or(user.get("permissions"), new ArrayList<>()));
        return json(200, obj("access_token", s.token, "token_type", "bearer", "protocol_version", 1,
                "sync_interval", interval instanceof Number ? interval : 300, "user", u, "links", sessionLinks(org)));
    }

    static Map<String, Object> sessionLinks(String org) {
        String b = BASE + enc(org) + "/";
        return obj("startdatasync", b + "datasync", "logout", b + "logout", "direct", b + "direct", "comessage", b + "comessage");
    }

    static Resp logout(Req r, Session s) {
        need(r, "POST");
        sessions.values().removeIf(o -> o.token.equals(s.token) || (o.org.equals(s.org) && o.user.equals(s.user) && o.device.equals(s.device)));
        r.note = " logged out";
        return new Resp(204, null, null);
    }

    // ------------------------------------------------------------------ data sync

    static String deviceBase(Session s) {
        return BASE + enc(s.org) + "/devices/" + enc(s.device) + "/";
    }

    static String feedUrl(Session s, long since) {
        return deviceBase(s) + "changes?since=" + since + "&epoch=" + EPOCH;
    }

    static Resp startDataSync(Req r, Session s) {
        need(r, "POST");
        Object device = r.jsonBody(false).get("deviceId");
        if (device != null && !device.equals(s.device)) throw new Fail(403, "forbidden", "The token belongs to another device");
        return json(200, obj("links", obj("download", feedUrl(s, 0), "upload", deviceBase(s) + "docs", "push", deviceBase(s) + "push")));
    }

    static boolean visible(Doc d, Session s) {
        return d.org.equals(s.org) && (d.device == null || d.device.equals(s.device));
    }

    static Resp changes(Req r, Session s) {
        need(r, "GET");
        long since;
        try { since = Long.parseLong(or(r.q("since"), "0")); } catch (NumberFormatException e) { throw new Fail(400, "invalid_request", "Bad since"); }
        // A cursor from an earlier run of the server (or from the future) starts over.
        if (since > seq || (r.q("epoch") != null && !r.q("epoch").equals(String.valueOf(EPOCH)))) since = 0;
        final long from = since;
        List<Object> out = docs.values().stream()
                .filter(d -> visible(d, s) && d.seq > from && !(from == 0 && d.deleted))
                .sorted(Comparator.comparingLong(d -> d.seq)).map(PlatformServer::docJson).collect(Collectors.toList());
        r.note = " " + out.size() + " changes, since " + since + " -> " + seq;
        // "changes" first and "links" last: the client's streaming parser expects that order.
        return json(200, obj("changes", out, "links", obj("nextDownload", feedUrl(s, seq),
                "nextUpload", deviceBase(s) + "docs", "nextAttachments", deviceBase(s) + "attachments")));
    }

    static Map<String, Object> docJson(Doc d) {
        Map<String, Object> m = obj("_id", d.id, "_type", d.type, "_solution", d.solution, "_rev", d.rev);
        if (d.deleted) {
            m.put("_deleted", true);
            return m;
        }
        if (d.launchable != null) m.put("_launchable", d.launchable);
        Map<String, Object> fields = new LinkedHashMap<>(d.fields);
        if (d.type.equals("_backendmessage")) fields.putIfAbsent("revision", d.rev);
        if (d.wrapped) m.put("_content", fields); else m.putAll(fields);
        if (!d.atts.isEmpty()) {
            Map<String, Object> atts = new LinkedHashMap<>();
            for (Att a : d.atts.values())
                atts.put(a.name, obj("content_type", a.type, "revision", a.rev, "links", obj("self", attUrl(d, a.name))));
            m.put("_attachments", atts);
        }
        return m;
    }

    static String attUrl(Doc d, String name) {
        return BASE + enc(d.org) + "/attachments/" + enc(d.solution) + "/" + enc(d.id) + "/" + enc(name);
    }

    static void bump(Doc d) {
        d.rev++;
        d.seq = ++seq;
    }

    @SuppressWarnings("unchecked")
    static Resp upload(Req r, Session s) {
        need(r, "POST");
        Object list = r.jsonBody(true).get("docs");
        if (!(list instanceof List)) throw new Fail(400, "invalid_request", "Body must be {\"docs\":[...]}");
        List<Object> results = new ArrayList<>();
        StringBuilder note = new StringBuilder();
        for (Object o : (List<Object>) list) {
            if (!(o instanceof Map) || !(((Map<String, Object>) o).get("_id") instanceof String)) {
                results.add(obj("_id", o instanceof Map ? String.valueOf(((Map<?, ?>) o).get("_id")) : "", "_error", 400));
                continue;
            }
            Map<String, Object> in = (Map<String, Object>) o;
            String id = (String) in.get("_id");
            int code = storeUpload(in, s);
            results.add(code == 0 ? obj("_id", id, "_rev", docs.get(key(s.org, solutionOf(in), id)).rev) : obj("_id", id, "_error", code));
            note.append(" ").append(id).append(code == 0 ? "" : ":" + code);
        }
        r.note = " docs" + note;
        return json(200, obj("results", results, "links", obj("nextUpload", deviceBase(s) + "docs", "nextAttachments", deviceBase(s) + "attachments")));
    }

    static String solutionOf(Map<String, Object> in) {
        Object sol = in.get("_solution");
        return sol instanceof String && !((String) sol).isEmpty() ? (String) sol : "_global";
    }

    /** Applies one uploaded document; 0 on success, else the HTTP-like error code for the result. */
    @SuppressWarnings("unchecked")
    static int storeUpload(Map<String, Object> in, Session s) {
        String id = (String) in.get("_id"), solution = solutionOf(in);
        Doc d = docs.get(key(s.org, solution, id));
        if (d != null && !visible(d, s)) return 403;
        Long rev = toLong(in.get("_rev"));
        boolean delete = Boolean.TRUE.equals(in.get("_deleted"));
        if (delete || (rev != null && rev != 0)) { // delete or update: must name the current revision
            if (d == null) return 404;
            if (d.deleted || rev == null || rev != d.rev) return 412;
        } else if (d != null && !d.deleted) {
            return 409; // create of an id that exists
        }
        if (delete) {
            d.deleted = true;
            d.atts.clear();
            bump(d);
            return 0;
        }
        Object type = in.get("_type");
        if (!(type instanceof String) || ((String) type).isEmpty()) return 400;
        if (d == null) {
            d = new Doc(s.org, solution, id);
            docs.put(key(s.org, solution, id), d);
            // System documents a device sends (_clientcontext, _backendmessagestatus) stay its own.
            d.device = ((String) type).startsWith("_") ? s.device : null;
        }
        if (d.deleted) d.atts.clear();
        d.type = (String) type;
        d.deleted = false;
        Map<String, Object> fields = new LinkedHashMap<>();
        if (in.get("_content") instanceof Map) {
            fields.putAll((Map<String, Object>) in.get("_content"));
            d.wrapped = true;
        } else { // protocol version 0: the fields sit at the top
            in.forEach((k, v) -> { if (!k.startsWith("_")) fields.put(k, v); });
            d.wrapped = false;
        }
        d.fields = fields;
        if (in.get("_launchable") instanceof String) d.launchable = (String) in.get("_launchable");
        bump(d);
        return 0;
    }

    static Resp push(Req r, Session s) {
        need(r, "PUT");
        Map<String, Object> b = r.jsonBody(true);
        if (!(b.get("service") instanceof String) || !(b.get("token") instanceof String) || ((String) b.get("token")).isEmpty())
            throw new Fail(400, "invalid_request", "service and token are required");
        pushRegistrations.put(key(s.org, s.device), b);
        r.note = " push " + b.get("service") + " token=" + b.get("token");
        return new Resp(204, null, null);
    }

    // ------------------------------------------------------------------ attachments

    static Resp createAttachment(Req r, Session s) {
        need(r, "POST");
        String docId = r.q("docId"), solution = or(r.q("solution"), "_global"), docType = r.q("docType"), slug = r.h("Slug");
        if (docId == null || slug == null || slug.isEmpty()) throw new Fail(400, "invalid_request", "docId and a Slug header are required");
        String name = decode(slug, true);
        if (name.isEmpty() || name.contains("/")) throw new Fail(400, "invalid_request", "Bad attachment name");
        Doc d = docs.get(key(s.org, solution, docId));
        if (d == null || d.deleted || !visible(d, s) || (docType != null && !docType.isEmpty() && !docType.equals(d.type)))
            throw new Fail(404, "not_found", "No such document");
        Att a = new Att();
        a.name = name;
        d.atts.put(name, a); // an existing attachment of that name is replaced
        return storeAttachment(r, d, a, 201, " created");
    }

    static Resp attachment(Req r, Session s, String solution, String docId, String name) throws IOException {
        Doc d = docs.get(key(s.org, solution, docId));
        Att a = d == null || d.deleted || !visible(d, s) ? null : d.atts.get(name);
        if (a == null) throw new Fail(404, "not_found", "No such attachment");
        if (r.method.equals("GET")) {
            // A new version still being written beside it (NAME.tmp) makes the attachment unavailable for now.
            if (a.data == null && Files.exists(a.src.resolveSibling(a.src.getFileName() + ".tmp")))
                throw new Fail(503, "unavailable", "The attachment is being written; try again later");
            byte[] bytes = a.data != null ? a.data : Files.isDirectory(a.src) ? zip(a.src) : Files.readAllBytes(a.src);
            r.note = " " + bytes.length + " bytes rev " + a.rev;
            return new Resp(200, a.type, bytes).header("ETag", "\"" + a.rev + "\"");
        }
        need(r, "PUT", "DELETE");
        String ifMatch = r.h("If-Match");
        if (ifMatch == null) throw new Fail(428, "precondition_required", "If-Match is required");
        String want = ifMatch.trim().replaceFirst("^W/", "").replace("\"", "");
        if (!want.equals("*") && !want.equals(String.valueOf(a.rev)))
            throw new Fail(412, "precondition_failed", "Attachment revision is " + a.rev + ", not " + want);
        if (r.method.equals("PUT")) return storeAttachment(r, d, a, 200, " replaced");
        d.atts.remove(name);
        long rev = nextAttRev(d, name);
        bump(d);
        r.note = " deleted, doc _rev " + d.rev;
        return json(200, obj("_id", d.id, "name", name, "deleted", true, "revision", rev, "_rev", d.rev))
                .header("ETag", "\"" + rev + "\"").header("X-AIQ-DocRev", d.rev);
    }

    static Resp storeAttachment(Req r, Doc d, Att a, int status, String what) {
        a.data = r.body;
        a.src = null;
        a.type = or(r.h("Content-Type"), a.type == null ? "application/octet-stream" : a.type);
        a.hash = hex(sha(r.body));
        a.rev = nextAttRev(d, a.name);
        bump(d);
        String url = attUrl(d, a.name);
        r.note = what + " " + a.name + " (" + a.type + ", " + r.body.length + " bytes) rev " + a.rev + ", doc _rev " + d.rev;
        return json(status, obj("_id", d.id, "name", a.name, "content_type", a.type, "revision", a.rev, "_rev", d.rev, "links", obj("self", url)))
                .header("ETag", "\"" + a.rev + "\"").header("Location", url).header("X-AIQ-DocRev", d.rev);
    }

    static long nextAttRev(Doc d, String name) {
        long rev = d.lastAttRev.getOrDefault(name, 0L) + 1;
        d.lastAttRev.put(name, rev);
        return rev;
    }

    // ------------------------------------------------------------------ client messages

    static Resp clientMessage(Req r, Session s) {
        need(r, "POST");
        String id = r.h("X-AIQ-MessageId"), solution = or(r.q("_solution"), "_global"), launchable = r.h("X-AIQ-Launchable");
        if (id == null || id.isEmpty()) throw new Fail(400, "invalid_request", "X-AIQ-MessageId is required");
        if (r.body.length > MAX_MESSAGE) throw new Fail(413, "too_large", "A client message is limited to 1 MiB");
        List<Part> parts = multipart(r.body, r.h("Content-Type"));
        Map<String, Object> message = obj("id", id, "solution", solution, "destination", r.q("_destination"),
                "created", r.h("X-AIQ-Created"), "launchable", launchable, "expectResponse", "true".equalsIgnoreCase(r.h("X-AIQ-Expect-Response")),
                "user", s.user, "device", s.device);
        List<Object> attachments = new ArrayList<>();
        for (Part p : parts) {
            if (p.name.equals("_payload") || p.name.equals("_context")) {
                try { message.put(p.name.substring(1), Json.parse(new String(p.data, StandardCharsets.UTF_8))); }
                catch (RuntimeException e) { throw new Fail(400, "invalid_request", p.name + " is not JSON"); }
            } else {
                attachments.add(obj("name", p.name, "content_type", p.type, "size", p.data.length));
            }
        }
        if (!message.containsKey("payload")) throw new Fail(400, "invalid_request", "The _payload part is missing");
        message.put("attachments", attachments);
        clientMessages.add(message);
        Map<String, Object> shown = new LinkedHashMap<>(message);
        shown.remove("context"); // kept, but too long for the log line
        r.note = " message " + Json.write(shown);
        if (Boolean.TRUE.equals(message.get("expectResponse"))) {
            // The reply reaches only the sending device, through its change feed.
            Doc d = new Doc(s.org, solution, UUID.randomUUID().toString());
            d.type = "_backendmessage";
            d.device = s.device;
            d.launchable = launchable == null || launchable.isEmpty() ? null : launchable;
            long now = System.currentTimeMillis();
            d.fields = obj("type", "_comessageresponse", "payload", obj("messageId", id, "success", true, "payload", obj()),
                    "created", now, "activeFrom", now, "timeToLive", 86400, "revision", 1);
            docs.put(key(d.org, d.solution, d.id), d);
            bump(d);
            r.note += " -> response " + d.id;
        }
        return json(202, obj("messageId", id, "accepted", true));
    }

    static final class Part {
        String name = "", type;
        byte[] data;
    }

    static List<Part> multipart(byte[] body, String contentType) {
        Matcher m = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (m == null || !contentType.toLowerCase().startsWith("multipart/") || !m.find())
            throw new Fail(400, "invalid_request", "Expected multipart/form-data with a boundary");
        byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int at = pos + delim.length;
            if (at + 1 < data.length && data[at] == '-' && data[at + 1] == '-') return parts;
            int start = indexOf(data, "\r\n".getBytes(), at) + 2;
            int headersEnd = start >= 2 && start + 1 < data.length && data[start] == '\r' && data[start + 1] == '\n' ? start : indexOf(data, "\r\n\r\n".getBytes(), start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delim, headersEnd);
            if (start < 2 || next < 0) break;
            Part p = new Part();
            for (String line : new String(data, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase(), value = line.substring(colon + 1).trim();
                if (name.equals("content-type")) p.type = value;
                Matcher n = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"").matcher(value);
                if (name.equals("content-disposition") && n.find()) p.name = n.group(1);
            }
            int dataStart = headersEnd == start ? start + 2 : headersEnd + 4;
            p.data = java.util.Arrays.copyOfRange(data, dataStart, next);
            parts.add(p);
            pos = next;
        }
        throw new Fail(400, "invalid_request", "Malformed multipart body");
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ direct calls

    static Resp direct(Req r, Session s) throws IOException {
        need(r, "GET", "POST", "PUT", "DELETE");
        String endpoint = r.q("_endpoint"), solution = or(r.q("_solution"), "_global");
        if (endpoint == null || !Stream.of(endpoint.split("/", -1)).allMatch(x -> NAME.matcher(x).matches()) || !NAME.matcher(solution).matches())
            throw new Fail(400, "invalid_request", "A valid _endpoint is required");
        String k = key(s.org, solution, endpoint);
        DirectEntry stored = direct.get(k);
        Path file = directFile(s.org, solution, endpoint);
        r.note = " " + solution + "/" + endpoint;
        switch (r.method) {
            case "GET":
                if (stored != null && stored.body != null) return new Resp(200, stored.type, stored.body);
                if (stored == null && file != null) return new Resp(200, mime(file.getFileName().toString()), Files.readAllBytes(file));
                throw new Fail(404, "not_found", "Nothing at endpoint " + endpoint);
            case "DELETE":
                if ((stored == null || stored.body == null) && (stored != null || file == null))
                    throw new Fail(404, "not_found", "Nothing at endpoint " + endpoint);
                direct.put(k, new DirectEntry());
                return json(200, obj("endpoint", endpoint, "deleted", true));
            default: // POST, PUT
                DirectEntry e = new DirectEntry();
                e.body = r.body;
                e.type = or(r.h("Content-Type"), "application/octet-stream");
                direct.put(k, e);
                r.note += " stored " + e.type + " " + e.body.length + " bytes";
                return new Resp(200, e.type, e.body);
        }
    }

    /** data/ORG/direct/SOLUTION/ENDPOINT.EXT (or without extension). */
    static Path directFile(String org, String solution, String endpoint) {
        Path p = dataDir.resolve(org).resolve("direct").resolve(solution).resolve(endpoint);
        String last = p.getFileName().toString();
        for (Path f : list(p.getParent()))
            if (Files.isRegularFile(f) && (f.getFileName().toString().equals(last) || stem(f.getFileName().toString()).equals(last))) return f;
        return null;
    }

    // ------------------------------------------------------------------ the data folder

    static boolean orgExists(String org) {
        return NAME.matcher(org).matches() && Files.isDirectory(dataDir.resolve(org));
    }

    /**
     * Brings the org's documents in line with data/ORG/docs/SOLUTION/TYPE/ID.json (+ attachments in
     * the folder ID/ beside it). A document whose content or attachments hash differently from the
     * last look gets a new _rev and sequence number; a removed file becomes a deletion.
     */
    @SuppressWarnings("unchecked")
    static void scan(String org) {
        Path root = dataDir.resolve(org).resolve("docs");
        Set<String> seen = new HashSet<>();
        for (Path solDir : list(root)) for (Path typeDir : list(solDir)) for (Path file : list(typeDir)) {
            String fn = file.getFileName().toString(), solution = solDir.getFileName().toString(), type = typeDir.getFileName().toString();
            if (!Files.isRegularFile(file) || !fn.endsWith(".json") || !Files.isDirectory(typeDir)) continue;
            String id = fn.substring(0, fn.length() - 5), k = key(org, solution, id);
            seen.add(k);
            Map<String, Object> content;
            List<Att> atts = new ArrayList<>();
            String hash;
            try {
                byte[] raw = Files.readAllBytes(file);
                Object o = Json.parse(new String(raw, StandardCharsets.UTF_8));
                if (!(o instanceof Map)) throw new IOException("not a JSON object");
                content = (Map<String, Object>) o;
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(raw);
                for (Path a : list(typeDir.resolve(id))) {
                    Att at = new Att();
                    at.src = a;
                    String an = a.getFileName().toString();
                    boolean folder = Files.isDirectory(a);
                    at.name = folder ? an : stem(an);
                    at.type = folder ? WEBAPP : mime(an);
                    at.hash = folder ? hashFolder(a) : hex(sha(Files.readAllBytes(a)));
                    md.update(("\0" + at.name + "\0" + at.type + "\0" + at.hash).getBytes(StandardCharsets.UTF_8));
                    atts.add(at);
                }
                hash = hex(md.digest());
            } catch (Exception e) {
                log("data: skipping " + root.relativize(file) + " for now: " + e.getMessage());
                continue;
            }
            Doc d = docs.get(k);
            if (d != null && hash.equals(d.fileHash)) continue;
            if (d == null) docs.put(k, d = new Doc(org, solution, id));
            d.type = type;
            d.device = null;
            d.deleted = false;
            d.wrapped = false;
            d.fileHash = hash;
            d.launchable = content.get("_launchable") instanceof String ? (String) content.get("_launchable") : null;
            d.fields = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : content.entrySet()) if (!e.getKey().startsWith("_")) d.fields.put(e.getKey(), e.getValue());
            Map<String, Att> old = new HashMap<>(d.atts);
            d.atts.clear();
            for (Att a : atts) {
                Att was = old.get(a.name);
                a.rev = was != null && was.data == null && a.hash.equals(was.hash) && a.type.equals(was.type) ? was.rev : nextAttRev(d, a.name);
                d.atts.put(a.name, a);
            }
            bump(d);
            log("data: " + org + " " + solution + "/" + type + "/" + id + " -> _rev " + d.rev + " (seq " + d.seq + ")");
        }
        for (Doc d : docs.values()) {
            if (d.org.equals(org) && d.fileHash != null && !seen.contains(key(d.org, d.solution, d.id))) {
                d.fileHash = null;
                if (d.deleted) continue; // a client deleted it already
                d.deleted = true;
                d.atts.clear();
                bump(d);
                log("data: " + org + " " + d.solution + "/" + d.type + "/" + d.id + " removed -> _rev " + d.rev);
            }
        }
    }

    /** Entries of a folder by name, without hidden and editor/temporary files; empty if no folder. */
    static List<Path> list(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> {
                String n = p.getFileName().toString();
                return !n.startsWith(".") && !n.endsWith("~") && !n.endsWith(".tmp") && !n.endsWith(".swp");
            }).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    static List<Path> filesUnder(Path folder) throws IOException {
        List<Path> out = new ArrayList<>();
        for (Path p : list(folder)) {
            if (Files.isDirectory(p)) out.addAll(filesUnder(p));
            else if (Files.isRegularFile(p)) out.add(p);
        }
        return out;
    }

    static String hashFolder(Path folder) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path f : filesUnder(folder)) {
            md.update((folder.relativize(f).toString().replace('\\', '/') + "\0").getBytes(StandardCharsets.UTF_8));
            md.update(sha(Files.readAllBytes(f)));
        }
        return hex(md.digest());
    }

    /** The web app folder as a ZIP, its files at the root of the archive (index.html first level). */
    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(buf)) {
            for (Path f : filesUnder(folder)) {
                z.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        return buf.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> readJsonFile(Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) return null;
        Object o = Json.parse(Files.readString(file));
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    static String mime(String fileName) {
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "";
        switch (ext) {
            case "json": return JSON;
            case "html": case "htm": return "text/html";
            case "txt": return "text/plain";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "xml": return "application/xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    // ------------------------------------------------------------------ small helpers

    static String stem(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    static String key(String... parts) {
        return String.join("\u0000", parts);
    }

    @SuppressWarnings("unchecked")
    static <T> T or(Object value, T fallback) {
        return value == null ? fallback : (T) value;
    }

    static Long toLong(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String) try { return Long.parseLong(((String) o).trim()); } catch (NumberFormatException e) { return -1L; }
        return null;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String decode(String s, boolean plusIsSpace) {
        return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** application/x-www-form-urlencoded (also query strings); the first value of a repeated name wins. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq), true), eq < 0 ? "" : decode(pair.substring(eq + 1), true));
        }
        return m;
    }

    static byte[] sha(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ------------------------------------------------------------------ JSON

    /** JSON to and from Map (insertion ordered), List, String, Long/Double, Boolean and null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.err("trailing characters");
            return v;
        }

        private RuntimeException err(String what) { return new IllegalArgumentException(what + " at " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private void expect(char c) {
            ws();
            if (i >= s.length() || s.charAt(i) != c) throw err("expected '" + c + "'");
            i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.startsWith("}", i)) { i++; return m; }
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (i < s.length() && s.charAt(i) == ',' && ++i > 0);
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (s.startsWith("]", i)) { i++; return l; }
                do { l.add(value()); ws(); } while (i < s.length() && s.charAt(i) == ',' && ++i > 0);
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[] {"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw err("unexpected character '" + c + "'");
            try {
                if (n.matches("-?\\d+")) {
                    try { return Long.parseLong(n); } catch (NumberFormatException e) { return Double.parseDouble(n); }
                }
                return Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw err("bad number " + n);
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw err("expected string");
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw err("bad escape");
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw err("bad \\u escape");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof String) {
                sb.append('"');
                for (char c : ((String) o).toCharArray()) {
                    switch (c) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
                    }
                }
                sb.append('"');
            } else if (o instanceof Double && (((Double) o).isNaN() || ((Double) o).isInfinite())) {
                sb.append("null");
            } else if (o instanceof Number || o instanceof Boolean) {
                sb.append(o);
            } else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof Collection) {
                sb.append('[');
                boolean first = true;
                for (Object v : (Collection<?>) o) {
                    if (!first) sb.append(',');
                    first = false;
                    write(v, sb);
                }
                sb.append(']');
            } else {
                write(String.valueOf(o), sb);
            }
        }
    }
}
