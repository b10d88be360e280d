/*
 * Runs the gateway end to end and checks what a client sees on the wire. Every test restarts the
 * shared ProxyTestHome with a mitm mode number and an XML config fragment, opens loopback origins
 * (JDK HttpServer, raw ServerSocket or a Netty WebSocket server), sends traffic to home.proxyPort
 * and asserts on the raw response head, body or the certificate the client was shown. Because the
 * home is shared, a test may not rely on a gateway state left by another: each test calls
 * home.start itself, and origins are stopped in finally blocks. caKeystore stops the gateway so
 * that the following start signs leaves with the newly stored CA.
 */
package com.calvodex.dsp.casb.gateway;

import static com.calvodex.dsp.casb.gateway.ProxyTestHome.ORIGIN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.debugengine.channelcounter.ChannelCounterEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.gateway.portal.CpPortal;

import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketServerExtensionHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.PerMessageDeflateServerExtensionHandshaker;
import io.netty.handler.ssl.SslHandler;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The proxy's jobs through the pipeline the agent starts (ProxyServer.startGateway), with loopback
 * origins: forwarding, tunnels, TLS interception, trust warnings, chaining, PROXY protocol and
 * X-Forwarded-For, WebSockets, the portal pages, group switching and idle connections.
 */
class ProxyJobsTest {

    /**
     * Shared by all tests; created once before them and restored once after them.
     */
    private static ProxyTestHome home;

    @BeforeAll
    static void setUp() throws Exception {
        // the bandwidth of the monitor: a sample every 10 s instead of 60 s
        System.setProperty("cp.gateway.netty.channel.monitor", "2");
        home = new ProxyTestHome();
    }

    @AfterAll
    static void tearDown() throws Exception {
        home.restore();
    }

    /**
     * Element 0 of the getTls result is the response text; element 1, used by other tests, is the
     * certificate the server presented.
     */
    private static String portal(SSLContext trust, String path) throws Exception {
        return (String) home.getTls(trust, CpPortal.DOMAIN, 443, path)[0];
    }

    @Test
    void plainHttpIsForwardedAndBlockedRequestsGetTheirPages() throws Exception {
        // Mode 1 is the mode that intercepts ordinary hosts, as ProxyRulesTest checks.
        home.start(1, "");
        HttpServer origin = ProxyTestHome.origin(null, ProxyTestHome.answer("plain"));
        try {
            // The origin listens on an ephemeral port, so the URL has to carry that port.
            String url = "http://" + ORIGIN + ":" + origin.getAddress().getPort();
            String ok = home.get(url + "/headers?a=1");
            assertTrue(ok.startsWith("HTTP/1.1 200"), ok);
            // answer("plain") is expected to echo its prefix and the request URI, so this also
            // shows the query string reached the origin unchanged and the proxy added its Via
            // header.
            assertTrue(ok.contains("plain /headers?a=1") && ok.contains("via: 1.1 testproxy"), ok);

            // blocked.example is not served by any origin here; the 400 with the policy name comes
            // from the gateway's policy check before any upstream connection.
            String blocked = home.get("http://blocked.example/");
            assertTrue(blocked.startsWith("HTTP/1.1 400") && blocked.contains("CP-Block-Reason: Access to this webpage is blocked"), blocked);
            assertTrue(blocked.contains("by Policy : block_test"), blocked);
            assertTrue(home.get("http://" + ProxyTestHome.BANNED + "/").startsWith("HTTP/1.1 403"));
            // A 7000-character path is expected to fail request decoding, and the gateway answers
            // with its parse-error page rather than forwarding.
            String longUri = home.get(url + "/" + "a".repeat(7000));
            assertTrue(longUri.startsWith("HTTP/1.1 400") && longUri.contains("Unable to parse the request"), longUri);
        } finally {
            origin.stop(0);
        }
    }

