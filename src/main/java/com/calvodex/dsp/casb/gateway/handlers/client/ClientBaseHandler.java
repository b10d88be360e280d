/*
 * Upstream-side inbound handler that relays what the proxied destination sends back to the
 * server-side context captured from the bootstrap. Activation stores a new client channel ID,
 * drops self-connections, and starts counting and flow recording. A listener on the close future
 * undoes this: it releases WebSocket permits and, unless SNI is disabled, closes the server
 * channel after a delay. Reads are dispatched on the ProxyClient state: WebSocket handshake,
 * WebSocket frames, the reply to a CONNECT, or raw bytes. Anything read in another state is
 * dropped.
 */
package com.calvodex.dsp.casb.gateway.handlers.client;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.debugengine.channelcounter.ChannelCounter;
import com.calvodex.dsp.casb.debugengine.channelcounter.ChannelCounterEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.ProxyClient;
import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;
import com.calvodex.dsp.casb.gateway.handlers.server.userevents.ProxyHttpConnectCompletionEvent;
import com.calvodex.dsp.casb.gateway.handlers.server.userevents.UserEvent;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;
import com.calvodex.dsp.casb.gateway.handlers.switcher.client.ClientGroupSwitcher;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;
import com.calvodex.dsp.casb.gateway.utils.SniUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;

