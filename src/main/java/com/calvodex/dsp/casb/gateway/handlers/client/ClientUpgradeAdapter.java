/*
 * Completes a WebSocket upgrade on the upstream channel. A 101 response marks the upgrade
 * successful and is passed on. The following LastHttpContent is written straight to serverCtx.
 * Once that write succeeds, the HTTP handlers come off both pipelines and the serverCtx channel
 * resumes reading raw bytes. Other messages go down the pipeline, and the copy taken on entry is
 * freed.
 */
package com.calvodex.dsp.casb.gateway.handlers.client;

import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientUpgradeAdapter extends ChannelInboundHandlerAdapter {
	
	private static final Logger PROXY_LOGGER = Logger.getLogger("ProxyLogger");
	private final ProxyClientBootstrap clientBootstrap;
	private final ChannelHandlerContext serverCtx;
	
	public ClientUpgradeAdapter(ProxyClientBootstrap clientBootstrap) {
		this.clientBootstrap = clientBootstrap;
		this.serverCtx = clientBootstrap.serverCtx();
	}
	
	@Override
	public void channelRead ( final ChannelHandlerContext clientCtx, Object msg ) throws Exception {
		// Taken before the type checks so that the forwarded LastHttpContent has its own
		// reference; the paths that do not forward it free this copy.
		final Object response = ProxyUtils.retainElseCopy(msg);
		// Because of else-if, a message that is both a response and last content, such as a full
		// response, only takes this branch.
		if(msg instanceof HttpResponse) {
			HttpResponse httpResponse = (HttpResponse)response;
			if ( HttpResponseStatus.SWITCHING_PROTOCOLS.equals(httpResponse.status()) ) {
				clientBootstrap.markUpgradeRespAsSuccess();
				// The browser's first frame is not read until its codec is gone (the 101 is written from
				// this, the upstream channel's event loop): turning auto-read on and off also drops the
				// read ProxyClient.writeAndFlush asked for once the upgrade request was written.
				serverCtx.channel().config().setAutoRead(true).setAutoRead(false);
			} else {
				PROXY_LOGGER.log(Level.FINEST, "CASB - ClientUpgradeAdapter - WS upgrade failed.");
			}
		} else if( msg instanceof LastHttpContent ) {
			// After a failed upgrade the last content simply continues down the pipeline like any
			// other message.
			if ( clientBootstrap.isUpgradeRespSuccess() ) {
				serverCtx.writeAndFlush(response).addListener( new ChannelFutureListener() {
					
					@Override
					public void operationComplete(ChannelFuture channelFuture) throws Exception {
						if (channelFuture.isSuccess()) {
							// The codecs are removed only after the last content was written
							// successfully, so it is still encoded by the HTTP codec. These
							// removals need handlers with exactly these names in the two
							// pipelines.
							clientCtx.pipeline().remove("codec");
							clientCtx.pipeline().remove("client_upgrade_handler");
							clientCtx.pipeline().remove("header filter");
							serverCtx.pipeline().remove("codec");
							clientBootstrap.serverPipeLineCache().setCurrentState(ServerPipeLineCache.ProxyServerState.AWAITING_BYTES);
							// Auto-read is turned on only now, so the browser's frames are not
							// read until both codecs are gone and the state reads AWAITING_BYTES.
							serverCtx.channel().config().setAutoRead(true);
						}
					}
				});
				// The last content is consumed here and not passed on, since serverCtx already
				// received it.
				ProxyUtils.free(msg);
				return;
			}
		}
		ProxyUtils.free(response);
		super.channelRead(clientCtx, msg);
	}
}
