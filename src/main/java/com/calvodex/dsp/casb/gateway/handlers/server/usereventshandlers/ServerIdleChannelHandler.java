/*
 * Closes a connection once an IdleStateEvent arrives. The upstream client channel is closed first
 * if a client was built, then the browser channel, and the idle event is consumed, not passed on.
 * Any other user event goes on down the pipeline. It shares the ServerPipeLineCache with
 * ServerBaseHandler, whose close listener then runs when the browser channel closes.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.usereventshandlers;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Closes the browser connection and its upstream once the "idle state handler" reports the
 * connection idle. Other user events pass on.
 */
public class ServerIdleChannelHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = Logger.getLogger("ProxyLogger");
    private ServerPipeLineCache pipeLineCache;

    public ServerIdleChannelHandler(ServerPipeLineCache pipeLineCache) {
        this.pipeLineCache = pipeLineCache;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            LOGGER.log(Level.FINE, "ServerIdleChannelHandler :: closing idle channel :: {0} :: {1}", new Object[]{pipeLineCache.getServerChannelId(), pipeLineCache.getHostAndPort()});
            // The client is still null if the connection went idle before any request built one.
            if (pipeLineCache.getClient() != null) {
                ProxyUtils.closeChannel(pipeLineCache.getClient().channel(), false, false);
            }
            ProxyUtils.closeChannel(ctx.channel(), false, true);
            return;
        }
        super.userEventTriggered(ctx, evt);
    }
}
