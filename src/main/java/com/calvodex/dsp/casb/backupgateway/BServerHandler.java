/*
 * Handles one client connection: each decoded request names a destination, a BProxyClient opens an
 * outbound channel for it through the proxy chain, and messages are relayed there while
 * BClientHandler relays replies back. Plain HTTP channels are reused for the same host and port
 * and replaced when it changes. A CONNECT switches to HTTPS: once accepted, both HTTP codecs are
 * removed and raw bytes flow both ways.
 */
package com.calvodex.dsp.casb.backupgateway;

import com.calvodex.dsp.casb.backupgateway.utils.BHostAndPort;
import com.calvodex.dsp.casb.backupgateway.utils.BProxyUtils;
import com.calvodex.dsp.casb.backupgateway.utils.ProxyRequestType;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.ReferenceCountUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BServerHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = Logger.getLogger(BServerHandler.class.getName());

    private Channel inboundChannel;

    private Channel outboundChannel;

    private BProxyClient proxyClient;

    private BHostAndPort outboundHostAndPort;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {

        inboundChannel = ctx.channel();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx ) {

        // The client closing ends the upstream connection as well.
        BProxyUtils.closeChannel(outboundChannel);

    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {

        BHostAndPort hostAndPort = null;

        if (msg instanceof HttpRequest) {

            final HttpRequest req = (HttpRequest) msg;

            // Later HttpContent parts of the same request skip this block and are relayed on the
            // current channel.
            hostAndPort = BProxyUtils.getHostAndPort(req);

            LOGGER.log(Level.FINE, "Connecting to {0}", new Object[]{hostAndPort});

            try {

                // a plain request for another origin gets a new outbound channel; the old one is
                // closed without closing the client's
                if (this.outboundChannel != null && this.proxyClient.reqType == ProxyRequestType.HTTP
                        && !hostAndPort.toString().equals(this.outboundHostAndPort.toString())) {
                    // Taking BClientHandler out first is what keeps its channelInactive from
                    // closing the client's channel.
                    this.outboundChannel.pipeline().remove("BASEHANDLER");
                    BProxyUtils.closeChannel(this.outboundChannel);
                    this.outboundChannel = null;
                }

                if (this.outboundChannel == null) {

                    // A request to the same host:port as before skips this block and reuses the
                    // channel; a different one arrives here after the close above.
                    this.outboundHostAndPort = hostAndPort;

                    this.proxyClient = new BProxyClient();

                    this.outboundChannel = proxyClient.startProxyClient(hostAndPort, inboundChannel);

                    if (req.method().equals(HttpMethod.CONNECT)) {

                        this.proxyClient.reqType = ProxyRequestType.HTTPS;

                        // Blocks this thread until the chain answers 200 or the timeout elapses; a
                        // direct connection returns at once.
                        this.proxyClient.sendConnectRequestToChain(req, hostAndPort);

                        BProxyUtils.sendConnectionEstablished(ctx);

                        // from here on both sides only relay raw bytes
                        BProxyUtils.removeHttpCodec(this.outboundChannel);

                        BProxyUtils.removeHttpCodec(this.inboundChannel);

                        // The CONNECT request itself is not forwarded upstream.
                        return;

                    } else {

                        this.proxyClient.reqType = ProxyRequestType.HTTP;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                BProxyUtils.closeChannel(this.inboundChannel);
                BProxyUtils.closeChannel(this.outboundChannel);
                return;
            }
        }

        // Under HTTPS, decoded HTTP objects that still arrive, such as parts left from the CONNECT
        // request, are dropped and freed.
        if (this.proxyClient.reqType == ProxyRequestType.HTTPS && msg instanceof HttpObject) {
            ReferenceCountUtil.release(msg);
            return;
        }

        // Everything else, the HTTP request and its content or raw bytes after a CONNECT, goes
        // upstream; with no live channel it is freed instead.
        if (this.outboundChannel != null && outboundChannel.isActive()) {

            outboundChannel.writeAndFlush(msg).addListener(new ChannelFutureListener() {

                public void operationComplete(ChannelFuture future) throws Exception {

                    if (!future.isSuccess()) {
                        future.cause().printStackTrace();
                    }
                }
            });
        } else {
            ReferenceCountUtil.release(msg);
        }

    }

}
