package com.calvodex.dsp.casb.gateway.handlers.client;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

public class ClientExceptionHandler extends ChannelInboundHandlerAdapter {
	
	private static final Logger LOGGER = Logger.getLogger("ProxyLogger");

	ProxyClientBootstrap clientBootstrap;
	ChannelHandlerContext serverCtx;
	
	public ClientExceptionHandler(ProxyClientBootstrap bootstrap) {
		this.clientBootstrap = bootstrap;
		this.serverCtx = bootstrap.serverCtx();
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Messages reaching this handler are only logged, released and not passed further.
		LOGGER.log(Level.INFO, "Proxy Client Exception : {0} Received after all valid handlers {1}" , new Object[]{ctx.channel().id(), msg});
		ReferenceCountUtil.release(msg);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext clientCtx, Throwable cause) {
		try {
			ProxyUtils.logExceptionCaught("Proxy Client", clientBootstrap.hostAndPort(), cause);
			Throwable checkException = cause;

			// an SSLException anywhere in the cause chain leaves the channel open
			while(checkException != null) {
				if (checkException instanceof SSLException) {
					return;
				}

				checkException = checkException.getCause();
			}
		
			// Any non-SSL cause closes the client channel and records CONNECT_ERROR with the cause on
			// the session.
			ProxyUtils.closeChannel(clientCtx.channel(), false, false);
			clientBootstrap.session().failureReason(CPErrorPageDetails.CONNECT_ERROR, "", cause);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Proxy Client : {0} by a user handler's exceptionCaught()", e.getClass().getName());
			e.printStackTrace();
		}
	}

}
