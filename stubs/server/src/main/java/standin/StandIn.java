/*
 * Stand-in for the app's own HTTP API server: the main class. It reads the app's settings (API
 * paths from res/values), the guide schema (src/main/sql/guides.sql) and the sample data in
 * stubs/server/data, then answers the app's requests on http://<network_garsavex_host>:80.
 *
 * Start: java -jar stubs/server/target/guide-server-stand-in.jar [options]
 *   --values <dir|file>  the app's res/values folder or its network.xml (default ../../src/main/res/values)
 *   --schema <file>      the guide schema (default ../../src/main/sql/guides.sql)
 *   --data <dir>         the sample data (default data)
 *   --state <file>       the state database (default <tmp>/guide-server-stand-in/state.sqlite, new at each start)
 *   --keep-state         keep the state database of an earlier run
 *   --port <n>           default 80
 * Relative defaults are taken from stubs/server (the folder above the jar's target folder).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandIn {

    static final Pattern LANG_PREFIX = Pattern.compile("^/(en|de|fr|it|es)(/.*)$");

    public static void main(String[] args) throws Exception {
        File home = homeDir();
        Map<String, String> opt = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--keep-state")) opt.put("keep-state", "1");
            else if (args[i].startsWith("--") && i + 1 < args.length) opt.put(args[i].substring(2), args[++i]);
            else throw new IllegalArgumentException("unknown argument " + args[i]);
        }
        File values = resolve(home, opt.getOrDefault("values", "../../src/main/res/values"));
        File schema = resolve(home, opt.getOrDefault("schema", "../../src/main/sql/guides.sql"));
        File data = resolve(home, opt.getOrDefault("data", "data"));
        File state = new File(opt.getOrDefault("state",
                new File(System.getProperty("java.io.tmpdir"), "guide-server-stand-in/state.sqlite").getPath()));
        int port = Integer.parseInt(opt.getOrDefault("port", "80"));

        Settings settings = new Settings(values);
        String host = settings.host();
        // bind first, so that a second instance fails before it touches the state file
        List<HttpServer> servers = new ArrayList<>();
        for (InetAddress address : InetAddress.getAllByName(host)) {
            servers.add(HttpServer.create(new InetSocketAddress(address, port), 64));
        }
        GuideData guideData = new GuideData(data, settings);
        State st = new State(state, !opt.containsKey("keep-state"), guideData);
        GuideDb guideDb = new GuideDb(schema, settings, guideData, st);
        guideDb.selfCheck();
        Api api = new Api(settings, guideData, st, guideDb);
        for (HttpServer server : servers) {
            server.createContext("/", exchange -> handle(api, exchange));
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
            log("listening on http://" + server.getAddress().getAddress().getHostAddress() + ":" + port + "/ (" + host + ")");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> servers.forEach(s -> s.stop(0))));
    }

    /** stubs/server: the folder holding target/ with this jar (or the classes folder). */
    static File homeDir() {
        try {
            File code = new File(StandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File target = code.getParentFile();
            return target.getParentFile() != null ? target.getParentFile() : new File(".");
        } catch (Exception e) {
            return new File(".");
        }
    }

    static File resolve(File home, String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(home, path).toPath().normalize().toFile();
    }

    static synchronized void log(String message) {
        System.out.println("[stand-in] " + message);
        System.out.flush();
    }

    private static void handle(Api api, HttpExchange exchange) {
        Call call = null;
        try {
            call = new Call(exchange);
            api.dispatch(call);
        } catch (Throwable t) {
            log("failed: " + exchange.getRequestURI() + ": " + t);
            t.printStackTrace(System.out);
            try {
                Call.send(exchange, 500, "text/plain", ("server error: " + t).getBytes(StandardCharsets.UTF_8), null);
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** One request: path split into language, method and object id, its parameters and body. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        String lang;          // null when the path carries no language
        String apiMethod;     // the network_api_* key without its prefix, e.g. "login"
        String objectId;      // the rest after "/<method>/", or null
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final byte[] body;
        final Map<String, String> headersOut = new LinkedHashMap<>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        /** Matches the path against the API paths ("/<lang>{path}/<objectId>" or "{path}/<objectId>"). */
        boolean route(Map<String, String> apiPaths) {
            Matcher m = LANG_PREFIX.matcher(path);
            if (m.matches() && match(apiPaths, m.group(2))) {
                lang = m.group(1);
                return true;
            }
            return match(apiPaths, path);
        }

        private boolean match(Map<String, String> apiPaths, String rest) {
            String best = null;
            for (Map.Entry<String, String> e : apiPaths.entrySet()) {
                String p = e.getValue();
                if ((rest.equals(p) || rest.startsWith(p + "/")) && (best == null || p.length() > apiPaths.get(best).length())) {
                    best = e.getKey();
                }
            }
            if (best == null) return false;
            apiMethod = best;
            String p = apiPaths.get(best);
            objectId = rest.length() > p.length() ? decode(rest.substring(p.length() + 1)) : null;
            return true;
        }

        String param(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String param(String name, String def) {
            String v = param(name);
            return v == null || v.isEmpty() ? def : v;
        }

        int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String cookie(String name) {
            List<String> all = exchange.getRequestHeaders().get("Cookie");
            if (all == null) return null;
            for (String line : all) {
                for (String part : line.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
                }
            }
            return null;
        }

        Map<String, List<String>> form() {
            Map<String, List<String>> form = new LinkedHashMap<>();
            parseForm(new String(body, StandardCharsets.UTF_8), form);
            return form;
        }

        String language() {
            return lang != null ? lang : "en";
        }

        void reply(int status, String contentType, byte[] bytes) throws IOException {
            send(exchange, status, contentType, bytes, headersOut);
        }

        void xml(String xml) throws IOException {
            reply(200, "text/xml; charset=utf-8",
                    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
        }

        void json(String json) throws IOException {
            reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static void send(HttpExchange ex, int status, String type, byte[] bytes, Map<String, String> headers) throws IOException {
            if (headers != null) headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            boolean noBody = status == 304 || bytes == null || bytes.length == 0;
            ex.sendResponseHeaders(status, noBody ? -1 : bytes.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + (noBody ? "" : " (" + bytes.length + " bytes)"));
        }

        static void parseForm(String raw, Map<String, List<String>> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }
    }
}
