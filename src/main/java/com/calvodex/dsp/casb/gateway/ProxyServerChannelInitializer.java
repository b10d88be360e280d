/*
 * Builds the Netty pipeline for each inbound client connection and offers static helpers that
 * later reshape a live pipeline. With every option on, inbound bytes pass the logger, PROXY
 * protocol handler, bandwidth handler, traffic counter, HTTP codec and aggregator, then the idle,
 * base, upgrade, request and exception handlers. The proxy handlers share one ServerPipeLineCache
 * created per connection. enableServerSsl later inserts TLS right after the bandwidth handler, and
 * enableTunneling strips HTTP decoding so traffic then flows as raw bytes.
 */
package com.calvodex.dsp.casb.gateway;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.gateway.handlers.server.LogHandler;
import com.calvodex.dsp.casb.gateway.handlers.server.ProxyProtocolHandler;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerBandWidthHandler;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerBaseHandler;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerExceptionHandler;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerRequestHandler;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerTrafficCounter;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerUpgradeAdapter;
import com.calvodex.dsp.casb.gateway.handlers.server.usereventshandlers.ServerIdleChannelHandler;
import com.calvodex.dsp.casb.gateway.portal.MonitorChannelEnum;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;
import com.calvodex.dsp.casb.utils.LoggerExt;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

public class ProxyServerChannelInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * Shorter check interval when the monitor channel is enabled
     */
    private static final Long DEFAULT_CHECK_INTERVAL = MonitorChannelEnum.isMonitorChannelEnabled() ? 10*1000L : 60*1000L;

    private ProxyServerBootstrap serverBootstrap;
    /**
     * One instance is built per initializer and the same object is added to every connection's
     * pipeline, so any state it keeps spans all connections.
     */
    private ServerBandWidthHandler bandWidthHandler;

    public ProxyServerChannelInitializer(ProxyServerBootstrap serverBootstrap, EventLoopGroup bossEventLoopGroup, Long checkInterval) {
        bandWidthHandler = new ServerBandWidthHandler(serverBootstrap, bossEventLoopGroup, checkInterval);
        this.serverBootstrap = serverBootstrap;
    }

    public ProxyServerChannelInitializer(EventLoopGroup bossEventLoopGroup, ProxyServerBootstrap bootstrap) {
        this(bootstrap, bossEventLoopGroup, DEFAULT_CHECK_INTERVAL);
    }

    @Override
    public void initChannel(SocketChannel socketChannel) throws Exception {
        ChannelPipeline pipeline = socketChannel.pipeline();
        // It is at the head only for now: the PROXY protocol handler and the logger are also added
        // with addFirst later, so they end up in front of it.
        pipeline.addFirst("server bandwidth", bandWidthHandler);
        ServerPipeLineCache serverPipeLineCache = new ServerPipeLineCache(serverBootstrap);
        // Creates the connection's Session when the channel becomes active, before "Base Handler"
        // uses it. "ssl" goes in ahead of it, so it counts the plain bytes of each request.
        pipeline.addLast("server traffic counter", new ServerTrafficCounter(serverPipeLineCache));
        // Caps the request line at 6,144 bytes, the header block at 16,384 bytes and each content
        // chunk at 8,192 bytes.
        pipeline.addLast("codec", new HttpServerCodec(6 * 1024, 16 * 1024, 8 * 1024));
        if (serverBootstrap.isAggregatorEnabled()) {
            pipeline.addLast("aggregator", new HttpObjectAggregator(serverBootstrap.aggregatorMaxContentLength()));
        }

        if (serverBootstrap.isProcessProxyProtocolEnabled()) {
            // Sits ahead of the bandwidth handler, and so ahead of any TLS added later, so the
            // PROXY header is read from the raw stream.
            pipeline.addFirst("proxy protocol handler", new ProxyProtocolHandler(serverPipeLineCache));
        }

        // Reader and writer idle checks are off (0). An all-idle event fires after the configured
        // seconds with no reads or writes, and "idle state listener" further down handles it.
        pipeline.addLast("idle state handler", new IdleStateHandler(0, 0, AgentProperty.getIdleConnectionTimeOutInSeconds()));

        pipeline.addLast("Base Handler", new ServerBaseHandler(serverPipeLineCache));

        pipeline.addLast("header parser", new ServerUpgradeAdapter(serverPipeLineCache));

        pipeline.addLast("Request Handler", new ServerRequestHandler(serverPipeLineCache));

        pipeline.addLast("idle state listener", new ServerIdleChannelHandler(serverPipeLineCache));

        pipeline.addLast("exception handler", new ServerExceptionHandler(serverPipeLineCache));

        if(LoggerExt.isLogLevelAll){
            pipeline.addFirst("proxy server logger", new LogHandler());
        }

    }

    /**
     * Runs if the initializer itself hits an error while still in the pipeline, such as
     * initChannel throwing. It prints the trace and closes the channel, and an interrupt during
     * the close is only printed.
     */
    public void exceptionCaught(ChannelHandlerContext serverCtx, Throwable cause) throws Exception {
        cause.printStackTrace();
        try {
            ProxyUtils.closeChannel(serverCtx.channel(), false, false);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    public static void enableServerSsl(ChannelHandlerContext serverCtx, ProxyServerBootstrap serverBootstrap, ProxyClient client) throws Exception {
        if (serverCtx.channel().isActive() && serverCtx.pipeline().get("ssl") == null) {
            final SslHandler sslHandler = serverBootstrap.serverSslProvider().getSSLHandler(client.getBootstrap());
            // Placing it after "server bandwidth" puts it behind the PROXY protocol handler and in
            // front of the traffic counter and codec. That name must still be in the pipeline, or
            // addAfter throws.
            serverCtx.pipeline().addAfter("server bandwidth", "ssl", sslHandler);
        }
    }

    public static void enableTunneling(ChannelHandlerContext serverCtx) {
        // remove the HttpCodec and keep others, so that request/response pass through as is in bytes

        serverCtx.pipeline().remove("codec");
        // The aggregator exists only if it was enabled at init, so it is looked up before removal.
        // "codec" must still be present, because remove by name throws when the handler is
        // missing.
        if (serverCtx.pipeline().get("aggregator") != null) {
            serverCtx.pipeline().remove("aggregator");
        }
    }


}
