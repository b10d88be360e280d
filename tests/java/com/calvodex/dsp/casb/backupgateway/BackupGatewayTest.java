/*
 * Runs the backup gateway end to end over loopback sockets and also checks how it reads proxy
 * settings and CONNECT targets. The shared fixtures are a loopback HttpServer acting as the
 * origin, which also serves the PAC script, and an echo socket acting as the CONNECT target. A
 * second gateway runs as a child JVM and serves as the upstream, and an in-process BProxyServer
 * runs on a free port. Each relay test first sets the static proxy chain on BProxyClient, then
 * writes raw HTTP to the gateway port and checks the bytes that come back. start must finish in
 * order: origin, echo, upstream, event loop groups, then the gateway. stop shuts them down.
 */
package com.calvodex.dsp.casb.backupgateway;

import com.calvodex.dsp.casb.backupgateway.chain.BPacProxyUtils;
import com.calvodex.dsp.casb.backupgateway.chain.BProxyChain;
import com.calvodex.dsp.casb.backupgateway.start.StartAgent;
import com.calvodex.dsp.casb.backupgateway.utils.BAgentProperty;
import com.calvodex.dsp.casb.backupgateway.utils.BHostAndPort;
import com.calvodex.dsp.casb.backupgateway.utils.BHostPortAndProxy;
import com.calvodex.dsp.casb.backupgateway.utils.BProxyUtils;
import com.sun.net.httpserver.HttpServer;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The backup gateway relays to a loopback origin (plain HTTP and CONNECT), directly, through an
 * upstream (a second backup gateway started from its main with the sample properties) and through
 * the hops a PAC script names.
 */
class BackupGatewayTest {

