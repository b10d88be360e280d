package com.calvodex.dsp.casb.gateway.handlers.server;

import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.haproxy.HAProxyMessage;

import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * This channel handler is used to read the proxy protocol message and once
 * the message is read it removes itself from the pipeline.
 *
 */
public class ProxyProtocolMessageChannelHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = Logger.getLogger(ProxyProtocolMessageChannelHandler.class.getName());

    private ServerPipeLineCache serverPipeLineCache;

    /**
     * Creates a handler that reads the proxy protocol header message.
     *
     * SourceAddress represents the source IP address of the original client
     * and SourcePort represents the source port of the original client.
     *
     *
     * @param serverPipeLineCache - the cache whose session receives the
     * source IP address and source port, so that the other handlers in the
     * pipeline can fetch them.
     */
    public ProxyProtocolMessageChannelHandler(ServerPipeLineCache serverPipeLineCache) {
        this.serverPipeLineCache = serverPipeLineCache;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        //The proxy protocol message is sent first on the connection, so it is read here
        if (msg instanceof HAProxyMessage) {
            HAProxyMessage proxyMsg = (HAProxyMessage) msg;
            //set the source address and port to server pipeline cache
            if (proxyMsg.sourceAddress() != null) {

                String sourceIp = proxyMsg.sourceAddress();

                int sourcePort = proxyMsg.sourcePort();
                this.serverPipeLineCache.session().withRemoteAddress(InetAddress.getByName(sourceIp), sourcePort);
            }

            ProxyUtils.free(proxyMsg);
        }

        //Once removed from the pipeline, all incoming content goes to the next handler
        ctx.pipeline().remove(this);

    }

}
