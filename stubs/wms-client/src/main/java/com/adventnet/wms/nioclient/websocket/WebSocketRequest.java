/*
 * Stand-in for the WMS client library's websocket request (com.adventnet.wms.nioclient.websocket),
 * written from the calls in DMSClient and DMSEventHandler, on Netty. connect() opens the socket
 * (through the HTTP proxy when one is set, with TLS for wss) and returns; the outcome reaches the
 * listener: onConnect, then onSubmit once the websocket upgrade is accepted (onSubmitError when it
 * is refused), onResponse for each text frame (empty ones only with setNotifyEmptyFrame), a ping
 * every ping interval (onPingSent, onPongReceived), onReadTimeout when nothing arrives for three
 * ping intervals, onResponseError on a broken frame, and onConnectError or onDisconnect when the
 * connection fails or is lost (onDisconnect after the frames read before it are handled). A close()
 * asked for by the caller gives no callback.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.HttpResponse;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.resolver.NoopAddressResolverGroup;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

public class WebSocketRequest extends HttpRequestWrapper {

    private static final Logger LOGGER = Logger.getLogger(WebSocketRequest.class.getName());
    private static final int MAX_FRAME = 4 * 1024 * 1024;

    private final String host;
    private final int port;
    private final boolean secure;
    private final HttpRequestEventListener listener;
    private final EventExecutor dataProcessor = NIONetDataProcessor.getProcessors().next();
    private final EventExecutor eventDispatcher = EventDispatcher.getDispatchers().next();
    private final Map<String, String> params = new LinkedHashMap<>();
    private final HttpHeaders headers = new DefaultHttpHeaders();
    private boolean pingFrame;
    private boolean notifyEmptyFrame;
    private int pingInterval;
    private String requestURI = "/";
    private String proxyHost;
    private Integer proxyPort;
    private String proxyUser;
    private String proxyPwd;
    private volatile Channel channel;
    private volatile boolean open;
    private volatile boolean ended;
    private volatile HttpResponse response;

    /**
     * The host may carry the scheme (wss:// or ws://) and a port; a port in the host wins over the
     * port argument.
     */
    public WebSocketRequest(String host, int port, HttpRequestEventListener listener) {
        URI uri = URI.create(host.contains("://") ? host : "wss://" + host);
        this.secure = !"ws".equalsIgnoreCase(uri.getScheme());
        this.host = uri.getHost();
        this.port = uri.getPort() != -1 ? uri.getPort() : port;
        this.listener = listener;
    }

    public void invokePingFrame(boolean pingFrame) {
        this.pingFrame = pingFrame;
    }

    public void setNotifyEmptyFrame(boolean notifyEmptyFrame) {
        this.notifyEmptyFrame = notifyEmptyFrame;
    }

    public void setPingInterval(int seconds) {
        this.pingInterval = seconds;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public void setProxy(String host, Integer port, String user, String pwd) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyUser = user;
        this.proxyPwd = pwd;
    }

    public void addParam(String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    @Override
    public String getCompleteHost() {
        return host + ":" + port;
    }

    @Override
    public HttpResponse getResponse() {
        return response;
    }

    public void connect() throws Exception {
        if (secure && !SSLManager.isValidDomain(host)) {
            throw new SSLException("WMS - " + host + " is not one of the valid domains");
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        URI uri = new URI((secure ? "wss://" : "ws://") + getCompleteHost() + requestURI + query);
        WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, true, headers, MAX_FRAME);
        Bootstrap bootstrap = new Bootstrap().group(SelectorPoolFactory.getPool(port)).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        if (proxyHost != null) {
                            InetSocketAddress proxy = new InetSocketAddress(proxyHost, proxyPort);
                            pipeline.addLast(proxyUser != null ? new HttpProxyHandler(proxy, proxyUser, proxyPwd == null ? "" : proxyPwd) : new HttpProxyHandler(proxy));
                        }
                        if (secure) {
                            SslHandler ssl = SSLManager.getClientContext().newHandler(ch.alloc(), host, port);
                            SSLParameters sslParameters = ssl.engine().getSSLParameters();
                            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                            ssl.engine().setSSLParameters(sslParameters);
                            pipeline.addLast(ssl);
                        }
                        pipeline.addLast(new HttpClientCodec(), new HttpObjectAggregator(MAX_FRAME));
                        if (pingInterval > 0) {
                            pipeline.addLast(new IdleStateHandler(pingInterval * 3, 0, 0));
                        }
                        pipeline.addLast(new FrameHandler(handshaker));
                    }
                });
        if (proxyHost != null) {
            bootstrap.resolver(NoopAddressResolverGroup.INSTANCE);
        }
        ChannelFuture future = bootstrap.connect(InetSocketAddress.createUnresolved(host, port));
        channel = future.channel();
        future.addListener(f -> {
            if (!f.isSuccess()) {
                connectFailed(f.cause());
            }
        });
    }

    public boolean isClosed() {
        return channel == null || !channel.isOpen();
    }

    public void close() {
        ended = true;
        Channel ch = channel;
        if (ch != null) {
            if (open && ch.isActive()) {
                ch.writeAndFlush(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
            } else {
                ch.close();
            }
        }
    }

    /**
     * A write after the connection is lost is dropped: the loss reaches the listener as
     * onDisconnect, after the frames read before it.
     */
    public void write(String data) throws IOException {
        Channel ch = channel;
        if (!open || ch == null) {
            throw new IOException("WMS - the websocket to " + getCompleteHost() + " is not open");
        }
        ch.writeAndFlush(new TextWebSocketFrame(data));
    }

    private void connectFailed(Throwable cause) {
        LOGGER.log(Level.INFO, "WMS - connect to {0} failed: {1}", new Object[]{getCompleteHost(), String.valueOf(cause)});
        end(l -> l.onConnectError(WebSocketRequest.this));
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Gives the one final callback of this request, unless the caller closed it.
     */
    private void end(Consumer<HttpRequestEventListener> callback) {
        if (!ended) {
            ended = true;
            dispatchEvent(callback);
        }
    }

    private void dispatchEvent(Consumer<HttpRequestEventListener> callback) {
        eventDispatcher.execute(() -> callback.accept(listener));
    }

    private void dispatchData(Runnable callback) {
        dataProcessor.execute(callback);
    }

    private class FrameHandler extends SimpleChannelInboundHandler<Object> {

        private final WebSocketClientHandshaker handshaker;
        private ScheduledFuture<?> pinger;

        FrameHandler(WebSocketClientHandshaker handshaker) {
            this.handshaker = handshaker;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            dispatchEvent(l -> l.onConnect(WebSocketRequest.this));
            handshaker.handshake(ctx.channel());
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
            if (!handshaker.isHandshakeComplete()) {
                try {
                    handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.INFO, "WMS - websocket upgrade refused by {0}: {1}", new Object[]{getCompleteHost(), e.getMessage()});
                    end(l -> l.onSubmitError(WebSocketRequest.this));
                    ctx.close();
                    return;
                }
                open = true;
                if (pingFrame && pingInterval > 0) {
                    pinger = ctx.executor().scheduleAtFixedRate(() -> {
                        ctx.writeAndFlush(new PingWebSocketFrame());
                        dispatchData(() -> listener.onPingSent(WebSocketRequest.this));
                    }, pingInterval, pingInterval, TimeUnit.SECONDS);
                }
                dispatchEvent(l -> l.onSubmit(WebSocketRequest.this));
            } else if (msg instanceof TextWebSocketFrame) {
                String text = ((TextWebSocketFrame) msg).text();
                if (!text.isEmpty() || notifyEmptyFrame) {
                    dispatchData(() -> {
                        response = new HttpResponse(text);
                        listener.onResponse(WebSocketRequest.this);
                    });
                }
            } else if (msg instanceof PongWebSocketFrame) {
                byte[] data = ByteBufUtil.getBytes(((PongWebSocketFrame) msg).content());
                dispatchData(() -> listener.onPongReceived(WebSocketRequest.this, data));
            } else if (msg instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content().retain()));
            } else if (msg instanceof CloseWebSocketFrame) {
                ctx.close();
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                dispatchEvent(l -> l.onReadTimeout(WebSocketRequest.this));
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        public void channelWritabilityChanged(ChannelHandlerContext ctx) {
            if (open && ctx.channel().isWritable()) {
                dispatchData(() -> listener.onWriteRefill(WebSocketRequest.this));
            }
            ctx.fireChannelWritabilityChanged();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            if (!open) {
                connectFailed(cause);
            } else {
                LOGGER.log(Level.INFO, "WMS - error on the websocket to {0}: {1}", new Object[]{getCompleteHost(), String.valueOf(cause)});
                end(l -> l.onResponseError(WebSocketRequest.this));
                ctx.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (pinger != null) {
                pinger.cancel(false);
            }
            if (open) {
                // Queued behind the frames already read, so the listener handles them first.
                dispatchData(() -> end(l -> l.onDisconnect(WebSocketRequest.this)));
            } else {
                end(l -> l.onConnectError(WebSocketRequest.this));
            }
        }
    }
}
