/*
 * Stand-in for two services a ZCP agent calls: the threat feed service (base URL
 * https://localhost:<port>/threat, given to the agent as THREAT_FEED_URL) and the UDS upload
 * endpoint for audit files (https://localhost:<port>/uds, given as UDS_URL). Both answer from
 * <dataDir>, over https with a self-signed certificate for localhost made at start:
 *
 *   threat/refresh_token            the refresh token the agent holds (its THREAT_OAUTH_TOKEN);
 *                                   getAccessToken trades it for an access token valid one hour
 *   threat/<FeedType>/<version>_<FULL|UPDATE>.<ext>
 *                                   the feed files; getThreatAnalyticsFeedUpdates offers the next
 *                                   version after the one the agent has (TA103 when none is
 *                                   newer) and serves it in parts of partBytes bytes
 *   uds/received/                   each uploaded file, with its parameters and headers beside it
 *
 *   java -cp casb.jar stub.threatfeeduds.ThreatFeedUdsServer <dataDir> <port> [partBytes]
 */
package stub.threatfeeduds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ThreatFeedUdsServer {

    private static final long TOKEN_TTL = 60 * 60 * 1000L;
    private static final Pattern FEED_FILE = Pattern.compile("(\\d+)_(FULL|UPDATE)(\\..*)?");

    private final File dataDir;
    private final int partBytes;
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();

    public ThreatFeedUdsServer(File dataDir, int partBytes) {
        this.dataDir = dataDir;
        this.partBytes = partBytes;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ThreatFeedUdsServer <dataDir> <port> [partBytes]");
            System.exit(2);
        }
        ThreatFeedUdsServer server = new ThreatFeedUdsServer(new File(args[0]), args.length > 2 ? Integer.parseInt(args[2]) : 1024 * 1024);
        server.start(Integer.parseInt(args[1]));
        System.out.println("Threat feed stand-in on https://localhost:" + args[1] + "/threat, UDS stand-in on https://localhost:" + args[1]
                + "/uds, data folder " + server.dataDir.getAbsolutePath());
    }

    public HttpsServer start(int port) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/threat/getAccessToken", this::accessToken);
        server.createContext("/threat/getThreatAnalyticsFeedUpdates", this::feedUpdates);
        server.createContext("/uds", this::upload);
        server.start();
        return server;
    }

    /** A server TLS context with a self-signed certificate for localhost, made on each call. */
    public static SSLContext selfSignedContext() throws GeneralSecurityException, IOException {
        SelfSignedCertificate cert = new SelfSignedCertificate("localhost");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", cert.key(), password, new Certificate[]{cert.cert()});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext;
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        String refreshToken = read(new File(dataDir, "threat/refresh_token"));
        String given = query(exchange.getRequestURI().getRawQuery()).get("refToken");
        if (refreshToken == null || !refreshToken.trim().equals(given)) {
            System.out.println("threat: refused refresh token " + given);
            answer(exchange, 401, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + TOKEN_TTL);
        answer(exchange, 200, new JSONObject().put("oAuthAccessToken", accessToken).put("ttl", TOKEN_TTL).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void feedUpdates(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long validUpto = authorization == null ? null : accessTokens.get(authorization.substring(authorization.lastIndexOf(' ') + 1));
        if (validUpto == null || validUpto < System.currentTimeMillis()) {
            answer(exchange, 401, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject parameters = new JSONObject(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("PARAMETERS"));
        long version = parameters.getLong("Version");
        String feedType = parameters.getString("FeedType");
        File[] files = new File(dataDir, "threat/" + feedType).listFiles((dir, name) -> FEED_FILE.matcher(name).matches());
        File offered = null;
        Matcher offeredName = null;
        for (File file : files == null ? new File[0] : files) {
            Matcher name = FEED_FILE.matcher(file.getName());
            name.matches();
            long fileVersion = Long.parseLong(name.group(1));
            boolean part = parameters.has("PartNumber");
            if ((part && fileVersion == version) || (!part && fileVersion > version
                    && (offeredName == null || fileVersion < Long.parseLong(offeredName.group(1))))) {
                offered = file;
                offeredName = name;
            }
        }
        if (parameters.has("PartNumber")) {
            if (offered == null) {
                answer(exchange, 404, new byte[0]);
                return;
            }
            byte[] content = Files.readAllBytes(offered.toPath());
            int from = Math.min(content.length, parameters.getInt("PartNumber") * partBytes);
            System.out.println("threat: part " + parameters.getInt("PartNumber") + " of " + offered.getName());
            answer(exchange, 200, Arrays.copyOfRange(content, from, Math.min(content.length, from + partBytes)));
            return;
        }
        JSONObject meta = new JSONObject();
        if (offered == null) {
            meta.put("STATUS_CODE", "TA103");
        } else {
            long length = offered.length();
            meta.put("STATUS_CODE", "0").put("Version", Long.parseLong(offeredName.group(1))).put("FileType", offeredName.group(2))
                    .put("FileName", feedType + "_" + offeredName.group(1) + "_" + offeredName.group(2))
                    .put("PartsCount", Math.max(1, (length + partBytes - 1) / partBytes));
        }
        System.out.println("threat: agent has " + feedType + " version " + version + ", answer " + meta);
        answer(exchange, 200, meta.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String fileName = new File(String.valueOf(params.get("file-name"))).getName();
        File received = new File(dataDir, "uds/received");
        received.mkdirs();
        File saved = new File(received, System.currentTimeMillis() + "_" + fileName);
        Files.write(saved.toPath(), exchange.getRequestBody().readAllBytes());
        JSONObject details = new JSONObject();
        params.forEach((name, value) -> details.put(name, name.equals("encapiKey") ? "(" + value.length() + " characters)" : value));
        for (String header : new String[]{"x-service", "x-streammode", "upload-id", "alias", "raw-file-size", "no-of-logs", "time-of-logs", "module"}) {
            details.put(header, String.valueOf(exchange.getRequestHeaders().getFirst(header)));
        }
        Files.writeString(new File(received, saved.getName() + ".json").toPath(), details.toString(2));
        System.out.println("uds: saved " + saved + " (" + saved.length() + " bytes) " + details);
        answer(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? Files.readString(file.toPath()) : null;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