    @Test
    void aRequestForAnotherOriginOnAKeptAliveConnectionIsNotSentToTheFirst() throws Exception {
        // Mode 0: no interception.
        home.start(0, "");
        HttpServer first = ProxyTestHome.origin(null, ProxyTestHome.answer("first"));
        HttpServer second = ProxyTestHome.origin(null, ProxyTestHome.answer("second"));
        try (Socket client = new Socket("127.0.0.1", home.proxyPort)) {
            client.setSoTimeout(20000);
            String url = "http://" + ORIGIN + ":" + first.getAddress().getPort();
            // A raw socket is used so that both requests share one kept-alive client connection.
            String head = ProxyTestHome.exchangeHead(client, "GET " + url + "/a HTTP/1.1\r\nHost: " + ORIGIN + "\r\n\r\n");
            // The head is passed so the body can be read from the same stream after it.
            assertEquals("first /a", ProxyTestHome.body(client, head));
            url = "http://" + ORIGIN + ":" + second.getAddress().getPort();
            // closed without an answer, so the client sends it again on a new connection
            assertEquals("", ProxyTestHome.exchangeHead(client, "GET " + url + "/b HTTP/1.1\r\nHost: " + ORIGIN + "\r\n\r\n"));
            // A fresh connection reaches the second origin, which shows the empty answer above
            // came from the proxy closing, not from that origin.
            assertTrue(home.get(url + "/b").endsWith("second /b"));
        } finally {
            first.stop(0);
            second.stop(0);
        }
    }

    @Test
    void aResetByTheOriginShowsTheConnectErrorOnTheNextRequest() throws Exception {
        home.start(0, "");
        // A raw socket origin gives the test control over how the upstream connection ends.
        try (ServerSocket origin = new ServerSocket(0, 5, java.net.InetAddress.getByName(ORIGIN));
                Socket client = new Socket("127.0.0.1", home.proxyPort)) {
            client.setSoTimeout(20000);
            String url = "http://" + ORIGIN + ":" + origin.getLocalPort() + "/reset";
            // Written without reading, so the gateway opens its upstream connection and the origin
            // can accept it below.
            client.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: " + ORIGIN + "\r\n\r\n").getBytes());
            try (Socket in = origin.accept()) {
                // Reads the forwarded request head and sends nothing back.
                ProxyTestHome.exchangeHead(in, "");
                // With SO_LINGER on and a zero timeout, closing sends a TCP reset instead of a
                // normal close, which is the failure this test needs.
                in.setSoLinger(true, 0);
            }
            // before the server side closes, 500 ms after the client side
            Thread.sleep(100);
            // The error page is expected on this second request on the same client connection.
            String page = ProxyTestHome.exchangeHead(client, "GET " + url + " HTTP/1.1\r\nHost: " + ORIGIN + "\r\n\r\n");
            assertTrue(page.contains("CP-Block-Reason: " + CPErrorPageDetails.CONNECT_ERROR.getMessage()), page);
        }
    }

    @Test
    void connectIsTunnelledWhenInterceptionIsOff() throws Exception {
        home.start(0, "");
        // originTls(true) gives an origin whose certificate is checked here against home.originCa.
        HttpServer origin = ProxyTestHome.origin(home.originTls(true), ProxyTestHome.answer("secure"));
        try {
            // The client trusts only originCa, so the handshake succeeds only if the proxy passed
            // the origin's own certificate through the tunnel.
            Object[] got = home.getTls(ProxyTestHome.trusting(home.originCa), ORIGIN, origin.getAddress().getPort(), "/tunnel");
            assertTrue(((String) got[0]).contains("secure /tunnel"));
            assertEquals(home.originCa.getSubjectX500Principal(), ((X509Certificate) got[1]).getIssuerX500Principal());

            // Nothing listens on a free port, so the CONNECT fails and the proxy's 504 reply is
            // returned in place of a TLS response.
            Object[] down = home.getTls(ProxyTestHome.trusting(home.originCa), ORIGIN, ProxyTestHome.freePort(), "/");
            assertTrue(((String) down[0]).startsWith("HTTP/1.1 504"), (String) down[0]);
            // The banned host is refused at CONNECT time even in tunnel mode.
            Object[] banned = home.getTls(ProxyTestHome.trusting(home.originCa), ProxyTestHome.BANNED, 443, "/");
            assertTrue(((String) banned[0]).startsWith("HTTP/1.1 403"), (String) banned[0]);
        } finally {
            origin.stop(0);
        }
    }

