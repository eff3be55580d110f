// Stand-in for the game's backend server (used by tests and the start command): the HTTPS front,
// the public API for tests, and the records tests can read. The endpoints live in Backend.
//
// One server answers both host names (api.backend.example and api.levels.example) on 127.0.0.1:443.
// The app reaches it through -Djdk.net.hosts.file=stubs/standin/hosts and trusts it through
// -Djavax.net.ssl.trustStore=target/standin/trust.p12 (made by stubs/standin/certs.sh).
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * In-memory stand-in for the game's server. {@link #start()} runs one instance per JVM on daemon
 * threads; the accessors below return live records (read them, don't change them).
 *
 * <p>System properties: standin.keystore (default target/standin/server.p12, password "standin"),
 * standin.settings (default stubs/standin/server.properties, else the class-path copy),
 * standin.port (default 443), standin.ip (the address it listens on, default 127.0.0.1; the JVM's hosts file
 * must map the two names to it), standin.log=true (one line per request on stderr).
 */
public final class GameServer {
    public static final String BACKEND_HOST = "api.backend.example";
    public static final String LEVELS_HOST = "api.levels.example";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern DISPOSITION = Pattern.compile("(?i)\\b(name|filename)=\"([^\"]*)\"");
    private static GameServer instance;

    private final HttpsServer http;
    private final Backend backend;
    private final boolean log = Boolean.getBoolean("standin.log");

    // ---- records tests can read ------------------------------------------------------------

    /** A player. One is made per new installation id (200 coins), or by fb-login / sign-up. */
    public static final class User {
        public final long id;
        public final String username;
        public String facebookId = "", thirdPartyId = "", email = "", gender = "", location = "", appLocale = "";
        public int coins = 200;
        /** Official level per language code, from set-level and sign-up. */
        public final Map<String, Integer> levels = new TreeMap<>();

        User(long id, String username) {
            this.id = id;
            this.username = username;
        }
    }

    /** A device as the app identifies itself (40 hex characters), linked to one user. */
    public static final class Installation {
        public final String id;
        public long userId;
        public String deviceLocale = "", appVersion = "", appLocale = "", deviceType = "";
        public final Set<String> tokens = new LinkedHashSet<>();

        Installation(String id) {
            this.id = id;
        }
    }

    /** A level made by a player (or seeded from server.properties). */
    public static final class Level {
        public final long id, ownerId, created;
        public String language = "", word1 = "", word2 = "", word3 = "", imageUrl = "";
        public List<String> tags = List.of();
        public List<Long> friends = List.of();
        /** active: shown to others (after activate-level); onlyFriends: only to {@link #friends}. */
        public boolean active, onlyFriends, boosted, deleted;
        /** The sponsor_* fields of get-play-level; null unless the level is sponsored. */
        public Map<String, Object> sponsor;

        Level(long id, long ownerId, long created) {
            this.id = id;
            this.ownerId = ownerId;
            this.created = created;
        }
    }

    /** One user's result for one level; a repeat completion updates it. */
    public static final class Completion {
        public final long userId, levelId;
        public int moves, coins;
        public long time, at;

        Completion(long userId, long levelId) {
            this.userId = userId;
            this.levelId = levelId;
        }
    }

    public record Report(long userId, long levelId, String message) {
    }

    public record Purchase(String installationId, long userId, String sku) {
    }

    // ---- start ---------------------------------------------------------------------------

    /** Starts the server once per JVM (later calls return the same one); it stops with the JVM. */
    public static synchronized GameServer start() {
        if (instance == null) {
            try {
                instance = new GameServer();
            } catch (IOException e) {
                throw new UncheckedIOException("stand-in game server did not start: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    private GameServer() throws IOException {
        int port = Integer.getInteger("standin.port", 443);
        String suffix = port == 443 ? "" : ":" + port;
        backend = new Backend("https://" + BACKEND_HOST + suffix, "https://" + LEVELS_HOST + suffix, settings());
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.ip", "127.0.0.1")), port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        // The server's dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = new Thread(http::start, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static SSLContext tls() throws IOException {
        String path = System.getProperty("standin.keystore", "target/standin/server.p12");
        char[] password = "standin".toCharArray();
        if (!new File(path).isFile()) throw new IOException("no keystore " + path + " (run bash stubs/standin/certs.sh)");
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Properties settings() throws IOException {
        Properties p = new Properties();
        File file = new File(System.getProperty("standin.settings", "stubs/standin/server.properties"));
        try (InputStream in = file.isFile() ? new FileInputStream(file) : GameServer.class.getResourceAsStream("server.properties")) {
            if (in != null) p.load(new InputStreamReader(in, UTF_8));
        }
        return p;
    }

    // ---- accessors for tests --------------------------------------------------------------

    /** The user an installation id is linked to, or null if the app never sent that id. */
    public User userByInstallation(String installationId) {
        synchronized (backend) {
            Installation in = backend.installs.get(installationId);
            return in == null ? null : backend.users.get(in.userId);
        }
    }

    /** A level by id, deleted ones included (see {@link Level#deleted}); null if unknown. */
    public Level level(long levelId) {
        synchronized (backend) {
            return backend.levels.get(levelId);
        }
    }

    /** The levels a user made, oldest first, deleted ones included. */
    public List<Level> levelsOf(long userId) {
        synchronized (backend) {
            return backend.levels.values().stream().filter(l -> l.ownerId == userId).toList();
        }
    }

    public List<Completion> completionsOf(long levelId) {
        synchronized (backend) {
            return backend.completions.stream().filter(c -> c.levelId == levelId).toList();
        }
    }

    /** The items get-messages answers for this user (CONVERSATION, FRIEND_REQUEST, LEVEL_PUFF). */
    public List<Map<String, Object>> messagesOf(long userId) {
        synchronized (backend) {
            User u = backend.users.get(userId);
            return u == null ? List.of() : backend.messages(u);
        }
    }

    /** The ids of the level puffs a user accepted from the messages (accept-level-puff). */
    public List<Long> acceptedPuffs(long userId) {
        synchronized (backend) {
            return backend.acceptedPuffs(userId);
        }
    }

    public List<Report> reports() {
        synchronized (backend) {
            return List.copyOf(backend.reports);
        }
    }

    public List<Purchase> purchases() {
        synchronized (backend) {
            return List.copyOf(backend.purchases);
        }
    }

    /** The GCM tokens registered for an installation (empty if none). */
    public Set<String> tokens(String installationId) {
        synchronized (backend) {
            Installation in = backend.installs.get(installationId);
            return in == null ? Set.of() : Set.copyOf(in.tokens);
        }
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/images/") || path.startsWith("/official/")) {
                byte[] image;
                synchronized (backend) {
                    image = backend.images.get(path);
                }
                if (image == null) send(ex, 404, JSON, Json.write(Json.obj("error", "no such image")).getBytes(UTF_8));
                else send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image);
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), params);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] upload = null;
            if (type.toLowerCase().startsWith("multipart/")) upload = multipart(body, type, params);
            else form(new String(body, ISO_8859_1), params);
            String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.php$", "");
            String answer;
            synchronized (backend) {
                answer = Json.write(backend.call(name, params, upload));
            }
            if (log) System.err.println("standin: " + path + " " + params + " -> " + answer);
            send(ex, 200, JSON, answer.getBytes(UTF_8));
        } catch (Exception e) {
            try {
                send(ex, 200, JSON, Json.write(Json.obj("error", String.valueOf(e), "success", false)).getBytes(UTF_8));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Adds the pairs of a url-encoded text (query or form body) to params. */
    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) params.put(decode(pair), "");
            else params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    /** Percent-escapes to bytes, then UTF-8 if they are valid UTF-8, else ISO-8859-1. */
    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                bytes.write(' ');
            } else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return text(bytes.toByteArray());
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static String text(byte[] bytes) {
        try {
            return UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, ISO_8859_1);
        }
    }

    /**
     * Reads a multipart body leniently (the app writes `name="image";filename="image.jpg";`):
     * text parts go to params, the first file part is returned.
     */
    private static byte[] multipart(byte[] body, String contentType, Map<String, String> params) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            int end = next;
            if (end - 2 >= headersEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
            Map<String, String> disposition = new TreeMap<>();
            Matcher m = DISPOSITION.matcher(new String(body, start, headersEnd - start, ISO_8859_1));
            while (m.find()) disposition.put(m.group(1).toLowerCase(), m.group(2));
            if (disposition.containsKey("filename")) {
                if (file == null) file = data;
            } else if (disposition.containsKey("name")) {
                params.put(disposition.get("name"), text(data));
            }
            pos = next;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
