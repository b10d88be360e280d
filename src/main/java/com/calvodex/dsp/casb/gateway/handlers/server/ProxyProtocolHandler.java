package com.calvodex.dsp.casb.gateway.handlers.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.ProtocolDetectionState;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

public class ProxyProtocolHandler extends ChannelInboundHandlerAdapter {

	private ServerPipeLineCache cache;

	/**
	 * if proxy protocol is returned back from a loadbalancer it will be
	 * detected before the CASB's actual handlers takes part in the process.
	 * inorder to handle such data if its a proxy protocol this handler
	 * identifies it and send's it to its custom haproxy message handler. any
	 * other than proxy protocol message is passed on <br>to casb's actual
	 * handlers for its normal work
	 *
	 * @param cache
	 */
	public ProxyProtocolHandler(ServerPipeLineCache cache) {
		this.cache = cache;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		Boolean isProxyProtocol = HAProxyMessageDecoder.detectProtocol((ByteBuf) msg).state() == ProtocolDetectionState.DETECTED;
		if (isProxyProtocol) {
			ctx.pipeline().addAfter("proxy protocol handler", "proxy message handler", new ProxyProtocolMessageChannelHandler(cache));
			ctx.pipeline().addAfter("proxy protocol handler", "proxy message decoder", new HAProxyMessageDecoder());
		}
		ctx.pipeline().remove(this);
		super.channelRead(ctx, msg);
	}
}