    @Test
    void tlsIsInterceptedWithALeafOfTheSyncedCaAndMixedModeTunnelsOtherHosts() throws Exception {
        // The origin is created before the first start so its port can be reused across both
        // modes.
        HttpServer origin = ProxyTestHome.origin(home.originTls(true), ProxyTestHome.answer("secure"));
        try {
            int port = origin.getAddress().getPort();
            home.start(1, "");
            // Trusting only home.ca means the handshake itself fails unless the proxy presented a
            // leaf it signed.
            Object[] got = home.getTls(ProxyTestHome.trusting(home.ca), ORIGIN, port, "/mitm");
            assertTrue(((String) got[0]).contains("secure /mitm"));
            X509Certificate leaf = (X509Certificate) got[1];
            assertEquals(home.ca.getSubjectX500Principal(), leaf.getIssuerX500Principal());
            // Throws, failing the test, if the leaf was not signed with the CA's private key.
            leaf.verify(home.ca.getPublicKey());

            // In mode 2 the origin host is not in the intercepted set, so the client sees the
            // origin's certificate again.
            home.start(2, "");
            Object[] mixed = home.getTls(ProxyTestHome.trusting(home.originCa), ORIGIN, port, "/mixed");
            assertEquals(home.originCa.getSubjectX500Principal(), ((X509Certificate) mixed[1]).getIssuerX500Principal());
        } finally {
            origin.stop(0);
        }
    }

    /** Puts the CA into the gateway keystore and stops the gateway, so the next start signs with it. */
    private static void caKeystore(KeyPair keys, X509Certificate ca) throws Exception {
        // Order matters: the keystore is written first and the gateway stopped after, so the next
        // start picks up the new CA.
        ProxyTestHome.caKeystore(keys, ca);
        home.stop();
    }

    @Test
    void leafIssuerIsTheSubjectOfACaWithSeveralNameParts() throws Exception {
        KeyPair keys = ProxyTestHome.keys();
        // A subject with three name parts checks that the leaf's issuer is copied as the whole
        // distinguished name, compared below as X500Principal objects.
        X509Certificate ca = ProxyTestHome.cert("CN=Test Gateway CA,O=Test Org,C=US", keys, null, null, true, null);
        HttpServer origin = ProxyTestHome.origin(home.originTls(true), ProxyTestHome.answer("secure"));
        try {
            caKeystore(keys, ca);
            home.start(1, "");
            Object[] got = home.getTls(ProxyTestHome.trusting(ca), ORIGIN, origin.getAddress().getPort(), "/mitm");
            assertTrue(((String) got[0]).contains("secure /mitm"));
            assertEquals(ca.getSubjectX500Principal(), ((X509Certificate) got[1]).getIssuerX500Principal());
        } finally {
            // Puts the home's own CA back so later tests that trust home.ca still succeed.
            caKeystore(home.caKeys, home.ca);
            origin.stop(0);
        }
    }

    @Test
    void untrustedOriginGetsTheWarningPageAndProceedLetsTheClientThrough() throws Exception {
        home.start(1, "");
        // originTls(false) gives an origin certificate the gateway does not trust.
        HttpServer origin = ProxyTestHome.origin(home.originTls(false), ProxyTestHome.answer("untrusted"));
        SSLContext trust = ProxyTestHome.trusting(home.ca);
        try {
            int port = origin.getAddress().getPort();
            // The client trusts the gateway's CA, so the handshake succeeds and the gateway
            // answers on the intercepted connection with its warning page.
            String warning = (String) home.getTls(trust, ORIGIN, port, "/")[0];
            assertTrue(warning.startsWith("HTTP/1.1 400") && warning.contains("Certificate Warning"), warning);
            // The warning page links to the portal path that records the client's consent.
            assertTrue(warning.contains("https://" + CpPortal.DOMAIN + "/addToAllowingClients//comm"), warning);

            // Following that link through the portal lets later requests to the untrusted origin
            // pass.
            assertTrue(portal(trust, "/addToAllowingClients//comm").startsWith("HTTP/1.1 200"));
            assertTrue(((String) home.getTls(trust, ORIGIN, port, "/after")[0]).contains("untrusted /after"));
            // A second request checks that the permission lasts beyond the first request after
            // consent.
            assertTrue(((String) home.getTls(trust, ORIGIN, port, "/again")[0]).contains("untrusted /again"));
        } finally {
            origin.stop(0);
        }
    }

