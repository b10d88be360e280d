/*
 * Sets up each outbound connection's pipeline: HttpClientCodec, then BClientHandler relaying to
 * the client's channel, then BExceptionHandler closing the channel on any error.
 */
package com.calvodex.dsp.casb.backupgateway;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;

public class BClientChannelInitializer extends ChannelInitializer<SocketChannel> {

    Channel inboundChannel;
    BProxyClient proxyClient;

    public BClientChannelInitializer(Channel inboundChannel, BProxyClient client) {

        this.inboundChannel = inboundChannel;
        this.proxyClient = client;
    }

    @Override
    public void initChannel(SocketChannel ch) {

        ch.pipeline().addLast("HTTPCODEC", new HttpClientCodec());
        // BServerHandler removes this handler by the name BASEHANDLER before closing an outbound
        // channel it replaces.
        ch.pipeline().addLast("BASEHANDLER", new BClientHandler(inboundChannel, proxyClient));
        ch.pipeline().addLast("EXCEPTIONHANDLER", new BExceptionHandler());
    }

}
