/*
 * Waits in the server pipeline for a ProxyHttpConnectCompletionEvent and acts on the first one. A
 * successful event starts the SSL handshake when the target host is intercepted, or a tunnel
 * otherwise. A failed one marks the client FAILED, records a connect error with the event's cause
 * and answers the browser side.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.usereventshandlers;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.gateway.ProxyClient;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.server.listener.SslHandshakeCompletionListener;
import com.calvodex.dsp.casb.gateway.handlers.server.userevents.ProxyHttpConnectCompletionEvent;
import com.calvodex.dsp.casb.gateway.handlers.server.userevents.UserEvent;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class ServerHttpConnectHandler extends ChannelInboundHandlerAdapter {

    private ServerPipeLineCache pipeLineCache;

    public ServerHttpConnectHandler(ServerPipeLineCache pipeLineCache) {
        this.pipeLineCache = pipeLineCache;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof ProxyHttpConnectCompletionEvent) {
            UserEvent connectCompEvent = (ProxyHttpConnectCompletionEvent) evt;
            ProxyClient client = pipeLineCache.getClient();
            if (connectCompEvent.isSuccess()) {
                if (pipeLineCache.interceptSSL(pipeLineCache.getHostAndPort())) {
                    client.handleSsl().addListener(new SslHandshakeCompletionListener(pipeLineCache));
                } else {
                    client.handleTunneling();
                }
            } else {
                Throwable failureCause = connectCompEvent.getFailureCause();
                client.setCurrentState(ProxyClient.ProxyClientState.FAILED);
                client.getBootstrap().session().failureReason(CPErrorPageDetails.CONNECT_ERROR, "", failureCause);
                // Intercepted sessions still take the connection-established path so that SSL
                // handling can run; all others receive a gateway timeout.
                if (pipeLineCache.interceptSSL()) {
                    ProxyUtils.sendConnectEstablishedAndHandleSSL(pipeLineCache);
                } else {
                    ProxyUtils.sendGatewayTimeoutResponse(ctx);
                }
            }
            // The handler removes itself after the first completion event, so later events pass
            // through untouched. Every event, handled or not, is still forwarded via super.
            ctx.pipeline().remove(this);
        }
        super.userEventTriggered(ctx, evt);
    }

}