import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientBaseHandler  extends ChannelInboundHandlerAdapter {

	private static final Logger PROXY_LOG = Logger.getLogger("ProxyLogger");
	private static final Logger PERF_LOG = Logger.getLogger("PerfLogger");
	ProxyClientBootstrap clientBootstrap;
	ChannelHandlerContext serverCtx;
	/**
	 * A single closer thread, shared by every handler instance, runs all delayed server-channel
	 * closes.
	 */
	private static ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("ServerChannelCloser-%d").build();
	private static final ScheduledExecutorService serverChannelCloser =  Executors.newScheduledThreadPool(1, namedThreadFactory);

	
	/**
	 * Exceptions are printed here because a task run by the scheduled executor would otherwise
	 * only hold them in its unread future.
	 */
	private class ServerChannelCloser implements Runnable {

		Channel channel = null;
		
		ServerChannelCloser(Channel channel) {
			this.channel = channel;
		}
		
		public void run() {
			try {
				ProxyUtils.closeChannel(channel, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	public ClientBaseHandler(ProxyClientBootstrap bootstrap) {
		this.clientBootstrap = bootstrap;
		this.serverCtx = bootstrap.serverCtx();
	}

	/**
	 * The ID in the prefix is whatever channelActive last stored in the pipeline cache.
	 */
	public StringBuilder logPrefix() {
		StringBuilder strBldr = new StringBuilder();
		strBldr.append("ProcessFlow: ");
		strBldr.append(GroupSwitcher.ProcessFlow.CLIENT);
		strBldr.append(", Chnl ID: ").append(clientBootstrap.serverPipeLineCache().getClientChannelId());
		return strBldr;
	}

	@Override
	public void channelRegistered(ChannelHandlerContext clientCtx) throws Exception {
		// This warning only appears when group switching is in use, that is, when the state is
		// anything but NOT_NEEDED.
		if (!clientBootstrap.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)) {
			PERF_LOG.log(Level.WARNING, "{0} - channel re-registering from current eventloopGroup({1})", new Object[]{logPrefix(), clientCtx.channel().eventLoop().parent()});
		}
		super.channelRegistered(clientCtx);
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext clientCtx) throws Exception {
		// This warning only appears while a switch is under way, meaning the state is neither
		// NOT_NEEDED nor COMPLETED.
		if (!clientBootstrap.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED) && !clientBootstrap.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.COMPLETED)) {
			PERF_LOG.log(Level.WARNING, "{0} - channel de-registering from current eventloopGroup({1})", new Object[]{logPrefix(),clientCtx.channel().eventLoop().parent()});
		}
		super.channelUnregistered(clientCtx);
	}
	
	/**
	 * Runs once when the client channel closes and undoes the per-connection setup made in
	 * channelActive.
	 */
	private class ClientChannelCloseListener implements ChannelFutureListener {

		@Override
		public void operationComplete(ChannelFuture future) throws Exception {
			
			if (!clientBootstrap.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)) {
				PERF_LOG.log(Level.WARNING, "{0} - Request ended in workergroup : {1}", new Object[]{logPrefix(),ClientGroupSwitcher.getInstance().currentEventloopGroup(clientBootstrap.serverPipeLineCache())});
			}
			
			if (clientBootstrap != null) {
				ProxyClient client = clientBootstrap.proxyClient();
				// Any WebSocket waiter is freed by releasing maxLock permits whenever fewer than
				// maxLock are available. For example, with 0 available and maxLock 1, release(1)
				// leaves 1 available.
				if (client.wsLock.availablePermits() < client.maxLock) {
					client.wsLock.release(client.maxLock);
				}
			}
			
			// The server channel is closed 500 ms later on the shared closer thread. With SNI
			// disabled the server side is left open.
			if (clientBootstrap.proxyClient().sni != SniUtil.SNI_STATE.DISABLED) {
				serverChannelCloser.schedule(new ServerChannelCloser(serverCtx.channel()), 500, TimeUnit.MILLISECONDS);
			} else {
                PROXY_LOG.log(Level.FINE, "NOT CLOSING SERVER :: SNI :: {0}", clientBootstrap.proxyClient().sni);
            }
			
			// These calls balance the count and CHANNEL_ACTIVE record made in channelActive.
			ChannelCounterEngine.countOut(ChannelCounter.CLIENT, clientBootstrap.proxyClient().channel());
			ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.CHANNEL_INACTIVE, "", null, null);
		}

	}

	@Override
	public void channelActive(ChannelHandlerContext clientCtx) throws Exception {
		ChannelFuture closeFuture = clientCtx.channel().closeFuture();
		// Because the listener is attached first, the cleanup also covers a close made by
		// handleLoopback below.
		closeFuture.addListener(new ClientChannelCloseListener());
		// The ID has the form "<current millis>_<Netty channel id>" and is read by logPrefix and
		// the channel counter.
		String newClientChannelId = System.currentTimeMillis() + "_" + clientCtx.channel().id();
		clientBootstrap.serverPipeLineCache().setClientChannelId(newClientChannelId);
		handleLoopback(clientCtx);
		ChannelCounterEngine.count(ChannelCounter.CLIENT, clientCtx.channel(), clientBootstrap.serverPipeLineCache());
		ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.CHANNEL_ACTIVE, clientBootstrap.serverPipeLineCache().getHostAndPort(), null, null);
		super.channelActive(clientCtx);
	}

	/**
	 * Detects a connection the proxy made to its own listening port and fails it.
	 */
	private void handleLoopback(ChannelHandlerContext clientCtx) {
		// LOOPBACK MITIGATION, STEP : 1
		try {
			String remoteAddress = clientCtx.channel().remoteAddress().toString();
			String remoteIP = remoteAddress.substring(remoteAddress.indexOf('/') + 1, remoteAddress.lastIndexOf(':'));
			String remotePort = remoteAddress.substring(remoteAddress.lastIndexOf(':') + 1, remoteAddress.length());
			String localAddress = clientCtx.channel().localAddress().toString();
			String localIP = localAddress.substring(localAddress.indexOf('/') + 1, localAddress.lastIndexOf(':'));
			// A match means the remote IP equals the local IP and the remote port is the agent
			// proxy port. In that case the client is marked FAILED, "Loopback" is recorded on the
			// session, and the channel is closed.
			if (remoteIP.equalsIgnoreCase(localIP) && remotePort.equalsIgnoreCase(AgentProperty.conf().getAgentProxyPort().toString())) {
				PROXY_LOG.log(Level.INFO, "LoopBack request");
				this.clientBootstrap.proxyClient().setCurrentState(ProxyClient.ProxyClientState.FAILED);
				this.clientBootstrap.session().failureReason(CPErrorPageDetails.UNKNOWN_ERROR, "Loopback");
				ProxyUtils.closeChannel(clientCtx.channel(), false, false);
			}
		} catch (Exception e) {
			// Parse failures, such as an address with no ':', are printed and activation
			// continues.
			e.printStackTrace();
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
	}

	@Override
	public void channelRead(final ChannelHandlerContext clientCtx, Object msg) throws Exception {
		PROXY_LOG.log(Level.FINEST, "ClientBaseHandler :: ChannelRead :: {0}", msg);
		// The session records every message before any branching, including messages that are
		// later dropped.
		this.clientBootstrap.session().responseReceived(msg);
		//check for policy error/block 
		if (this.clientBootstrap.session().getFlowRequest().get("request_method").toString().equals(HttpMethod.CONNECT.toString()) || ProxyUtils.checkForFailure(msg,this.clientBootstrap.serverPipeLineCache(),Boolean.FALSE)) {
			// During the WebSocket handshake, only a FullHttpResponse can finish it, and only
			// once. Success moves the state to READY_FOR_WS_COMM and releases one wsLock permit.
			if (this.clientBootstrap.proxyClient().getCurrentState() == ProxyClient.ProxyClientState.READY_FOR_WS_HANDSHAKE) {
				if (this.clientBootstrap.getHandshaker() != null && msg instanceof FullHttpResponse) {
					FullHttpResponse response = (FullHttpResponse) ProxyUtils.retainElseCopy(msg);
					try {
						if (!this.clientBootstrap.getHandshaker().isHandshakeComplete()) {
							this.clientBootstrap.getHandshaker().finishHandshake(clientCtx.channel(), response);
							this.clientBootstrap.proxyClient().setCurrentState(ProxyClient.ProxyClientState.READY_FOR_WS_COMM);
							this.clientBootstrap.proxyClient().wsLock.release();
						}
					} finally {
						// Both the retained copy and the original message are freed whether or not
						// finishHandshake throws.
						ProxyUtils.free(response);
						ProxyUtils.free(msg);
					}
				} else {
					ProxyUtils.free(msg);
				}
			} else if (this.clientBootstrap.proxyClient().getCurrentState() == ProxyClient.ProxyClientState.READY_FOR_WS_COMM) {
				try {
					if (msg instanceof FullHttpResponse) {
						final FullHttpResponse response = (FullHttpResponse) msg;
						// A full HTTP response after the handshake throws. The finally block below
						// still frees msg.
						throw new IllegalStateException(
								"Unexpected FullHttpResponse (getStatus=" + response.status() + ", content=" + response.content().toString(CharsetUtil.UTF_8) + ")");
					}
					
					// The frame is retained or copied so the forwarded reference survives freeing
					// msg in the finally block.
					final WebSocketFrame frame = (WebSocketFrame) ProxyUtils.retainElseCopy(msg);
					final ChannelFuture future = this.serverCtx.writeAndFlush(frame);
					
					if (frame instanceof CloseWebSocketFrame) {
						// On a close frame, the server channel is closed through the write future,
						// after the frame is written.
						ProxyUtils.closeChannel(future, false, false);
					}
				} finally {
					ProxyUtils.free(msg);
				}
			} else if (this.clientBootstrap.proxyClient().getCurrentState() == ProxyClient.ProxyClientState.CONNECT_METHOD_SENT) {
				if (msg instanceof HttpResponse) {
					HttpResponse res = (HttpResponse)msg;
					final UserEvent connectEvent;
					if (res.status().code() == HttpURLConnection.HTTP_OK) {
						this.clientBootstrap.proxyClient().setCurrentState(ProxyClient.ProxyClientState.READY_FOR_COMM);
						// Both outcomes set skipNextLastHttpContent.
						this.clientBootstrap.setSkipNextLastHttpContent(true);
						connectEvent = new ProxyHttpConnectCompletionEvent(true);
					} else {
						PROXY_LOG.log(Level.INFO, "Recieve err for CONNECT_METHOD_SENT {0} - {1}", new Object[]{res.status().code(), res.status().reasonPhrase()});
						this.clientBootstrap.setSkipNextLastHttpContent(true);
						connectEvent = new ProxyHttpConnectCompletionEvent(new Throwable(res.status().code() + " - " + res.status().reasonPhrase()));
					}
					this.serverCtx.fireUserEventTriggered(connectEvent);
				}
				ProxyUtils.free(msg);
			} else if (this.clientBootstrap.proxyClient().getCurrentState() == ProxyClient.ProxyClientState.READY_FOR_COMM) {
				if (msg instanceof ByteBuf) {
					this.clientBootstrap.session().responseSent(msg);
					ByteBuf res = (ByteBuf) ProxyUtils.retainElseCopy(msg);
					this.serverCtx.write(res);
					// The empty buffer write flushes the relayed bytes written just before it.
					this.serverCtx.writeAndFlush(Unpooled.EMPTY_BUFFER);
					ProxyUtils.free(msg);
					return;
				}
				super.channelRead(clientCtx,msg);
			} else {
				ProxyUtils.free(msg);
				return;
			} 
		} else {
			PROXY_LOG.log(Level.FINEST, "ClientBaseHandler :: ChannelRead :: Policy err/block :: {0}", msg);
			ProxyUtils.free(msg);
			// The policy-blocked message is freed and the server channel is closed, while the
			// client channel stays open.
			ProxyUtils.closeChannel(this.serverCtx.channel(), false, true);
		}
	}
}
