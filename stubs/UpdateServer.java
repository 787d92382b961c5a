/*
 * Stand-in for the app's remote update server (RemoteUpdateChecker's version.json + APK), for local runs and
 * tests. HTTPS on localhost with a self-signed certificate that keytool makes in workDir (PEM exported there).
 * GET /version.json and /fallback/version.json are built at each request from the APK file as it is then
 * (versionCode/versionName from `aapt dump badging`, real SHA-256); GET /app.apk serves its bytes.
 * Hotfix values: system properties stub.hotfix.<key>, else the defaults in versionJson().
 * Run: java stubs/UpdateServer.java <port> <apk-file> [workDir]   (port 0 = any free port; workDir defaults to
 * $TMPDIR/qrwidget-update-stub). In-process: start(port, apk, workDir), baseUrl(), certificate(), stop().
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Binds only to the loopback address and sends every path through one handler, which answers 200,
 * 404 or, on any exception, 500 with the exception text. The keystore in workDir is created only
 * when it is missing, so later runs reuse the same key and certificate until that file is deleted.
 * Each version.json request runs aapt and rereads the whole APK, so a new APK is picked up without
 * a restart, and fallbackApkUrl is always sent empty.
 */
public final class UpdateServer {

    private static final String PASSWORD = "changeit";
    private static final String SITE = "https://phoenixhnr.co.kr/m/page";
    private static final Pattern BADGING =
            Pattern.compile("^package: name='[^']*' versionCode='(\\d+)' versionName='([^']*)'", Pattern.MULTILINE);

    private final HttpsServer server;
    private final Path apk;
    private final Path certificate;

    private UpdateServer(HttpsServer server, Path apk, Path certificate) {
        this.server = server;
        this.apk = apk;
        this.certificate = certificate;
    }

    public static UpdateServer start(int port, Path apk, Path workDir) throws Exception {
        Files.createDirectories(workDir);
        Path keyStore = workDir.resolve("update-stub.p12");
        Path certificate = workDir.resolve("update-stub-cert.pem");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        if (!Files.exists(keyStore)) {
            run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            run(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.toString(),
                    "-storepass", PASSWORD, "-file", certificate.toString());
        }
        KeyStore store = KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        UpdateServer server = new UpdateServer(https, apk, certificate);
        https.createContext("/", server::handle);
        https.start();
        return server;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port();
    }

    public Path certificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/version.json") || path.equals("/fallback/version.json")) {
                    send(exchange, 200, "application/json", versionJson().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/app.apk")) {
                    send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                System.err.println("UpdateServer: " + path + ": " + e);
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private String versionJson() throws Exception {
        Matcher badging = BADGING.matcher(run("aapt", "dump", "badging", apk.toString()));
        if (!badging.find()) {
            throw new IOException("no package line in aapt badging of " + apk);
        }
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
        return "{\"android\":{\"versionCode\":" + badging.group(1)
                + ",\"versionName\":" + quote(badging.group(2))
                + ",\"apkUrl\":" + quote(baseUrl() + "/app.apk")
                + ",\"fallbackApkUrl\":\"\""
                + ",\"sha256\":" + quote(sha256)
                + ",\"releaseNotes\":" + quote("Version " + badging.group(2) + " from the local update stub.")
                + "},\"hotfix\":{\"configRevision\":" + Integer.parseInt(hotfix("configRevision", "1"))
                + ",\"snowparkPassUrl\":" + quote(hotfix("snowparkPassUrl", SITE + "/mypage/history/snowpark"))
                + ",\"familyPassUrl\":" + quote(hotfix("familyPassUrl", SITE + "/mypage/history/family"))
                + ",\"loginUrl\":" + quote(hotfix("loginUrl", SITE + "/login"))
                + ",\"loginApiPath\":" + quote(hotfix("loginApiPath", "/api/member/login"))
                + ",\"customQrSelector\":" + quote(hotfix("customQrSelector", ""))
                + "}}";
    }

    private static String hotfix(String key, String fallback) {
        return System.getProperty("stub.hotfix." + key, fallback);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
        return output;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/UpdateServer.java <port> <apk-file> [workDir]");
            System.exit(2);
        }
        Path workDir = args.length > 2
                ? Path.of(args[2]) : Path.of(System.getProperty("java.io.tmpdir"), "qrwidget-update-stub");
        UpdateServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), workDir);
        System.out.println("base URL:    " + server.baseUrl());
        System.out.println("certificate: " + server.certificate());
    }
}
