/*
 * Exposes the traffic counter of a Netty global traffic shaper, built with no limits and a check
 * interval of 0 (no periodic statistics), to the proxy session when the client channel registers.
 */
package com.calvodex.dsp.casb.gateway.handlers.client;

import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

public class ClientBandWidthHandler extends GlobalTrafficShapingHandler {

    private ProxyClientBootstrap bootstrap;

    public ClientBandWidthHandler(ProxyClientBootstrap clientBootstrap) {
        super(clientBootstrap.serverBootstrap().clientPrimaryEventGroup(), 0);
        this.bootstrap = clientBootstrap;
    }
    
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        // The session receives the counter before registration propagates, so later handlers can
        // read it through the session.
        this.bootstrap.session().setClientTrafficCounter(this.trafficCounter());
        super.channelRegistered(ctx);
    }

}
