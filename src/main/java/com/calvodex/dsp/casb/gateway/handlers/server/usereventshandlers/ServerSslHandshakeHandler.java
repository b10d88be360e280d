/*
 * Waits for the first SslHandshakeCompletionEvent and then calls
 * sendConnectEstablishedAndHandleSSL. It then removes itself, and every event continues down the
 * pipeline.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.usereventshandlers;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.server.userevents.SslHandshakeCompletionEvent;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class ServerSslHandshakeHandler extends ChannelInboundHandlerAdapter{

    private ServerPipeLineCache pipeLineCache;

    public ServerSslHandshakeHandler(ServerPipeLineCache pipeLineCache) {
        this.pipeLineCache = pipeLineCache;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if ( evt instanceof SslHandshakeCompletionEvent){
            // The event's success flag is not read: both outcomes reach this call, since
            // SslHandshakeCompletionListener has already set the client state and the session
            // failure reason.
            ProxyUtils.sendConnectEstablishedAndHandleSSL(pipeLineCache);
            ctx.pipeline().remove(this);
        }
        super.userEventTriggered(ctx, evt);
    }

}
