/*
 * Relays what the upstream connection reads back to the client's channel. While the client's type
 * is HTTPS and messages are still decoded HTTP objects, they are the chain's answer to CONNECT. A
 * 200 status releases connectLock to wake sendConnectRequestToChain, and every such object is
 * freed rather than relayed. Once the codec is removed, raw buffers take the relay path.
 */
package com.calvodex.dsp.casb.backupgateway;

import com.calvodex.dsp.casb.backupgateway.utils.BProxyUtils;
import com.calvodex.dsp.casb.backupgateway.utils.ProxyRequestType;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.util.ReferenceCountUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BClientHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = Logger.getLogger(BProxyClient.class.getName());

    Channel inboundChannel;
    BProxyClient proxyClient;

    public BClientHandler(Channel inboundChannel, BProxyClient client) {

        this.inboundChannel = inboundChannel;
        this.proxyClient = client;
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {

        if (proxyClient.reqType == ProxyRequestType.HTTPS && msg instanceof HttpObject) {

            if (msg instanceof HttpResponse) {

                HttpResponse res = (HttpResponse) msg;

                int responseStatusCode = res.status().code();

                LOGGER.log(Level.FINE, "Received Http Response code {0} for HTTP.CONNECT",
                    new Object[]{responseStatusCode});

                // the upstream proxy accepted the CONNECT, wake up the waiting sender
                if (responseStatusCode == 200) {

                    proxyClient.connectLock.release();
                }
            }

            // Any other status skips the release, so the sender's tryAcquire runs out its timeout
            // and throws; either way the message is freed here because nothing else consumes it.
            ReferenceCountUtil.release(msg);
            return;
        }

        if (inboundChannel != null && inboundChannel.isActive()) {

            inboundChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {

                    if (!future.isSuccess()) {

                        future.cause().printStackTrace();
                    }
                }
            });
        } else {
            // Nothing will consume the message once the client channel is gone, so its reference
            // is dropped to avoid a leak.
            ReferenceCountUtil.release(msg);
        }

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The upstream closing ends the client's connection too.
        BProxyUtils.closeChannel(inboundChannel);
    }
}
