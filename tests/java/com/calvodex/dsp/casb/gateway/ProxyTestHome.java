/*
 * Builds a throwaway gateway home in a temporary directory for the proxy tests. It repoints the
 * static CasbPath fields into that directory and remembers each old value so restore can put it
 * back. The constructor generates a gateway CA and an origin CA, writes the gateway keystore and a
 * client keystore that trusts only the origin CA, seeds both app MapDB lists with BANNED, and
 * writes two policy files. Tests then call start, which writes agent-config.xml through conf and
 * boots ProxyServer, stand up origins with origin and originTls, and talk to the proxy through get
 * or getTls, which share exchange, exchangeHead and body. The running field lets repeated start
 * calls with the same settings reuse the live gateway, and restore must come last.
 */
package com.calvodex.dsp.casb.gateway;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.EncDecType;
import com.calvodex.dsp.casb.encdec.EncDecUtil;
import com.calvodex.dsp.casb.gateway.utils.ProxyServerStates;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * A server home for the proxy tests: the gateway CA keystore, a client keystore trusting the
 * origin CA, app lists, policies and agent-config.xml, with the CasbPath entries pointed into it;
 * loopback origins and a plain socket client that talks to the proxy like curl -x does.
 */
final class ProxyTestHome {

    /**
     * Address every origin server binds to; originTls also puts it in the leaf certificate's CN
     * and, because it is only digits and dots, as an IP-address SAN.
     */
    static final String ORIGIN = "127.0.0.2";
    /** Requests to this host switch event-loop groups (policy_2). */
    static final String SWITCHED = "127.0.0.4";
    /**
     * Domain the constructor adds to the domainsSet of both the banned and the authorized MapDB
     * lists.
     */
    static final String BANNED = "banned.example";

    /**
     * Fresh temporary directory per instance, under which every repointed CasbPath file or folder
     * lives.
     */
    final Path home;
    /**
     * Self-signed with the CA flag set; the key pair is kept so both can go into the ca_file
     * keystore under alias cacertss.
     */
    final KeyPair caKeys;
    final X509Certificate ca;
    /**
     * Self-signed origin CA; the client keystore at ck_file trusts it, and originTls(true) signs
     * origin leaves with its private key.
     */
    final KeyPair originCaKeys;
    final X509Certificate originCa;
    /**
     * Set by conf to a port that was free at that moment; get and getTls connect here, so they
     * only work after conf or start.
     */
    int proxyPort;
    /**
     * CasbPath field name mapped to its value before this instance changed it; insertion order is
     * kept, so restore resets fields in the order they were changed.
     */
    private final Map<String, String> saved = new LinkedHashMap<>();

    ProxyTestHome() throws Exception {
        // Sets server.home only when it is unset, leaving any value already given to the JVM in
        // place.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Files.createTempDirectory("C-home").toString());
        }
        home = Files.createTempDirectory("C-proxy");
        // Each point call saves the current CasbPath field and repoints it under home, creating
        // the needed directories; paths ending in / are folders and keep a trailing separator.
        point("conf_xml", "conf/agent-config.xml");
        point("ca_file", "conf/keystore/keystore.jks");
        point("ck_file", "conf/client_keystore/client_keystore.jks");
        point("mapdb_appbanned", "conf/mapdb/CASBAPPBANNEDSERVICES.mapdb");
        point("mapdb_appauthorized", "conf/mapdb/CASBAPPAUTHORIZEDSERVICES.mapdb");
        point("policy1Dir", "conf/policy_1/");
        point("policy1File", "conf/policy_1/policy-customer.xml");
        point("policy2Dir", "conf/policy_2/");
        point("policyDevDir", "conf/policy_dev/");
        point("threadDumpDir", "logs/threadDump/");
        // assetsDir and binDir do not move under home: they resolve against the working
        // directory's 001_casb folder, but are still saved for restore.
        saved.put("assetsDir", CasbPath.assetsDir);
        saved.put("binDir", CasbPath.binDir);
        CasbPath.assetsDir = new File("001_casb/assets").getAbsolutePath() + File.separator;
        CasbPath.binDir = new File("001_casb/bin").getAbsolutePath() + File.separator;

