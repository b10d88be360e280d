/*
 * Last handler in both pipelines: prints any exception that reaches it and closes that channel,
 * triggering the channelInactive relays before it.
 */
package com.calvodex.dsp.casb.backupgateway;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class BExceptionHandler extends ChannelInboundHandlerAdapter {

    public BExceptionHandler() {
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        cause.printStackTrace();
        ctx.close();
    }

}
