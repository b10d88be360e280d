/*
 * Opens a Session per server connection and records each inbound message's byte size on it through
 * Netty's traffic counter.
 */
package com.calvodex.dsp.casb.gateway.handlers.server;

import com.calvodex.dsp.casb.gateway.db.Session;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

public class ServerTrafficCounter extends ChannelTrafficShapingHandler {

	private ServerPipeLineCache serverPipeLineCache;
	private Session session;

	public ServerTrafficCounter(ServerPipeLineCache serverPipeLineCache) {
		// A zero check interval and no read or write limits mean this handler counts traffic but
		// never throttles.
		super(0L);
		this.serverPipeLineCache = serverPipeLineCache;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		serverPipeLineCache.setSessionObject(new Session(serverPipeLineCache));
		// Read back from the cache so channelRead uses the stored session.
		session = serverPipeLineCache.session();
		session.setServerTrafficCounter(trafficCounter());
		super.channelActive(ctx);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		long size = calculateSize(msg);
		// calculateSize gives -1 for types it cannot measure, so those and empty buffers keep the
		// previous chunk size.
		if (size > 0) {
			session.setCurrentChunkSize(size);
		}
		super.channelRead(ctx, msg);
	}

}