        // The CA keystore is written only after point has set CasbPath.ca_file, so this step must
        // follow the point calls.
        caKeys = keys();
        ca = cert("CN=Test Gateway CA", caKeys, null, null, true, null);
        caKeystore(caKeys, ca);
        originCaKeys = keys();
        originCa = cert("CN=Test Origin CA", originCaKeys, null, null, true, null);
        // The client keystore holds only the origin CA as a trusted entry, stored with password
        // ck-pass, which conf later writes encrypted as ckKey.
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        trusted.setCertificateEntry("origin", originCa);
        store(trusted, CasbPath.ck_file, "ck-pass");
        // Both app lists get the same set holding BANNED; createOrOpen reuses the set if the file
        // already has one, and closing releases the file for the gateway to open.
        for (String list : new String[]{CasbPath.mapdb_appbanned, CasbPath.mapdb_appauthorized}) {
            DB db = DBMaker.fileDB(list).make();
            db.hashSet("domainsSet").serializer(Serializer.STRING).createOrOpen().add(BANNED);
            db.close();
        }
        // policy_1 blocks hosts containing blocked.example, and policy_2 maps SWITCHED to
        // switch_thread_group; both use contains, so any host holding that text matches.
        write("conf/policy_1/policy-customer.xml", "<policies>" + policy("block_test", "blocked.example", "block") + "</policies>");
        write("conf/policy_2/policy-test.xml", "<policies>" + policy("switch_test", SWITCHED, "switch_thread_group") + "</policies>");
    }

    /** The policy element the agent's parser reads: one ws_host filter and one action. */
    static String policy(String name, String host, String action) {
        // Values are concatenated without XML escaping, so name and host must not hold quotes or
        // angle brackets. For example, policy("a", "h", "block") yields one policy named a that
        // matches when ws_host contains h and has the block action enabled.
        return "<policy name=\"" + name + "\" customer_policy_name=\"" + name + ",\"><request_filter>"
                + "<direct operation_type=\"string\" fieldname=\"ws_host\" operation=\"contains\" fieldvalue=\"" + host + "\"/>"
                + "</request_filter><actions_list><action name=\"" + action + "\" is_enabled=\"true\"/></actions_list></policy>";
    }

    /**
     * Reads the public static CasbPath field by reflection and records its old value in saved. It
     * then makes the directory (the path itself when rel ends in /, else its parent) and sets the
     * field to the new path. For example, conf/policy_1/ becomes home/conf/policy_1 plus
     * File.separator.
     */
    private void point(String field, String rel) throws Exception {
        Field f = CasbPath.class.getField(field);
        saved.put(field, (String) f.get(null));
        File file = home.resolve(rel).toFile();
        (rel.endsWith("/") ? file : file.getParentFile()).mkdirs();
        f.set(null, file.getPath() + (rel.endsWith("/") ? File.separator : ""));
    }

    /**
     * Writes content as UTF-8 under home, creating parent directories and replacing any existing
     * file.
     */
    void write(String rel, String content) throws Exception {
        Files.createDirectories(home.resolve(rel).getParent());
        Files.writeString(home.resolve(rel), content);
    }

    /** Writes agent-config.xml with the proxy settings and the given extra elements. */
    void conf(int mitm, String extra) throws Exception {
        // EncDecUtil is initialised with the same string that is written as agentkey below, before
        // it encrypts the two keystore passwords for caKey and ckKey.
        EncDecUtil.init(EncDecType.STATIC_ENC, "test-key");
        // Picks a new proxy port on each call, so every restart with changed settings listens on a
        // different port.
        proxyPort = freePort();
        // All three trust flags are 1. proxy_Type defaults to no_proxy unless extra supplies its
        // own, so the file never holds two of them; server_port is just another free port.
        write("conf/agent-config.xml", "<agent-config><agentkey>test-key</agentkey><enable_status>true</enable_status>"
                + "<agent_proxy_port>" + proxyPort + "</agent_proxy_port><agent_alias>testproxy</agent_alias><mitm>" + mitm + "</mitm>"
                + "<caKey>" + EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, "ca-pass", true) + "</caKey>"
                + "<ckKey>" + EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, "ck-pass", true) + "</ckKey>"
                + "<caCertName>TestCA</caCertName><certKeySize>2048</certKeySize><certSignatureAlgo>SHA256withRSA</certSignatureAlgo>"
                + "<trustCA>1</trustCA><trustCertExpiry>1</trustCertExpiry><trustHostname>1</trustHostname>"
                + "<server_protocol>http</server_protocol><server_name>127.0.0.1</server_name><server_port>" + freePort() + "</server_port>"
                + (extra.contains("proxy_Type") ? "" : "<proxy_Type>no_proxy</proxy_Type>") + extra + "</agent-config>");
        // Rereads the file just written, so it must follow the write.
        AgentProperty.initialize();
    }

    /**
     * Settings key of the live gateway, mitm followed by extra; null after stop.
     */
    private String running;

    /** Starts the gateway as validateGatewayState does, unless it already runs with this conf. */
    void start(int mitm, String extra) throws Exception {
        // Same settings as the running gateway: it is reused, because conf would otherwise pick a
        // new port and restart it.
        if ((mitm + extra).equals(running)) {
            return;
        }
        // The old gateway is stopped before the config is rewritten and AgentProperty is reloaded.
        stop();
        conf(mitm, extra);
        running = mitm + extra;
        ProxyServer.startGateway();
        // Requires the server of bootstrap 1 to reach STARTED; otherwise start throws rather than
        // letting later requests hit a closed port.
        if (ProxyServer.bootstrap(1).server().state() != ProxyServerStates.STARTED) {
            throw new IllegalStateException("gateway not started");
        }
    }

    void stop() {
        running = null;
        // Called even when nothing runs, including from start and restore.
        ProxyServer.silentStopGateway();
    }

    /**
     * Stops the gateway, then writes every saved value back into its CasbPath field; files under
     * home stay on disk.
     */
    void restore() throws Exception {
        stop();
        for (Map.Entry<String, String> e : saved.entrySet()) {
            CasbPath.class.getField(e.getKey()).set(null, e.getValue());
        }
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system assign a free port, which is read and released at once;
        // it is only known to be free at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA, the same size conf writes as certKeySize.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /**
     * A null issuer makes the certificate self-signed: the issuer name is dn and it signs with its
     * own private key, so issuer and issuerKey go together. The serial is the current millis, and
     * validity runs from one day back to 30 days ahead of now.
     */
    static X509Certificate cert(String dn, KeyPair keys, X509Certificate issuer, PrivateKey issuerKey, boolean isCa, String san) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer == null ? dn : issuer.getSubjectX500Principal().getName()),
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 30), new X500Name(dn), keys.getPublic());
        // A critical basicConstraints extension with CA true lets this certificate sign others.
        if (isCa) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (san != null) {
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(
                    san.matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName, san)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey == null ? keys.getPrivate() : issuerKey)));
    }

    /** Writes the CA the gateway signs with into its keystore (alias cacertss). */
    static void caKeystore(KeyPair keys, X509Certificate ca) throws Exception {
        // JKS with key and store password both ca-pass, the value conf writes encrypted as caKey;
        // the chain is the single CA certificate.
        KeyStore caStore = KeyStore.getInstance("JKS");
        caStore.load(null, null);
        caStore.setKeyEntry("cacertss", keys.getPrivate(), "ca-pass".toCharArray(), new X509Certificate[]{ca});
        store(caStore, CasbPath.ca_file, "ca-pass");
    }

    private static void store(KeyStore ks, String file, String pass) throws Exception {
        // Overwrites whatever file is at that path.
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, pass.toCharArray());
        }
    }

    /** Server-side TLS for an origin whose certificate for ORIGIN is signed by the origin CA, or self-signed. */
    SSLContext originTls(boolean trusted) throws Exception {
        // Each call makes a fresh leaf key pair. With trusted, the origin CA signs the leaf;
        // otherwise the leaf signs itself and chains to no CA made here.
        KeyPair leafKeys = keys();
        X509Certificate leaf = trusted ? cert("CN=" + ORIGIN, leafKeys, originCa, originCaKeys.getPrivate(), false, ORIGIN)
                : cert("CN=" + ORIGIN, leafKeys, null, null, false, ORIGIN);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The entry password x must match the one given to kmf.init.
        ks.setKeyEntry("leaf", leafKeys.getPrivate(), "x".toCharArray(), new X509Certificate[]{leaf});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "x".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are supplied; null trust managers and randomness leave the platform
        // defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Client-side TLS trusting the given CAs. */
    static SSLContext trusting(X509Certificate... cas) throws Exception {
        // Each CA becomes a trusted entry named ca0, ca1 and so on, in argument order.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        for (int i = 0; i < cas.length; i++) {
            ks.setCertificateEntry("ca" + i, cas[i]);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** An HTTP (tls == null) or HTTPS origin on ORIGIN answering every path with the handler. */
    static HttpServer origin(SSLContext tls, HttpHandler handler) throws Exception {
        HttpServer server;
        if (tls == null) {
            server = HttpServer.create(new InetSocketAddress(ORIGIN, 0), 0);
        } else {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ORIGIN, 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Answers "<text> <path>", with the request headers when the path asks for them. */
    static HttpHandler answer(String text) {
        // For example, answer("hi") on /headers/x replies "hi /headers/x" followed by one
        // lowercased "name: values" line per header, with multiple values joined by commas.
        // Content-Length is the UTF-8 byte count, not the char count.
        return ex -> {
            StringBuilder body = new StringBuilder(text + " " + ex.getRequestURI());
            if (ex.getRequestURI().getPath().startsWith("/headers")) {
                ex.getRequestHeaders().forEach((k, v) -> body.append("\n").append(k.toLowerCase()).append(": ").append(String.join(",", v)));
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        };
    }

    /** A plain request through the proxy, as curl -x sends it; the whole answer, head and body. */
    String get(String url, String... headers) throws Exception {
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            s.setSoTimeout(20000);
            return exchange(s, "GET " + url, url.replaceFirst("^http://([^/]*).*", "$1"), headers);
        }
    }

    /** GET path over TLS to host:port through a CONNECT tunnel of the proxy; result[0] the answer, result[1] the served certificate. */
    Object[] getTls(SSLContext trust, String host, int port, String path) throws Exception {
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            s.setSoTimeout(20000);
            // Opens the tunnel with a bare CONNECT head and reads only the reply head, leaving the
            // socket ready for the handshake.
            String reply = exchangeHead(s, "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n");
            // Any reply other than an HTTP/1.1 200 ends here with the reply head and a null
            // certificate, so tests can assert on refused tunnels.
            if (!reply.startsWith("HTTP/1.1 200")) {
                return new Object[]{reply, null};
            }
            // Layers TLS over the tunnel socket, naming host and port as the peer; autoClose true
            // means closing tls also closes s.
            SSLSocket tls = (SSLSocket) trust.getSocketFactory().createSocket(s, host, port, true);
            tls.startHandshake();
            // The first peer certificate is the leaf the far end of the tunnel presented.
            return new Object[]{exchange(tls, "GET " + path, host + ":" + port), tls.getSession().getPeerCertificates()[0]};
        }
    }

    private static String exchange(Socket s, String requestLine, String host, String... headers) throws Exception {
        // Connection: close lets body read to the end of the stream when there is no
        // Content-Length. Extra headers are sent verbatim, each already formatted as "name:
        // value".
        StringBuilder req = new StringBuilder(requestLine + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n");
        for (String h : headers) {
            req.append(h).append("\r\n");
        }
        String head = exchangeHead(s, req.append("\r\n").toString());
        return head + body(s, head);
    }

    /** The body of an answer whose head was read: its Content-Length bytes, else all up to the close. */
    static String body(Socket s, String head) throws Exception {
        // Matches the first Content-Length case-insensitively. With "Content-Length: 12" it reads
        // 12 bytes, or fewer if the stream ends first. A chunked body has no length and is
        // returned raw, chunk sizes included.
        java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
        byte[] body = length.find() ? s.getInputStream().readNBytes(Integer.parseInt(length.group(1))) : s.getInputStream().readAllBytes();
        return new String(body, StandardCharsets.UTF_8);
    }

    /** Sends raw bytes and reads the answer's head only. */
    static String exchangeHead(Socket s, String raw) throws Exception {
        // Reads one byte at a time until the bytes so far end in a blank line, so no body byte is
        // consumed; at end of stream it returns what it has, possibly nothing.
        s.getOutputStream().write(raw.getBytes(StandardCharsets.UTF_8));
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.UTF_8);
    }
}