    /** A stand-in upstream proxy: answers plain requests itself, tunnels CONNECT; records each request line. */
    private static ServerSocket upstream(List<String> seen) throws Exception {
        // Backlog 50 on an ephemeral loopback port.
        ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // close() makes accept throw, which ends this loop through the catch below.
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    // One thread per connection so a long-lived CONNECT tunnel does not block
                    // other clients.
                    new Thread(() -> relay(c, seen)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so a blocked accept never keeps the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return server;
    }

    private static void relay(Socket c, List<String> seen) {
        try (c) {
            String head = ProxyTestHome.exchangeHead(c, "");
            // Only the request line is recorded, which is what the test compares.
            String line = head.substring(0, head.indexOf("\r\n"));
            seen.add(line);
            if (!line.startsWith("CONNECT")) {
                // The Content-Length of 8 matches the 8-byte body "upstream", letting the test
                // tell an answer from this hop apart from one by the origin.
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\nConnection: close\r\n\r\nupstream".getBytes());
                return;
            }
            // For "CONNECT host:port HTTP/1.1" the second word splits into host and port.
            String[] target = line.split(" ")[1].split(":");
            try (Socket up = new Socket(target[0], Integer.parseInt(target[1]))) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                // This thread copies client to origin while the new one copies origin to client;
                // join waits for both directions before the sockets close.
                Thread back = new Thread(() -> pipe(up, c));
                back.start();
                pipe(c, up);
                back.join();
            }
        } catch (Exception e) {
            // the test sees it as a failed request
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            // Copies until the sender closes its side, then half-closes the receiver so it sees
            // end of stream while the other direction can still run.
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception e) {
            // closed
        }
    }

    @Test
    void requestsGoThroughTheUpstreamProxyAndThePacHopsWithFailover() throws Exception {
        // Synchronized because relay threads add to it concurrently.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        ServerSocket upstream = upstream(seen);
        HttpServer origin = ProxyTestHome.origin(home.originTls(true), ProxyTestHome.answer("secure"));
        // Nothing listens on this port, so the first PAC hop always fails and the gateway must
        // fail over to the second.
        int deadHop = ProxyTestHome.freePort();
        HttpServer pac = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pac.createContext("/proxy.pac", ProxyTestHome.answer("function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:"
                + deadHop + "; PROXY 127.0.0.1:" + upstream.getLocalPort() + "\"; } //"));
        pac.start();
        try {
            int port = origin.getAddress().getPort();
            // Fixed upstream proxy configured as ip_proxy.
            home.start(1, "<proxy_Type>ip_proxy</proxy_Type><proxyValue>http://127.0.0.1:" + upstream.getLocalPort() + "</proxyValue>");
            // A body of "upstream" shows the plain request was sent to the upstream proxy and
            // answered there, not at the origin.
            assertTrue(home.get("http://" + ORIGIN + ":" + port + "/chained").endsWith("upstream"));
            assertTrue(((String) home.getTls(ProxyTestHome.trusting(home.ca), ORIGIN, port, "/mitm")[0]).contains("secure /mitm"));
            // Plain HTTP reaches the upstream as an absolute-form GET, HTTPS as a CONNECT, in that
            // order.
            assertEquals(List.of("GET http://" + ORIGIN + ":" + port + "/chained HTTP/1.1", "CONNECT " + ORIGIN + ":" + port + " HTTP/1.1"), seen);

            seen.clear();
            // Same traffic with the hop list taken from the PAC file.
            home.start(1, "<proxy_Type>pac_proxy</proxy_Type><proxyValue>http://127.0.0.1:" + pac.getAddress().getPort() + "/proxy.pac</proxyValue>");
            assertTrue(((String) home.getTls(ProxyTestHome.trusting(home.ca), ORIGIN, port, "/pac")[0]).contains("secure /pac"));
            assertTrue(home.get("http://" + ORIGIN + ":" + port + "/pac").endsWith("upstream"));
            // Only the live hop records lines, so two entries mean both requests failed over past
            // the dead hop.
            assertEquals(2, seen.size());
        } finally {
            pac.stop(0);
            origin.stop(0);
            upstream.close();
        }
    }

