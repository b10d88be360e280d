/*
 * Acts as the last handler on the upstream pipeline. Any message reaching channelRead is logged
 * with the channel id and then released. Any exception is logged, recorded on the session as
 * SSL_CONNECT_ERROR with the cause, and answered by closing the upstream channel.
 */
package com.calvodex.dsp.casb.gateway.handlers.client;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to perform exception handling on client channels
 * 
 */
public class ClientExceptionHandler extends ChannelInboundHandlerAdapter {
	/**
	 * Sits after all valid handlers, so anything reaching channelRead was consumed by no one
	 * earlier; it is logged and then released.
	 */
	private static final Logger LOGGER = Logger.getLogger("ProxyLogger");
	ProxyClientBootstrap clientBootstrap;
	ChannelHandlerContext serverCtx;

	public ClientExceptionHandler(ProxyClientBootstrap bootstrap) {
		this.clientBootstrap = bootstrap;
		this.serverCtx = bootstrap.serverCtx();
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
		try {
			LOGGER.log(Level.INFO,"Proxy Client Exception : {0} Received after all valid handlers {1}",new Object[]{ctx.channel().id(),obj});
		} finally {
			// Release sits in finally, so the message is freed even if logging throws.
			ReferenceCountUtil.release(obj);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext clientCtx, Throwable cause) {
		try {
			ProxyUtils.logExceptionCaught("Proxy Client", clientBootstrap.hostAndPort(), cause);
			// Every caught cause is recorded under SSL_CONNECT_ERROR with an empty detail,
			// whatever its type.
			clientBootstrap.session().failureReason(CPErrorPageDetails.SSL_CONNECT_ERROR, "", cause);
			ProxyUtils.closeChannel(clientCtx.channel(), false,false);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Proxy Client : {0} by a user handler's exceptionCaught()",e.getClass().getName());
			e.printStackTrace();
		}
	}
}
