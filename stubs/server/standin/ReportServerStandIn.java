/*
 * Stand-in for the maker's report server. The real server relays each request to the accounting
 * program on the customer's computer; this one answers from a data folder instead:
 *
 *   <data>/<company>/{balanceSheet,profitAndLoss,vertGLProfitLoss,trialBalance,ledgers,stockItems}.xml
 *
 * Start (from the project root; ports 80 for http and 443 for https, on 127.0.0.1):
 *
 *   java stubs/server/standin/ReportServerStandIn.java stubs/reportdata [httpPort httpsPort keystore password]
 *
 * Defaults: 80, 443, stubs/standin.jks (relative to the working dir), password "standin".
 * Clients resolve the app's host names with -Djdk.net.hosts.file=stubs/hosts and trust the
 * certificate with -Djavax.net.ssl.trustStore=stubs/standin.jks -Djavax.net.ssl.trustStorePassword=standin.
 *
 * Routing is by path only (any Host, GET or POST):
 *   /tally/getcompanylist.php  one COMPANY entry per sub-folder of the data folder, read per request
 *   /tally/getCompanyName.php  SERVERCOMPANYNAME = company, if that company folder exists
 *   /tally/closeConnection.php STATUS 1 if a non-empty session parameter was sent, else 0
 *   /tally/<report>.php        <data>/<company>/<report>.xml as is; 404 (empty body) if missing or unknown
 * For tests: ReportServerStandIn.start(dataDir, httpPort, httpsPort, keystore, password) and stop();
 * port 0 picks a free port (see httpPort()/httpsPort()); keystore null or httpsPort < 0 skips https.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReportServerStandIn {

    private static final Set<String> REPORTS = Set.of(
            "balanceSheet", "profitAndLoss", "vertGLProfitLoss", "trialBalance", "ledgers", "stockItems");

    private final Path dataDir;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private HttpServer http;
    private HttpsServer https;

    private ReportServerStandIn(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
    }

    public static ReportServerStandIn start(Path dataDir, int httpPort, int httpsPort, Path keystore,
                                            char[] password) throws Exception {
        ReportServerStandIn s = new ReportServerStandIn(dataDir);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            s.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(s.executor);
            if (keystore != null && httpsPort >= 0) {
                s.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
                s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password)));
                s.https.createContext("/", s::handle);
                s.https.setExecutor(s.executor);
                s.https.start();
            }
            s.http.start();
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        executor.shutdownNow();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/standin/ReportServerStandIn.java <dataDir>"
                    + " [httpPort httpsPort keystore password]");
            System.exit(2);
        }
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        Path keystore = Path.of(args.length > 3 ? args[3] : "stubs/standin.jks");
        char[] password = (args.length > 4 ? args[4] : "standin").toCharArray();
        ReportServerStandIn s = start(Path.of(args[0]), httpPort, httpsPort, keystore, password);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Report server stand-in serving " + s.dataDir);
        System.out.println("  http://127.0.0.1:" + s.httpPort() + "/tally/...");
        System.out.println("  https://127.0.0.1:" + s.httpsPort() + "/tally/... (keystore " + keystore + ")");
    }

    private static SSLContext sslContext(Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(keystore.toFile(), password); // JKS or PKCS12
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex; InputStream body = ex.getRequestBody()) {
            body.readAllBytes();
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("POST")) {
                send(ex, 405, null);
                return;
            }
            Map<String, String> q;
            try {
                q = query(ex.getRequestURI().getRawQuery());
            } catch (IllegalArgumentException badEscape) {
                send(ex, 400, null);
                return;
            }
            String path = ex.getRequestURI().getPath();
            String company = q.getOrDefault("company", "");
            switch (path) {
                case "/tally/getcompanylist.php" -> send(ex, 200, companyList());
                case "/tally/getCompanyName.php" -> send(ex, 200, envelope(companyDir(company) == null
                        ? "" : "<SERVERCOMPANYNAME>" + esc(company) + "</SERVERCOMPANYNAME>"));
                case "/tally/closeConnection.php" -> send(ex, 200, envelope(
                        "<STATUS>" + (q.getOrDefault("session", "").isEmpty() ? 0 : 1) + "</STATUS>"));
                default -> {
                    String name = path.startsWith("/tally/") && path.endsWith(".php")
                            ? path.substring(7, path.length() - 4) : "";
                    Path dir = REPORTS.contains(name) ? companyDir(company) : null;
                    Path file = dir == null ? null : dir.resolve(name + ".xml");
                    if (file != null && Files.isRegularFile(file)) {
                        send(ex, 200, Files.readAllBytes(file));
                    } else {
                        send(ex, 404, null);
                    }
                }
            }
        }
    }

    /** The company's folder if it is an existing direct sub-folder of the data folder, else null. */
    private Path companyDir(String company) {
        if (company.isEmpty() || company.contains("/") || company.contains("\\") || company.contains("..")
                || company.equals(".") || company.indexOf('\0') >= 0) {
            return null;
        }
        Path dir = dataDir.resolve(company).normalize();
        return dataDir.equals(dir.getParent()) && Files.isDirectory(dir) ? dir : null;
    }

    private byte[] companyList() throws IOException {
        StringBuilder sb = new StringBuilder();
        try (Stream<Path> dirs = Files.list(dataDir)) {
            List<Path> sorted = dirs.filter(Files::isDirectory).sorted().toList();
            for (Path dir : sorted) {
                String name = dir.getFileName().toString();
                String id = internalId(name);
                sb.append("\n <COMPANY>\n  <COMPANYCONNECTNAME>").append(esc(name)).append("</COMPANYCONNECTNAME>")
                  .append("\n  <ACCOUNTINTERNALID>").append(id).append("</ACCOUNTINTERNALID>")
                  .append("\n  <TRBURL>https://tally-server.example/relay/").append(id).append("</TRBURL>")
                  .append("\n </COMPANY>");
            }
        }
        return envelope(sb.append(sb.length() > 0 ? "\n" : "").toString());
    }

    /** Derived from the folder name: first 6 bytes of SHA-256(UTF-8 name), upper-case hex. */
    static String internalId(String folderName) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(folderName.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(d, 0, 6);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static byte[] envelope(String inner) {
        return ("<ENVELOPE>" + inner + "</ENVELOPE>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** A null body (errors) is sent as an empty one. */
    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }
}
