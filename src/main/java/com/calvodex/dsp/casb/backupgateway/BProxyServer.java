/*
 * Starts the gateway's listening side: binds the configured port on the static server event loop
 * group, which must be set up first, and hands each accepted connection to
 * BServerChannelInitializer.
 */
package com.calvodex.dsp.casb.backupgateway;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BProxyServer {

    private static final Logger LOGGER = Logger.getLogger(BProxyServer.class.getName());
    /**
     * One group serves both the listener and accepted connections, since group is given a single
     * argument.
     */
    private static EventLoopGroup serverEventLoopGroup;

    private int port;

    public Channel serverChannel;

    public BProxyServer(int port) {
        this.port = port;
    }

    public static void setupEventLoopGroup(int nThreads) {
        serverEventLoopGroup = new NioEventLoopGroup(nThreads);
    }

    public static void shutDownEventLoopGroup() throws Exception {

        if (serverEventLoopGroup != null) {
            serverEventLoopGroup.shutdownGracefully().sync();
        }
    }

    public void startBackupProxyServer() throws Exception {

        ServerBootstrap bServerBootstrap = new ServerBootstrap();

        ChannelFuture f = bServerBootstrap.group(serverEventLoopGroup).channel(NioServerSocketChannel.class)
            .childHandler(new BServerChannelInitializer())
            .bind(port).sync();

        // Kept so callers can wait on or close the listener; the method returns once bound, and
        // sync rethrows a bind failure.
        serverChannel = f.channel();

        LOGGER.log(Level.INFO, "Proxy Server started in port : {0}",  new Object[]{port});

    }

}
