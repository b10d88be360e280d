/*
 * Stand-in for the DMS messaging service that a ZCP agent keeps a websocket to (wss, /wsconnect).
 * It prints each agent that connects (its parameters and x-cluster header) and every frame the
 * agent sends, and sends the messages it is given to every connected agent. A message is JSON, one
 * message object or an array of them, given as one line on stdin or as a file put into
 * <dataDir>/outbox/ (sent once, then moved to <dataDir>/sent/); the line "close" instead closes
 * the connections, as the service does after it blocks an agent or goes down. A new connection
 * that carries the same key as an open one replaces it: the older one is closed, as the agent
 * expects when it resumes its session on a new connection.
 *
 *   java -cp casb.jar stub.dms.DmsServer <dataDir> <port>
 *
 * TLS uses a self-signed certificate for localhost, made on the first start and kept in
 * <dataDir>/server.p12; the agent trusts it through <dataDir>/truststore.p12 (password changeit)
 * given as javax.net.ssl.trustStore.
 */
package stub.dms;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DmsServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final AttributeKey<String> KEY = AttributeKey.valueOf("key");

    private final ChannelGroup agents = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DmsServer <dataDir> <port>");
            System.exit(2);
        }
        File dataDir = new File(args[0]);
        DmsServer server = new DmsServer();
        server.start(serverContext(dataDir), Integer.parseInt(args[1]));
        System.out.println("DMS stand-in on wss://localhost:" + args[1] + "/wsconnect, data folder " + dataDir.getAbsolutePath());
        Thread outbox = new Thread(() -> server.watchOutbox(new File(dataDir, "outbox"), new File(dataDir, "sent")), "outbox");
        outbox.setDaemon(true);
        outbox.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
            server.send(line);
        }
        Thread.currentThread().join();
    }

    /**
     * The certificate of the first start is kept, so the trust store given to the agent stays valid.
     */
    static SslContext serverContext(File dataDir) throws Exception {
        File serverStore = new File(dataDir, "server.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (serverStore.exists()) {
            try (FileInputStream in = new FileInputStream(serverStore)) {
                keyStore.load(in, PASSWORD);
            }
        } else {
            dataDir.mkdirs();
            SelfSignedCertificate cert = new SelfSignedCertificate("localhost");
            keyStore.load(null, null);
            keyStore.setKeyEntry("dms", cert.key(), PASSWORD, new Certificate[]{cert.cert()});
            try (FileOutputStream out = new FileOutputStream(serverStore)) {
                keyStore.store(out, PASSWORD);
            }
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("dms", cert.cert());
            try (FileOutputStream out = new FileOutputStream(new File(dataDir, "truststore.p12"))) {
                trustStore.store(out, PASSWORD);
            }
        }
        return SslContextBuilder.forServer((PrivateKey) keyStore.getKey("dms", PASSWORD), (X509Certificate) keyStore.getCertificate("dms"))
                .sslProvider(SslProvider.JDK).build();
    }

    void start(SslContext ssl, int port) throws InterruptedException {
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup(2)).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(ssl.newHandler(ch.alloc()), new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/wsconnect", null, true, 4 * 1024 * 1024, false, true), new AgentHandler());
                    }
                }).bind(port).sync();
    }

    void send(String message) {
        message = message.trim();
        if (message.equals("close")) {
            System.out.println("closing " + agents.size() + " agent connection(s)");
            agents.close();
        } else if (!message.isEmpty()) {
            agents.writeAndFlush(new TextWebSocketFrame(message));
            System.out.println("sent to " + agents.size() + " agent(s): " + message);
        }
    }

    private void watchOutbox(File outbox, File sent) {
        outbox.mkdirs();
        sent.mkdirs();
        while (true) {
            File[] files = outbox.listFiles(File::isFile);
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    try {
                        send(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                        Files.move(file.toPath(), new File(sent, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        System.out.println("cannot send " + file + ": " + e);
                    }
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private class AgentHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                WebSocketServerProtocolHandler.HandshakeComplete handshake = (WebSocketServerProtocolHandler.HandshakeComplete) evt;
                Map<String, List<String>> params = new QueryStringDecoder(handshake.requestUri()).parameters();
                String key = params.containsKey("key") ? params.get("key").get(0) : null;
                System.out.println("agent " + ctx.channel().remoteAddress() + " connected: params " + params
                        + (handshake.requestHeaders().contains("x-cluster") ? ", x-cluster " + handshake.requestHeaders().get("x-cluster") : ""));
                for (Channel older : agents) {
                    if (key != null && key.equals(older.attr(KEY).get())) {
                        System.out.println("closing the older connection " + older.remoteAddress() + " of the same key");
                        older.close();
                    }
                }
                ctx.channel().attr(KEY).set(key);
                agents.add(ctx.channel());
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            System.out.println("agent " + ctx.channel().remoteAddress() + " sent: " + frame.text());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (ctx.channel().hasAttr(KEY)) {
                System.out.println("agent " + ctx.channel().remoteAddress() + " disconnected");
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.out.println("connection " + ctx.channel().remoteAddress() + ": " + cause);
            ctx.close();
        }
    }
}
