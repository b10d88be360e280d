/*
 * Builds the Netty pipeline for each channel on which the proxy acts as an HTTP client, and
 * provides static helpers that reshape that pipeline while it is live. initChannel installs the
 * bandwidth handler first. It then adds the HAProxy encoder and proxy protocol handler when the
 * bootstrap asks for them, followed by the HTTP codec, an optional aggregator, and the header
 * filter, base, response and exception handlers in that order. The helpers find handlers by the
 * names given here, so renaming any handler in initChannel breaks enableClientSsl, enableTunneling
 * and removeOldAndAddNewHttpClientCodec.
 */
package com.calvodex.dsp.casb.gateway;

import com.calvodex.dsp.casb.gateway.handlers.client.ClientBandWidthHandler;
import com.calvodex.dsp.casb.gateway.handlers.client.ClientBaseHandler;
import com.calvodex.dsp.casb.gateway.handlers.client.ClientExceptionHandler;
import com.calvodex.dsp.casb.gateway.handlers.client.ClientHeaderFilter;
import com.calvodex.dsp.casb.gateway.handlers.client.ClientProxyProtocolHandler;
import com.calvodex.dsp.casb.gateway.handlers.client.ClientResponseHandler;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.haproxy.HAProxyMessageEncoder;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslHandler;

public class ProxyClientChannelInitializer extends ChannelInitializer<SocketChannel> {

    private ProxyClientBootstrap bootstrap;

    /**
     * Shared by initChannel and removeOldAndAddNewHttpClientCodec, so a rebuilt codec keeps the
     * same limits: a 6144-byte initial line, 16384-byte headers and 8192-byte chunks.
     */
    private static final int HTTPMAXINITIALLINELENGTH = 6 * 1024; //6 kb
    private static final int HTTPMAXHEADERSIZE = 16 * 1024;       //16 kb
    private static final int HTTPMAXCHUNCKSIZE = 8 * 1024;        //8 kb

    public ProxyClientChannelInitializer(ProxyClientBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        // addFirst keeps the bandwidth handler nearest the socket, so it counts every byte,
        // including TLS records once enableClientSsl places ssl directly after it.
        socketChannel.pipeline().addFirst("client bandwidth", new ClientBandWidthHandler(bootstrap));
        if (bootstrap.isSendProxyProtocolEnabled()) {
            socketChannel.pipeline().addLast("proxy message encoder", HAProxyMessageEncoder.INSTANCE);
            socketChannel.pipeline().addLast("client proxy protocol handler", new ClientProxyProtocolHandler(bootstrap));
        }
        socketChannel.pipeline().addLast("codec", new HttpClientCodec(HTTPMAXINITIALLINELENGTH, HTTPMAXHEADERSIZE, HTTPMAXCHUNCKSIZE));
        // The aggregator setting comes from the server bootstrap, not this one. When the
        // aggregator is present it sits directly after the codec, and
        // removeOldAndAddNewHttpClientCodec relies on that position.
        if (bootstrap.serverBootstrap().isAggregatorEnabled()) {
            socketChannel.pipeline().addLast("aggregator", new HttpObjectAggregator(bootstrap.serverBootstrap().aggregatorMaxContentLength()));
        }
        socketChannel.pipeline().addLast("header filter", new ClientHeaderFilter(bootstrap));
        socketChannel.pipeline().addLast("Base Handler", new ClientBaseHandler(bootstrap));
        socketChannel.pipeline().addLast("Response Handler", new ClientResponseHandler(bootstrap));
        socketChannel.pipeline().addLast("exception handler", new ClientExceptionHandler(bootstrap));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext clientCtx, Throwable cause) throws Exception {
        // Any exception raised during setup is printed and the channel is closed. closeChannel
        // declares InterruptedException, which is only printed.
        cause.printStackTrace();
        try {
            ProxyUtils.closeChannel(clientCtx.channel(),false,false);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Common Methods">
    public static void enableClientSsl(Channel clientChannel, SslHandler sslHandler) {
        // TLS is placed between the bandwidth handler and every later handler, then the codec is
        // replaced so HTTP decoding starts fresh on the decrypted stream. The codec must still be
        // in the pipeline.
        clientChannel.pipeline().addAfter("client bandwidth", "ssl", sslHandler);
        removeOldAndAddNewHttpClientCodec(clientChannel);
    }

    public static void enableTunneling(Channel clientChannel) {
        // Without the codec, later handlers receive raw bytes instead of HTTP objects.
        // remove(String) throws NoSuchElementException if the codec was already removed.
        clientChannel.pipeline().remove("codec");
    }

    /**
     * Puts a new codec back where initChannel placed it: before the aggregator when one exists,
     * otherwise before the header filter. Both the old codec and the header filter must be
     * present, or Netty throws NoSuchElementException.
     */
    public static void removeOldAndAddNewHttpClientCodec(Channel clientChannel) {
        clientChannel.pipeline().remove("codec");
        ChannelHandler clientCodec = new HttpClientCodec(HTTPMAXINITIALLINELENGTH, HTTPMAXHEADERSIZE, HTTPMAXCHUNCKSIZE);
        if (clientChannel.pipeline().get("aggregator") != null) {
            clientChannel.pipeline().addBefore("aggregator", "codec", clientCodec);
        } else {
            clientChannel.pipeline().addBefore("header filter", "codec", clientCodec);
        }
    }
    //</editor-fold>
}