    /**
     * The origin answers any path with "origin " plus the path, so GET /direct returns "origin
     * /direct". A path ending in .pac gets the current value of pac instead.
     */
    static HttpServer origin;
    static ServerSocket echo;
    static Process upstream;
    static int upstreamPort;
    static int gatewayPort;
    /**
     * The PAC text is read at request time, so the PAC test assigns it before its chain fetches
     * the script.
     */
    static String pac;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose a free port; tests read it back through getAddress().
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().endsWith(".pac") ? pac : "origin " + ex.getRequestURI().getPath())
                    .getBytes(StandardCharsets.UTF_8);
            // The length is known in advance, so each answer carries a Content-Length, which
            // readBody depends on.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        // tunnel target: echoes what it reads
        echo = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread echoThread = new Thread(() -> {
            // Once stop closes the socket, accept throws, the exception is swallowed, and the
            // isClosed check ends the loop.
            while (!echo.isClosed()) {
                try {
                    Socket s = echo.accept();
                    // Each connection gets its own thread, so a tunnel's echo never waits on
                    // another tunnel. transferTo copies until the client side closes.
                    new Thread(() -> {
                        try (s) {
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (Exception ignored) {
                }
            }
        });
        // Daemon, so the accept loop cannot keep the test JVM alive.
        echoThread.setDaemon(true);
        echoThread.start();

        // The upstream gets its own server.home, holding conf/agent-config.properties copied from
        // the sample with only the port changed.
        Path home = Files.createTempDirectory("B-upstream");
        Files.createDirectories(home.resolve("conf"));
        upstreamPort = freePort();
        // This is a relative path, so the tests must run from the directory that holds
        // 003_backupgateway.
        String sample = Files.readString(Paths.get("003_backupgateway/conf/agent-config.properties"));
        // The replace only takes effect if the sample holds exactly "PROXY_PORT=3128". Otherwise
        // the upstream listens elsewhere and the wait loop below times out.
        Files.writeString(home.resolve("conf/agent-config.properties"), sample.replace("PROXY_PORT=3128", "PROXY_PORT=" + upstreamPort));
        // The child uses the same java binary and classpath as the tests. All of its output goes
        // to out.txt, which becomes the error message if it fails to start.
        upstream = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), StartAgent.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
        // Polls every 100 ms. It gives up when i reaches 301 (302 attempts, about 30 s) or as soon
        // as the child process has exited.
        for (int i = 0; ; i++) {
            // A successful connect proves the upstream is listening; the probe socket is closed at
            // once.
            try (Socket s = new Socket("127.0.0.1", upstreamPort)) {
                break;
            } catch (Exception e) {
                if (i > 300 || !upstream.isAlive()) {
                    throw new IllegalStateException("upstream backup gateway did not start: " + Files.readString(home.resolve("out.txt")));
                }
                Thread.sleep(100);
            }
        }

        // Both event loop groups, of 2 threads each, must exist before the gateway starts and
        // relays anything.
        BProxyClient.setupEventLoopGroup(2);
        BProxyServer.setupEventLoopGroup(2);
        gatewayPort = freePort();
        new BProxyServer(gatewayPort).startBackupProxyServer();
    }

    @AfterAll
    static void stop() throws Exception {
        upstream.destroy();
        origin.stop(0);
        echo.close();
        BProxyClient.shutDownEventLoopGroup();
        BProxyServer.shutDownEventLoopGroup();
    }

    @Test
    void relaysDirectThroughUpstreamAndThroughPacHops() throws Exception {
        // The chain is static on BProxyClient and shared by every test, so each relay test sets
        // its own before sending.
        BProxyClient.setupProxyChain(new BProxyChain(BProxyChain.ProxyChainType.NO_PROXY, null));
        assertRelays("/direct");

        // For IP_PROXY the value is a URL naming the upstream gateway.
        BProxyClient.setupProxyChain(new BProxyChain(BProxyChain.ProxyChainType.IP_PROXY, "http://127.0.0.1:" + upstreamPort));
        assertRelays("/upstream");

        // the first hop is down: it is skipped and marked, the second one (the upstream) carries
        int deadPort = freePort();
        pac = "function FindProxyForURL(url, host) { return isPlainHostName(host) ? 'DIRECT' : "
                + "'PROXY 127.0.0.1:" + deadPort + "; PROXY 127.0.0.1:" + upstreamPort + "'; }";
        // The chain fetches the script from the origin. The path ends in .pac, so the origin
        // answers with the pac text.
        BProxyChain chain = new BProxyChain(BProxyChain.ProxyChainType.PAC_PROXY,
                "http://127.0.0.1:" + origin.getAddress().getPort() + "/proxy.pac");
        BProxyClient.setupProxyChain(chain);
        assertRelays("/pac");
        BPacProxyUtils pacProxyUtils = chain.getPacProxyUtils();
        // Both hops are cached under 127.0.0.1. checkIsConnectable must be false only for the dead
        // port, which shows the skipped hop was marked.
        for (BHostPortAndProxy hop : pacProxyUtils.hostAndPortCache.values()) {
            assertEquals("127.0.0.1", hop.hostAndPort().host());
            assertEquals(hop.hostAndPort().port() != deadPort, pacProxyUtils.checkIsConnectable(hop));
        }
        assertEquals(2, pacProxyUtils.hostAndPortCache.size());
    }

    @Test
    void proxyTypeMissingFailsStartAndUnknownFailsEachRequest() throws Exception {
        // agentProperties is a static field read by the whole gateway. It is restored in finally
        // so later tests see the loaded file.
        Properties saved = BAgentProperty.agentProperties;
        try {
            BAgentProperty.agentProperties = new Properties();
            // Without PROXY_TYPE the getter throws, which is how start fails.
            assertThrows(NullPointerException.class, BAgentProperty::getProxyType);

            BAgentProperty.agentProperties.setProperty("PROXY_TYPE", "NO_PROXY");
            // NO_PROXY yields a null type. A chain built from it then throws on each
            // getProxyConfig call rather than at construction.
            assertNull(BAgentProperty.getProxyType());
            BProxyChain chain = new BProxyChain(BAgentProperty.getProxyType(), BAgentProperty.getProxyValue());
            assertThrows(Exception.class, () -> chain.getProxyConfig("http://a.test:80", new BHostAndPort("http", "a.test", 80)));
        } finally {
            BAgentProperty.agentProperties = saved;
        }
    }

    /** An origin-form path that holds a colon goes to the Host header's origin, not to a host named by the path. */
    @Test
    void originFormPathWithAColonGoesToTheHostHeader() throws Exception {
        // The request line carries only the path /a:b, and the Host header names the origin. A
        // body of "origin /a:b" proves the path reached the origin unchanged.
        BProxyClient.setupProxyChain(new BProxyChain(BProxyChain.ProxyChainType.NO_PROXY, null));
        int originPort = origin.getAddress().getPort();
        try (Socket s = new Socket("127.0.0.1", gatewayPort)) {
            s.setSoTimeout(20000);
            // Connection: close lets readAllBytes end when the gateway closes the socket.
            s.getOutputStream().write(("GET /a:b HTTP/1.1\r\nHost: 127.0.0.1:" + originPort
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String response = new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(response.startsWith("HTTP/1.1 200") && response.endsWith("origin /a:b"), response);
        }
    }

    /** A second plain request on a kept-alive client connection goes to its own origin, not to the first one's. */
    @Test
    void aSecondRequestForAnotherOriginGoesToThatOrigin() throws Exception {
        BProxyClient.setupProxyChain(new BProxyChain(BProxyChain.ProxyChainType.NO_PROXY, null));
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("other".getBytes(StandardCharsets.US_ASCII));
            ex.close();
        });
        other.start();
        try (Socket s = new Socket("127.0.0.1", gatewayPort)) {
            s.setSoTimeout(20000);
            String first = "http://127.0.0.1:" + origin.getAddress().getPort() + "/first";
            // Without Connection: close the client connection stays open. readBody reads exactly
            // Content-Length bytes, which leaves the stream at the start of the next answer.
            s.getOutputStream().write(("GET " + first + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertEquals("origin /first", readBody(s));
            String second = "http://127.0.0.1:" + other.getAddress().getPort() + "/second";
            s.getOutputStream().write(("GET " + second + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertEquals("other", readBody(s));
        } finally {
            other.stop(0);
        }
    }

    /** Reads one answer with a Content-Length and returns its body. */
    private static String readBody(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        // Reads byte by byte up to the blank line, so no body byte is consumed; each byte is cast
        // to a char, which fits ASCII headers.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            assertFalse(b < 0, "connection closed after " + head);
            head.append((char) b);
        }
        // Case-insensitive. Example: "origin /first" is 7 + 6 = 13 chars, so the header reads
        // Content-Length: 13 and 13 bytes are read.
        java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
        assertTrue(length.find(), head.toString());
        return new String(in.readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.US_ASCII);
    }

    @Test
    void ipv6TargetIsSplitAtItsLastColon() {
        // Splitting at the last colon keeps the brackets on the host and gives port 8443.
        BHostAndPort target = BProxyUtils.getHostAndPort(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, "[::1]:8443"));
        assertEquals("[::1]", target.host());
        assertEquals(8443, target.port());
    }

    /**
     * A plain GET and a CONNECT tunnel, each on its own client connection; the CONNECT's Host has no
     * port (as Java's HttpURLConnection sends it), so the tunnel must go to the port of its URI.
     */
    private static void assertRelays(String path) throws Exception {
        int originPort = origin.getAddress().getPort();
        try (Socket s = new Socket("127.0.0.1", gatewayPort)) {
            s.setSoTimeout(20000);
            // This is an absolute-form URI, so the gateway takes the target from the request line.
            s.getOutputStream().write(("GET http://127.0.0.1:" + originPort + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + originPort
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String response = new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(response.startsWith("HTTP/1.1 200") && response.endsWith("origin " + path), response);
        }
        // The CONNECT target is the echo socket. Its Host header has no port.
        String target = "127.0.0.1:" + echo.getLocalPort();
        try (Socket s = new Socket("127.0.0.1", gatewayPort)) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            StringBuilder head = new StringBuilder();
            // Stops at the end of the response head, so no tunnel byte is read early.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                assertFalse(b < 0, "connection closed after " + head);
                head.append((char) b);
            }
            assertTrue(head.toString().startsWith("HTTP/1.1 200 Connection established"), head.toString());
            // The echo returns the same bytes. Each char is one ASCII byte, so path.length() bytes
            // are read back.
            out.write(path.getBytes(StandardCharsets.US_ASCII));
            assertEquals(path, new String(in.readNBytes(path.length()), StandardCharsets.US_ASCII));
        }
    }

    /**
     * Binds port 0, closes the socket and returns the port, which is known to be free only at that
     * moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
