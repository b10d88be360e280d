/*
 * Starts a TLS websocket server on a free loopback port with a self-signed localhost certificate,
 * points the JVM trust store at a PKCS12 file holding that certificate, and writes requirements
 * whose DMS domain list names that port, so WMSAdapter.initialize connects to it. The server
 * records each handshake's query parameters in connects, each text frame from the agent in
 * received, and keeps the newest channel in agent so tests can push frames back. A plain HTTP
 * server records httpPing bodies. The tests run in Order and share the live link, the agent's
 * state, the seq counter and the queues, so each one starts where the previous one left off.
 */
package com.calvodex.dsp.casb.zcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.conf.dms.DMSClient;
import com.calvodex.dsp.casb.conf.dms.DMSStatusHandler;
import com.calvodex.dsp.casb.conf.dms.DMSStatusHandler.AgentStatus;
import com.calvodex.dsp.casb.conf.dms.WMSAdapter;
import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DMS link as WMSAdapter starts it: the websocket (wss, through the WMS client library) to an
 * in-test DMS service, and the handling of each message type the service sends.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DmsMessagesTest {

    /**
     * These are the three system properties the default SSL setup reads; saved holds their earlier
     * values by the same index so tearDown can restore them.
     */
    private static final String[] TRUST = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    /**
     * One entry is added per completed handshake, so polling with a timeout tells whether the
     * agent connected or reconnected.
     */
    private static final BlockingQueue<Map<String, List<String>>> connects = new LinkedBlockingQueue<>();
    /**
     * Frames the agent sends back; send expects each one to be an acknowledgement of the form
     * {"s":"n"}.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> httpPings = new LinkedBlockingQueue<>();
    private static final String[] saved = new String[TRUST.length];
    /**
     * It is written on the Netty event loop thread and read by the test thread, and each new
     * handshake replaces it, so after a reconnect it points at the newest link.
     */
    private static volatile Channel agent;
    private static NioEventLoopGroup group;
    private static HttpServer managementServer;
    private static int port;
    /**
     * It only ever increases across all tests, giving each message sent a fresh number.
     */
    private static int seq;

    @TempDir
    static File dir;

    @BeforeAll
    static void setUp() throws Exception {
        // The agent dials localhost, so the certificate is issued for that name.
        SelfSignedCertificate cert = new SelfSignedCertificate("localhost");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with null input creates an empty keystore to add the certificate to.
        trust.load(null, null);
        trust.setCertificateEntry("dms", cert.cert());
        File trustFile = new File(dir, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "changeit".toCharArray());
        }
        String[] values = {trustFile.getPath(), "changeit", "PKCS12"};
        // The properties are set before WMSAdapter.initialize in the first test opens any
        // connection.
        for (int i = 0; i < TRUST.length; i++) {
            saved[i] = System.getProperty(TRUST[i]);
            System.setProperty(TRUST[i], values[i]);
        }
        SslContext ssl = SslContextBuilder.forServer(cert.certificate(), cert.privateKey()).build();
        // A single event loop thread handles the listening socket and the agent's channel.
        group = new NioEventLoopGroup(1);
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // TLS comes first, then HTTP decoding aggregated up to 65536 bytes, then the
                // upgrade at /wsconnect; checkStartsWith is true so a URI carrying a query string
                // after the path is still upgraded.
                ch.pipeline().addLast(ssl.newHandler(ch.alloc()), new HttpServerCodec(), new HttpObjectAggregator(65536),
                        new WebSocketServerProtocolHandler("/wsconnect", null, true, 65536, false, true), new SimpleChannelInboundHandler<TextWebSocketFrame>() {
                            @Override
                            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                                // Other user events are ignored; only a finished upgrade records
                                // the channel and its parameters.
                                if (evt instanceof HandshakeComplete) {
                                    agent = ctx.channel();
                                    connects.add(new QueryStringDecoder(((HandshakeComplete) evt).requestUri()).parameters());
                                }
                            }

                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
                                received.add(frame.text());
                            }
                        });
            }
        }).bind("127.0.0.1", 0).sync().channel();
        port = ((InetSocketAddress) server.localAddress()).getPort();
        // Bound to a free port; its port is later sent to the agent as the new SERVER_PORT of a
        // sync command.
        managementServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        managementServer.createContext("/api/agent/webgateway/httpPing", exchange -> {
            httpPings.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only the recorded body matters to the test; the reply is a 500 with no body (length
            // -1).
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        managementServer.start();
        ZcpTestHome.conf("");
        // The prd-1 and cfg-1 ids come back as the prd and zuid parameters asserted in the first
        // test, and dc1 resolves to this test's websocket port.
        ZcpTestHome.requirements("{\"PRD_ID\":\"prd-1\",\"CONFIG_ID\":\"cfg-1\",\"DMS_CLUSTER\":\"cluster-1\","
                + "\"DMS_DOMAIN_LIST\":[{\"primarydc\":\"dc1\",\"dc1\":\"localhost:" + port + "\"}]}");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // an authentication failure leaves the agent without reconnects once the service is gone
        if (agent.isActive()) {
            agent.writeAndFlush(new TextWebSocketFrame("{\"mtype\":\"-5\"}"));
            // The await result is ignored, so teardown goes on after about 20 s even if that state
            // is never reached.
            await(() -> DMSStatusHandler.getAgentState() == AgentStatus.AUTH_FAILED.ordinal());
        }
        // Shutting down the event loop closes both the listening channel and the agent's link.
        group.shutdownGracefully().sync();
        managementServer.stop(0);
        for (int i = 0; i < TRUST.length; i++) {
            if (saved[i] == null) {
                System.clearProperty(TRUST[i]);
            } else {
                System.setProperty(TRUST[i], saved[i]);
            }
        }
    }

    /** Sends one message with the next seq and waits for the agent's acknowledgement of it. */
    private static void send(String message) throws Exception {
        // The seq field is injected as the first key by replacing the first brace: with seq 3,
        // {"mtype":"670"} becomes {"seq":"3","mtype":"670"} and the expected reply is {"s":"3"}.
        String s = String.valueOf(++seq);
        agent.writeAndFlush(new TextWebSocketFrame(message.replaceFirst("\\{", "{\"seq\":\"" + s + "\",")));
        // A null poll after 10 s fails this assertion just as a wrong acknowledgement would.
        assertEquals("{\"s\":\"" + s + "\"}", received.poll(10, TimeUnit.SECONDS));
    }

    /** The agent acknowledges a message before it handles it, so its effect is awaited. */
    private static boolean await(BooleanSupplier condition) throws Exception {
        // Polls up to 1000 times at 20 ms, about 20 s in all, and returns the final evaluation so
        // callers can assert on it.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static void assertState(AgentStatus status) throws Exception {
        await(() -> DMSStatusHandler.getAgentState() == status.ordinal());
        // The assertion after the wait reports the actual state number when the wait ran out.
        assertEquals(status.ordinal(), DMSStatusHandler.getAgentState());
    }

    @Test
    @Order(1)
    void linkRegistersResumesAndRunsCommands() throws Exception {
        // The first handshake must carry the configured id, product and access key as query
        // parameters.
        assertTrue(WMSAdapter.initialize());
        Map<String, List<String>> first = connects.poll(10, TimeUnit.SECONDS);
        assertNotNull(first);
        assertEquals(List.of("cfg-1"), first.get("zuid"));
        assertEquals(List.of("prd-1"), first.get("prd"));
        assertEquals(List.of(ZcpTestHome.ACCESS_KEY), first.get("key"));

        // A type 0 message with uid and sid registers the session and moves the agent to ACTIVE.
        send("{\"mtype\":\"0\",\"msg\":{\"uid\":\"u-1\",\"sid\":\"s-1\"}}");
        assertState(AgentStatus.ACTIVE);
        // the reconnect DMSTaskExecutor runs resumes the acknowledged session
        DMSClient.handleReconnect(false);
        // The resumed handshake carries the uid as c and the sid as i from the acknowledged type 0
        // message.
        Map<String, List<String>> resumed = connects.poll(10, TimeUnit.SECONDS);
        assertEquals(List.of("u-1"), resumed.get("c"));
        assertEquals(List.of("s-1"), resumed.get("i"));

        // any other message is a command, here a sync with a new server port that is tested first
        int newPort = managementServer.getAddress().getPort();
        // The content is JSON inside a JSON string, so its quotes are escaped twice; the url names
        // the sync handler and the port is the management server's.
        send("{\"mtype\":\"1\",\"msg\":{\"data\":{\"content\":\"{\\\"url\\\":\\\"api/agent/webgateway/requestSync\\\",\\\"SERVER_PORT\\\":" + newPort
                + ",\\\"SERVER_PROTOCOL\\\":\\\"http\\\"}\"}}}");
        String ping = httpPings.poll(10, TimeUnit.SECONDS);
        assertNotNull(ping);
        // The agent tests the new port with an httpPing whose body must ask for a TCP ping.
        assertTrue(ping.contains("IS_TCP_PING_NEEDED=true"), ping);
    }

    @Test
    @Order(2)
    void blocksAndFailuresSetTheRetryState() throws Exception {
        // Each message moves the state, and the link stays open through all four, so the next test
        // keeps using the same agent channel.
        send("{\"mtype\":\"660\",\"b\":\"temporary\"}");
        assertState(AgentStatus.DOS_TEMP);
        send("{\"mtype\":\"660\",\"b\":\"permanent\"}");
        assertState(AgentStatus.DOS_PERM);
        send("{\"mtype\":\"670\"}");
        assertState(AgentStatus.SERVICE_DOWN);
        send("{\"mtype\":\"-2\"}");
        assertState(AgentStatus.AUTH_FAILED);
    }

    @Test
    @Order(3)
    void dataCentreSwitchReconnectsToTheNewHostWithANewSession() throws Exception {
        // A type -1 message names dc2 as primary, still at this test's port, so the reconnect
        // lands on the same server.
        send("{\"mtype\":\"-1\",\"primarydc\":\"dc2\",\"dc2\":\"localhost:" + port + "\"}");
        // The DMS client is cleared and the stored domain list now names dc2 before the link is
        // dropped.
        assertTrue(await(() -> DMSClient.getDmsClient() == null));
        assertTrue(ZcpAgentProperty.getDmsDomain().contains("\"dc2\""));
        // Closing the link triggers the reconnect; the new handshake has the configured id but no
        // i parameter, so no earlier session is resumed.
        agent.close();
        Map<String, List<String>> fresh = connects.poll(10, TimeUnit.SECONDS);
        assertNotNull(fresh);
        assertEquals(List.of("cfg-1"), fresh.get("zuid"));
        assertNull(fresh.get("i"));
    }

    @Test
    @Order(4)
    void temporaryBlockThenDropRightAfterAPongReconnectsOnlyAfterTheBlock() throws Exception {
        // Registering again returns the agent to ACTIVE after the AUTH_FAILED left by the second
        // test.
        send("{\"mtype\":\"0\",\"msg\":{\"uid\":\"u-2\",\"sid\":\"s-2\"}}");
        assertState(AgentStatus.ACTIVE);
        // a pong holds the agent's frame thread 10 s; the 660 and the drop are handled in order
        agent.writeAndFlush(new TextWebSocketFrame(""));
        // sync waits until the 660 frame is written, so it is queued behind the pong before the
        // link is closed.
        agent.writeAndFlush(new TextWebSocketFrame("{\"seq\":\"" + (++seq) + "\",\"mtype\":\"660\",\"b\":\"temporary\"}")).sync();
        agent.close();
        // No handshake arrives within 15 s, and the state is still the temporary block when the
        // wait ends.
        assertNull(connects.poll(15, TimeUnit.SECONDS));
        assertEquals(AgentStatus.DOS_TEMP.ordinal(), DMSStatusHandler.getAgentState());
    }
}
