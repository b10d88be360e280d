/*
 * Opens the outbound side of one client connection through the proxy chain and, for HTTPS, runs
 * the CONNECT handshake. The event loop group and chain are static and shared, so
 * setupEventLoopGroup and setupProxyChain must run before any startProxyClient. Each instance
 * keeps the proxy it used, its channel, the request type BClientHandler reads, and connectLock,
 * through which BClientHandler signals an accepted CONNECT. BServerHandler calls startProxyClient
 * first, then sendConnectRequestToChain for CONNECT.
 */
package com.calvodex.dsp.casb.backupgateway;

import com.calvodex.dsp.casb.backupgateway.chain.BPacProxyUtils;
import com.calvodex.dsp.casb.backupgateway.chain.BProxyChain;
import com.calvodex.dsp.casb.backupgateway.utils.BCasbConstants;
import com.calvodex.dsp.casb.backupgateway.utils.BHostAndPort;
import com.calvodex.dsp.casb.backupgateway.utils.BHostPortAndProxy;
import com.calvodex.dsp.casb.backupgateway.utils.ProxyRequestType;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ConnectTimeoutException;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpRequest;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BProxyClient {

    private static final Logger LOGGER = Logger.getLogger(BProxyClient.class.getName());

    private static EventLoopGroup clientEventLoopGroup;

    private static BProxyChain proxyChain;

    /**
     * Left at the entry last tried by startProxyClient, successful or not, and compared with the
     * destination by sendConnectRequestToChain.
     */
    public BHostPortAndProxy proxyChainHostAndPort;

    public Channel outboundChannel;

    public ProxyRequestType reqType;

    public Semaphore connectLock = new Semaphore(1);

    public static void setupEventLoopGroup(int nThreads) {
        clientEventLoopGroup = new NioEventLoopGroup(nThreads);

    }

    public static void setupProxyChain(BProxyChain chain) {
        proxyChain = chain;
    }

    public static void shutDownEventLoopGroup() throws Exception {

        if (clientEventLoopGroup != null) {

            // Blocks until the group has terminated; before any setup this does nothing.
            clientEventLoopGroup.shutdownGracefully().sync();
        }
    }

    public Channel startProxyClient(BHostAndPort hostAndPort, Channel inboundChannel) throws Exception {

        Bootstrap clienBootstrap = new Bootstrap();

        clienBootstrap.group(clientEventLoopGroup)
            .channel(NioSocketChannel.class)
            .handler(new BClientChannelInitializer(inboundChannel, this));

        // Candidates are tried in list order; an empty list skips the loop and returns null
        // without throwing.
        List<BHostPortAndProxy> proxyChainHostAndPorts = proxyChain.getProxyConfig(hostAndPort.toString(),
            hostAndPort);

        boolean isScriptBasedProxy = proxyChain.proxyChainType.isScriptBasedProxy();

        BPacProxyUtils pacProxyUtils = proxyChain.getPacProxyUtils();

        Exception exception = null;

        for (int i = 0; i < proxyChainHostAndPorts.size(); i++) {
            proxyChainHostAndPort = proxyChainHostAndPorts.get(i);
            LOGGER.log(Level.FINE, "Trying {0}th proxy out of {1} proxies :: Current Proxy - {2} :: for request - {3}",
                new Object[]{i, proxyChainHostAndPorts.size(), proxyChainHostAndPort.hostAndPort(), hostAndPort});
            try {
                // Without a script-based chain, the first proxy that accepts the TCP connection
                // wins and no status is recorded.
                if (!isScriptBasedProxy) {
                    this.outboundChannel = clienBootstrap.connect(
                        proxyChainHostAndPort.hostAndPort().host(),
                        proxyChainHostAndPort.hostAndPort().port()).sync().channel();
                    break;
                } else {
                    // the last proxy is always tried, even if it was marked unreachable before
                    if (pacProxyUtils.checkIsConnectable(proxyChainHostAndPort) || i == proxyChainHostAndPorts.size()-1) {
                        this.outboundChannel = clienBootstrap.connect(
                            proxyChainHostAndPort.hostAndPort().host(),
                            proxyChainHostAndPort.hostAndPort().port()).sync().channel();
                        pacProxyUtils.updateConnectableStatus(proxyChainHostAndPort, true);
                        break;
                    }
                }
            } catch (Exception ex) {
                exception = ex;
                if (isScriptBasedProxy) {
                    // A failed connect marks the proxy so later script-based lookups skip it
                    // unless it is the last candidate.
                    pacProxyUtils.updateConnectableStatus(proxyChainHostAndPort, false);
                }
                LOGGER.log(Level.FINE, "startProxyClient failed :: Exception - {0} :: Proxy - {1}",
                    new Object[]{ex.getMessage(), proxyChainHostAndPort.hostAndPort()});
            }
        }

        // Throws only when nothing connected: with three candidates, two failures then a success
        // return the third channel, while three failures rethrow the third exception.
        if (exception != null && outboundChannel == null) {
            throw exception;
        }

        return this.outboundChannel;
    }

    public void sendConnectRequestToChain(HttpRequest req, BHostAndPort hostAndPort) throws Exception {

        // When the chosen entry is the destination itself, the socket already reaches it, so no
        // CONNECT is sent.
        if (this.proxyChainHostAndPort.hostAndPort().toString().equals(hostAndPort.toString())) {
            return;
        }

        // Permits go from 1 to 0 here; BClientHandler's release on a 200 makes 1, tryAcquire takes
        // it back to 0, and the last release restores 1. A timeout leaves 0.
        connectLock.acquire();

        // sync waits only for the write and rethrows its failure; the reply is read on the client
        // event loop while this thread blocks below.
        ChannelFuture f = this.outboundChannel.writeAndFlush(req);
        f.addListener(new ChannelFutureListener() {
            public void operationComplete(ChannelFuture future) throws Exception {

                if (!future.isSuccess()) {
                    future.cause().printStackTrace();
                }
            }
        }).sync();

        // released by BClientHandler once the chain answers the CONNECT with 200
        if (!connectLock.tryAcquire(BCasbConstants.HTTPS_CONNECT_TIME_OUT, TimeUnit.SECONDS)) {
            throw new ConnectTimeoutException(req.uri());
        }

        connectLock.release();

    }
}