    @Test
    void proxyProtocolAndForwardedForAreReadAndSent() throws Exception {
        // Reads a PROXY header from clients, sends one to origins, and adds X-Forwarded-For.
        home.start(0, "<processProxyProtocol>true</processProxyProtocol><sendProxyProtocol>true</sendProxyProtocol>"
                + "<addXForwardedForHeader>true</addXForwardedForHeader>");
        try (ServerSocket origin = new ServerSocket(0, 5, java.net.InetAddress.getByName(ORIGIN));
                Socket client = new Socket("127.0.0.1", home.proxyPort)) {
            client.getOutputStream().write(("PROXY TCP4 10.1.2.3 127.0.0.1 5555 " + home.proxyPort + "\r\nGET http://" + ORIGIN + ":"
                    + origin.getLocalPort() + "/ HTTP/1.1\r\nHost: " + ORIGIN + "\r\nX-Forwarded-For: 10.9.9.9\r\n\r\n").getBytes());
            try (Socket in = origin.accept()) {
                in.setSoTimeout(10000);
                String received = ProxyTestHome.exchangeHead(in, "");
                // The origin receives a PROXY header carrying the client address from the incoming
                // header, not the loopback one.
                assertTrue(received.startsWith("PROXY TCP4 10.1.2.3 "), received);
                // The client address is appended to the existing entry with a comma and no space.
                assertTrue(received.contains("X-Forwarded-For: 10.9.9.9,10.1.2.3\r\n"), received);
            }
        }
    }

