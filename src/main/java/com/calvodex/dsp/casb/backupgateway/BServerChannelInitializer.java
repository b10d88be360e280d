/*
 * Sets up each accepted client connection: HttpServerCodec decodes requests, then a
 * BServerHandler, then BExceptionHandler.
 */
package com.calvodex.dsp.casb.backupgateway;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

public class BServerChannelInitializer extends ChannelInitializer<SocketChannel> {


    public BServerChannelInitializer() {}

    @Override
    public void initChannel(SocketChannel ch) {

        ch.pipeline().addLast("HTTPCODEC", new HttpServerCodec());
        // A new handler per connection, because BServerHandler keeps that connection's channels
        // and client in fields.
        ch.pipeline().addLast("BASEHANDLER", new BServerHandler());
        ch.pipeline().addLast("EXCEPTIONHANDLER", new BExceptionHandler());
    }

}