    /** A TLS WebSocket origin on ORIGIN echoing text at /ws; with deflate it answers client_no_context_takeover. */
    private static int wsOrigin(NioEventLoopGroup group, boolean deflate) throws Exception {
        SSLContext tls = home.originTls(true);
        return ((InetSocketAddress) new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // A server-mode engine per channel, since an SSLEngine serves one
                        // connection.
                        SSLEngine engine = tls.createSSLEngine();
                        engine.setUseClientMode(false);
                        // The aggregator hands the handshake to the protocol handler as one full
                        // request.
                        ch.pipeline().addLast(new SslHandler(engine), new HttpServerCodec(), new HttpObjectAggregator(65536));
                        if (deflate) {
                            // Arguments: compression level 6, no server window size, client window
                            // 15, no server no-context-takeover, preferred client
                            // no-context-takeover true, so the handshake answer carries
                            // client_no_context_takeover.
                            ch.pipeline().addLast(new WebSocketServerExtensionHandler(new PerMessageDeflateServerExtensionHandshaker(6, false, 15, false, true)));
                        }
                        // The last argument lets the handshake accept extensions only when deflate
                        // is on.
                        ch.pipeline().addLast(new WebSocketServerProtocolHandler("/ws", null, deflate),
                                new SimpleChannelInboundHandler<TextWebSocketFrame>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame f) {
                                        ctx.writeAndFlush(new TextWebSocketFrame("echo " + f.text()));
                                    }
                                });
                    }
                }).bind(ORIGIN, 0).sync().channel().localAddress()).getPort();
    }

    @Test
    void webSocketsPassThroughAndAreIntercepted() throws Exception {
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try {
            int port = wsOrigin(group, false);
            // Runs once without and once with WebSocket interception.
            for (String intercept : new String[]{"", "<intercept_ws_traffic>true</intercept_ws_traffic>"}) {
                home.start(1, intercept);
                // Mode 1 intercepts the origin's host, so the client must trust the gateway's CA
                // in both runs.
                HttpClient client = HttpClient.newBuilder().sslContext(ProxyTestHome.trusting(home.ca))
                        .proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", home.proxyPort))).build();
                CompletableFuture<String> got = new CompletableFuture<>();
                WebSocket ws = client.newWebSocketBuilder().buildAsync(URI.create("wss://" + ORIGIN + ":" + port + "/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence text, boolean last) {
                        // The first text frame completes the future the test waits on.
                        got.complete(text.toString());
                        return null;
                    }
                }).get(20, TimeUnit.SECONDS);
                ws.sendText("hi", true);
                assertEquals("echo hi", got.get(20, TimeUnit.SECONDS));
                // abort skips the close handshake; the next iteration restarts the gateway anyway.
                ws.abort();
            }
        } finally {
            // Shutting down the group also closes the WebSocket origin.
            group.shutdownGracefully();
        }
    }

    @Test
    void anInterceptedWebSocketUpgradeTakesAnAnswerWithClientNoContextTakeover() throws Exception {
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try {
            int port = wsOrigin(group, true);
            home.start(1, "<intercept_ws_traffic>true</intercept_ws_traffic>");
            try (Socket s = new Socket("127.0.0.1", home.proxyPort)) {
                s.setSoTimeout(20000);
                // CONNECT is sent by hand so the TLS session can be layered on the same socket.
                ProxyTestHome.exchangeHead(s, "CONNECT " + ORIGIN + ":" + port + " HTTP/1.1\r\nHost: " + ORIGIN + ":" + port + "\r\n\r\n");
                Socket tls = ProxyTestHome.trusting(home.ca).getSocketFactory().createSocket(s, ORIGIN, port, true);
                // The offer with client_no_context_takeover makes the origin answer with that
                // parameter; a 101 shows the intercepting gateway accepted it.
                String head = ProxyTestHome.exchangeHead(tls, "GET /ws HTTP/1.1\r\nHost: " + ORIGIN + ":" + port
                        + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
                        + "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Extensions: permessage-deflate; client_no_context_takeover\r\n\r\n");
                assertTrue(head.startsWith("HTTP/1.1 101"), head);
            }
        } finally {
            group.shutdownGracefully();
        }
    }

    @Test
    void portalPagesAnswerWithTheirContent() throws Exception {
        home.start(1, "");
        // Both debug engines are turned on so the flow and channel pages have data to show.
        ChannelCounterEngine.enable();
        ExecutionFlowEngine.enableAll();
        SSLContext trust = ProxyTestHome.trusting(home.ca);
        HttpServer origin = ProxyTestHome.origin(null, ProxyTestHome.answer("plain"));
        try {
            // This request creates the flow that fetchflowData is expected to list under /flow.
            assertTrue(home.get("http://" + ORIGIN + ":" + origin.getAddress().getPort() + "/flow").endsWith("plain /flow"));
            // A plain HTTP portal request; the status page reports the running proxy port.
            assertTrue(home.get("http://" + CpPortal.DOMAIN + "/portal").contains("<td>Gateway Proxy Port</td><td>" + home.proxyPort + "</td>"));
            assertTrue(portal(trust, "/threaddump").contains("Thread dump file downloaded"));
            // Exactly one dump file is expected, so the directory must hold no earlier dump.
            assertEquals(1, home.home.resolve("logs/threadDump").toFile().list().length);
            String install = portal(trust, "/installcacert");
            // The install script carries the CA certificate in Base64.
            assertTrue(install.contains("filename=\"InstallCACert.bat\"") && install.contains(Base64.getEncoder().encodeToString(home.ca.getEncoded())));
            assertTrue(portal(trust, "/monitorChannel").contains("monitorChannel.js"));
            assertTrue(portal(trust, "/monitorChannel.js").contains("getChannelChartData"));
            assertTrue(portal(trust, "/getChartOutlet").contains("ACTIVE_CHANNEL_GRAPH"));
            assertTrue(portal(trust, "/requestFlow").contains("requestFlow.js"));
            assertTrue(portal(trust, "/requestFlow.js").contains("fetchflowData"));
            String flows = portal(trust, "/fetchflowData");
            assertTrue(flows.contains("REQUEST_RECEIVED") && flows.contains("/flow\""), flows);
            // An unknown portal page gets 502.
            assertTrue(portal(trust, "/nosuchpage").startsWith("HTTP/1.1 502"));

            try (Socket s = new Socket("127.0.0.1", home.proxyPort)) {
                String head = ProxyTestHome.exchangeHead(s, "GET http://" + CpPortal.DOMAIN + "/downloadcacert HTTP/1.1\r\nHost: " + CpPortal.DOMAIN + "\r\n\r\n");
                assertTrue(head.contains("filename=\"TestCA.crt\""), head);
                // The body right after the head is the CA certificate in its DER encoding.
                assertArrayEquals(home.ca.getEncoded(), s.getInputStream().readNBytes(home.ca.getEncoded().length));
            }
            // setUp shortened the monitor interval, yet the first sample with download bytes can
            // still take long, hence up to 45 s.
            long deadline = System.currentTimeMillis() + 45000;
            JSONArray samples = ProxyServer.bootstrap(1).getBandwidthData();
            while ((samples.length() == 0 || samples.getJSONObject(samples.length() - 1).getLong("total_download_bytes") == 0)
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(samples.getJSONObject(samples.length() - 1).getLong("total_download_bytes") > 0, samples.toString());
            String chart = portal(trust, "/getChannelChartData");
            // The chart lists channel counters and the portal's own host:port as an active server
            // channel.
            assertTrue(chart.contains("\"SERVER_CHANNEL_COUNTER\":[") && chart.contains("\"ACTIVE_SERVER_CHANNEL_URI\":[") && chart.contains(CpPortal.DOMAIN + ":443"), chart);
        } finally {
            origin.stop(0);
        }
    }

    @Test
    void installCaCertWithoutItsScriptAnswers500() throws Exception {
        home.start(1, "");
        // binDir is static, so it is swapped for this test and restored in finally.
        String bin = CasbPath.binDir;
        // The install script is looked up under binDir; with no script there the portal answers
        // 500.
        CasbPath.binDir = "/nonexistent/";
        try (Socket s = new Socket("127.0.0.1", home.proxyPort)) {
            s.setSoTimeout(10000);
            String head = ProxyTestHome.exchangeHead(s, "GET http://" + CpPortal.DOMAIN + "/installcacert HTTP/1.1\r\nHost: " + CpPortal.DOMAIN + "\r\n\r\n");
            assertTrue(head.startsWith("HTTP/1.1 500"), head);
        } finally {
            CasbPath.binDir = bin;
        }
    }

    @Test
    void switchThreadGroupPolicyMovesBothChannelsToTheSecondaryGroups() throws Exception {
        List<String> perf = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Records the last log parameter, or the message when there are none, so the
                // status word can be matched.
                perf.add(String.valueOf(r.getParameters() == null ? r.getMessage() : r.getParameters()[r.getParameters().length - 1]));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        home.start(1, "");
        // Added after start and removed in finally so other tests log nothing into this list.
        Logger.getLogger("PerfLogger").addHandler(handler);
        // The origin listens on ProxyTestHome.SWITCHED, the host this test expects the
        // switch-group policy to apply to.
        HttpServer origin = HttpServer.create(new InetSocketAddress(ProxyTestHome.SWITCHED, 0), 0);
        origin.createContext("/", ProxyTestHome.answer("plain"));
        origin.start();
        try {
            try (Socket s = new Socket("127.0.0.1", home.proxyPort)) {
                String head = ProxyTestHome.exchangeHead(s, "GET http://" + ProxyTestHome.SWITCHED + ":" + origin.getAddress().getPort()
                        + "/switch HTTP/1.1\r\nHost: " + ProxyTestHome.SWITCHED + "\r\n\r\n");
                assertTrue(head.startsWith("HTTP/1.1 200"), head);
                long deadline = System.currentTimeMillis() + 20000;
                // Waits for two COMPLETED records, one per moved channel; the list is copied so
                // threads adding to it cannot break the stream.
                while (new ArrayList<>(perf).stream().filter(m -> m.equals("COMPLETED")).count() < 2 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100);
                }
                assertEquals(2, new ArrayList<>(perf).stream().filter(m -> m.equals("COMPLETED")).count(), perf.toString());
                // Drains the 13-byte body so the next exchange starts at the next response head.
                s.getInputStream().readNBytes("plain /switch".length());
                s.setSoTimeout(10000);
                // A second request on the same connection shows it still works after both channels
                // moved.
                head = ProxyTestHome.exchangeHead(s, "GET http://" + ProxyTestHome.SWITCHED + ":" + origin.getAddress().getPort()
                        + "/switch2 HTTP/1.1\r\nHost: " + ProxyTestHome.SWITCHED + "\r\n\r\n");
                assertTrue(head.startsWith("HTTP/1.1 200"), "keep-alive request after the switch: " + head);
            }
        } finally {
            Logger.getLogger("PerfLogger").removeHandler(handler);
            origin.stop(0);
        }
    }

    @Test
    void idleConnectionIsClosedAfterTheOriginsKeepAliveTimeout() throws Exception {
        home.start(1, "");
        HttpServer origin = ProxyTestHome.origin(null, ex -> {
            // Asks for a 1-second keep-alive timeout, which the gateway is expected to apply to
            // the idle client connection.
            ex.getResponseHeaders().add("Keep-Alive", "timeout=1");
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        try (Socket s = new Socket("127.0.0.1", home.proxyPort)) {
            s.setSoTimeout(10000);
            String head = ProxyTestHome.exchangeHead(s, "GET http://" + ORIGIN + ":" + origin.getAddress().getPort() + "/ HTTP/1.1\r\nHost: " + ORIGIN + "\r\n\r\n");
            assertTrue(head.startsWith("HTTP/1.1 200"), head);
            InputStream in = s.getInputStream();
            long start = System.currentTimeMillis();
            assertEquals("ok", new String(in.readNBytes(2), StandardCharsets.UTF_8));
            // -1 means the gateway closed the connection; a timeout here would throw after 10 s
            // instead.
            assertEquals(-1, in.read());
            // 5 s allows scheduling slack around the 1-second keep-alive timeout.
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            origin.stop(0);
        }
    }
}
