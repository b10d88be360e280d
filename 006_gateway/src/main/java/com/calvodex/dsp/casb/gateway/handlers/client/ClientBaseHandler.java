/*
 * Handles the upstream side of a proxied connection and relays what it reads to the server-side
 * context taken from the bootstrap. channelRead drives a state machine on the ProxyClient. A
 * CONNECT reply releases connectLock, and a WebSocket handshake reply releases wsLock. WebSocket
 * frames and raw ByteBufs are forwarded only in their communication states, and anything else is
 * freed. channelActive tags the channel with a time-stamped id, checks for loopback and registers
 * a close listener. That listener frees any held permits, closes the server channel after a delay
 * and balances the channel count and execution-flow record.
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
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler which gets the server response, validates if request is allowed
 * through proxy and writes response to original source.
 */
public class ClientBaseHandler extends ChannelInboundHandlerAdapter {

    private static final Logger PROXY_LOG = Logger.getLogger("ProxyLogger");
    private static final Logger PERF_LOG = Logger.getLogger("PerfLogger");
    ProxyClientBootstrap clientBootstrap;
    ChannelHandlerContext serverCtx;

    private static ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("ServerChannelCloser-%d").build();
    /**
     * One single-thread scheduler is shared by every handler instance, so all delayed
     * server-channel closes run on that thread, not on the caller's.
     */
    private static final ScheduledExecutorService serverChannelCloser = Executors.newScheduledThreadPool(1, namedThreadFactory);

    /**
     * Closes the given channel when the scheduler fires it. Exceptions are printed here because a
     * scheduled task's exception would otherwise sit unread in its future.
     */
    private class ServerChannelCloser implements Runnable {

        Channel channel = null;

        ServerChannelCloser(Channel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            try {
                ProxyUtils.closeChannel(channel, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The server-side context is fixed at construction, and every forward and close in this
     * handler targets that context's channel.
     */
    public ClientBaseHandler(ProxyClientBootstrap bootstrap) {
        this.clientBootstrap = bootstrap;
        this.serverCtx = bootstrap.serverCtx();
    }
    
    /**
     * The prefix carries the flow tag and the client channel id that channelActive stores in the
     * pipeline cache.
     */
    public StringBuilder logPrefix() {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("ProcessFlow: ").append(GroupSwitcher.ProcessFlow.CLIENT);
        strBldr.append(", Chnl ID: ").append(clientBootstrap.serverPipeLineCache().getClientChannelId());
        return strBldr;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext clientCtx) throws Exception {
        // Logging happens only when a group switch is in play, meaning the state is not
        // NOT_NEEDED. Registration itself always proceeds.
        if (!clientBootstrap.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)) {
            PERF_LOG.log(Level.WARNING, "{0} - channel re-registering from current eventloopGroup({1})", 
                    new Object[]{logPrefix(), ClientGroupSwitcher.getInstance().currentEventloopGroup(clientBootstrap.serverPipeLineCache())});
        }
        super.channelRegistered(clientCtx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext clientCtx) throws Exception {
        // De-registration is logged only mid-switch: both NOT_NEEDED and COMPLETED are excluded.
        if (!clientBootstrap.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED) && !clientBootstrap.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.COMPLETED)) {
            PERF_LOG.log(Level.WARNING, "{0} - channel de-registering from current eventloopGroup({1})", 
                    new Object[]{logPrefix(), ClientGroupSwitcher.getInstance().currentEventloopGroup(clientBootstrap.serverPipeLineCache())});
        }
        super.channelUnregistered(clientCtx);
    }

    /**
     * Runs when the client channel's close future completes, whichever side closed the channel.
     */
    private class ClientChannelCloseListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            if (!clientBootstrap.serverPipeLineCache().clientSwitcherState().equals(GroupSwitcher.SwitcherState.NOT_NEEDED)) {
                PERF_LOG.log(Level.WARNING, "{0} - Request ended in workergroup : {1}",
                        new Object[]{logPrefix(), ClientGroupSwitcher.getInstance().currentEventloopGroup(clientBootstrap.serverPipeLineCache())});
            }

            if (clientBootstrap != null) {
                ProxyClient client = clientBootstrap.proxyClient();
                // Each semaphore that has permits taken gets maxLock permits back, so a thread
                // waiting on it is not left blocked after the upstream is gone. For example, with
                // maxLock 1 and 0 available, release(1) brings it back to 1.
                if (client.wsLock.availablePermits()<client.maxLock) {
                    client.wsLock.release(client.maxLock);
                }
                if (client.connectLock.availablePermits()<client.maxLock) {
                    client.connectLock.release(client.maxLock);
                }
            }

            // The server channel is closed only when SNI is not DISABLED, and then 500 ms later on
            // the shared scheduler. With SNI disabled, the server channel is left open.
            if (clientBootstrap.proxyClient().sni != SniUtil.SNI_STATE.DISABLED) {
                // Scheduling close of server channel with a delay.
                serverChannelCloser.schedule(new ServerChannelCloser(serverCtx.channel()), 500, TimeUnit.MILLISECONDS);
            } else {
                PROXY_LOG.log(Level.FINE,"NOT CLOSING SERVER :: SNI :: {0}",clientBootstrap.proxyClient().sni);
            }
            // Balances the count taken in channelActive and records the inactive event under the
            // server channel id.
            ChannelCounterEngine.countOut(ChannelCounter.CLIENT, clientBootstrap.proxyClient().channel());
            ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.CHANNEL_IN_ACTIVE, "", null, null);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext clientCtx) throws Exception {
        //On Channel Close, release all the semaphores from the clientBootstrap and close the serverChannel... 
        ChannelFuture closeFuture = clientCtx.channel().closeFuture();
        closeFuture.addListener(new ClientChannelCloseListener());

        // The id has the form <epoch millis>_<Netty channel id>, so a reused Netty id still yields
        // a distinct value. It is stored before anything below logs with logPrefix.
        String newClientChannelId = System.currentTimeMillis() + "_" + clientCtx.channel().id();
        clientBootstrap.serverPipeLineCache().setClientChannelId(newClientChannelId);
        // A detected loopback closes the channel, but the counting and flow recording below still
        // run for it.
        handleLoopback(clientCtx);

        ChannelCounterEngine.count(ChannelCounter.CLIENT, clientCtx.channel());
        ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.CHANNEL_ACTIVE, clientBootstrap.serverPipeLineCache().getHostAndPort(), null, null);
        
        super.channelActive(clientCtx);
    }

    /**
     * Flags the proxy connecting to itself: the remote IP equals the local IP and the remote port
     * is the agent proxy port. IP and port are cut from toString() of the form "/IP:PORT" at '/'
     * and the last ':'. Any error is printed and the channel is left open.
     */
    private void handleLoopback(ChannelHandlerContext clientCtx) {
        try {
            String remoteAddress = clientCtx.channel().remoteAddress().toString();
            String remoteIP = remoteAddress.substring(remoteAddress.indexOf('/') + 1, remoteAddress.lastIndexOf(':'));
            String remotePort = remoteAddress.substring(remoteAddress.lastIndexOf(':') + 1, remoteAddress.length());
            String localAddress = clientCtx.channel().localAddress().toString();
            String localIP = localAddress.substring(localAddress.indexOf('/') + 1, localAddress.lastIndexOf(':'));
            // Both comparisons are textual, so the two addresses must print the IP in the same
            // form to match.
            if (remoteIP.equalsIgnoreCase(localIP) && remotePort.equalsIgnoreCase(AgentProperty.getAgentProxyPort().toString())) {
                PROXY_LOG.log(Level.INFO, "LoopBack request");
                // State and failure reason are set before the close, so they are already in place
                // when the close listener runs.
                clientBootstrap.proxyClient().setCurrentState(ProxyClient.ProxyClientState.FAILED);
                clientBootstrap.session().failureReason(CPErrorPageDetails.UNKNOWN_ERROR, "Loopback");
                ProxyUtils.closeChannel(clientCtx.channel(), false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext clientCtx) throws Exception {
        super.channelInactive(clientCtx);
    }

    @Override
    public void channelRead(ChannelHandlerContext clientCtx, Object obj) throws Exception {

        PROXY_LOG.log(Level.FINEST, "ClientBaseHandler :: ChannelRead :: {0}", obj);
        // Every read is recorded on the session before any filtering, including reads that are
        // dropped below.
        clientBootstrap.session().responseReceived(obj);
        //Checking for failures - ie., If the session is policy denied due to processing....
        if (!ProxyUtils.checkForFailure(obj, clientBootstrap.serverPipeLineCache(), Boolean.FALSE)) {
            PROXY_LOG.log(Level.FINEST, "ClientBaseHandler :: ChannelRead :: Policy err/block :: {0}", obj);
            // On failure the message is freed, and the server-side channel, not this client
            // channel, is closed.
            ProxyUtils.free(obj);
            ProxyUtils.closeChannel(this.serverCtx.channel(), false, true);
            return;
        }
        // Dispatch is on ProxyClient state. Each branch below frees obj and returns, so only
        // READY_FOR_COMM traffic reaches the forwarding code at the end.
        if (clientBootstrap.proxyClient().getCurrentState() == ProxyClient.ProxyClientState.READY_FOR_WS_HANDSHAKE) {
            if (clientBootstrap.getHandshaker() != null && obj instanceof FullHttpResponse) {

                // Both the retained-or-copied response and obj are freed in finally, so references
                // balance even if finishHandshake throws.
                FullHttpResponse response = (FullHttpResponse) ProxyUtils.retainElseCopy(obj);
                try {
                    if (!clientBootstrap.getHandshaker().isHandshakeComplete()) {
                        // After a successful handshake the state moves to READY_FOR_WS_COMM and
                        // one wsLock permit is released. An already-complete handshake changes and
                        // releases nothing.
                        clientBootstrap.getHandshaker().finishHandshake(clientCtx.channel(), response);
                        clientBootstrap.proxyClient().setCurrentState(ProxyClient.ProxyClientState.READY_FOR_WS_COMM);
                        clientBootstrap.proxyClient().wsLock.release();
                    }
                } finally {
                    ProxyUtils.free(response);
                    ProxyUtils.free(obj);
                }
                return;
            }
            // Non-response messages, and any read with no handshaker set, are dropped in this
            // state.
            ProxyUtils.free(obj);
            return;

        } else if (clientBootstrap.proxyClient().getCurrentState() == ProxyClient.ProxyClientState.READY_FOR_WS_COMM) {

            try {
                // Websocket Data Traffic
                if (obj instanceof FullHttpResponse) {
                    FullHttpResponse response = (FullHttpResponse) obj;
                    throw new IllegalStateException(
                            "Unexpected FullHttpResponse (getStatus=" + response.status()
                            + ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');
                }

                // The frame is retained or copied first because obj is freed in finally.
                // writeAndFlush then takes over the frame's reference.
                WebSocketFrame frame = (WebSocketFrame) ProxyUtils.retainElseCopy(obj);
                ChannelFuture future = this.serverCtx.writeAndFlush(frame);

                // For a close frame, closing the server side is tied to the write's future rather
                // than done at once.
                if (frame instanceof CloseWebSocketFrame) {
                    ProxyUtils.closeChannel(future, false, false);
                }

            } finally {
                ProxyUtils.free(obj);
            }
            return;
        } else if (clientBootstrap.proxyClient().getCurrentState() == ProxyClient.ProxyClientState.CONNECT_METHOD_SENT) {
            // Only an HttpResponse advances CONNECT. A 200 opens the tunnel, and any other status
            // marks FAILED with code and phrase, e.g. "407 - Proxy Authentication Required". Both
            // paths set skipNextLastHttpContent and release one connectLock permit, so the waiting
            // side resumes either way.
            if (obj instanceof HttpResponse) {
                HttpResponse res = (HttpResponse) obj;
                if (res.status().code() == 200) {
                    clientBootstrap.proxyClient().setCurrentState(ProxyClient.ProxyClientState.READY_FOR_COMM);
                    clientBootstrap.setSkipNextLastHttpContent(true);
                    clientBootstrap.proxyClient().connectLock.release();
                } else {
                    PROXY_LOG.log(Level.INFO, "Recieve err for CONNECT_METHOD_SENT {0} - {1}", new Object[]{res.status().code(), res.status().reasonPhrase()});
                    clientBootstrap.proxyClient().setCurrentState(ProxyClient.ProxyClientState.FAILED);
                    clientBootstrap.session().failureReason(CPErrorPageDetails.CONNECT_ERROR, res.status().code() + " - " + res.status().reasonPhrase());
                    clientBootstrap.setSkipNextLastHttpContent(true);
                    clientBootstrap.proxyClient().connectLock.release();
                }
            }
            // Any non-HttpResponse object arriving in this state is freed without being forwarded.
            ProxyUtils.free(obj);
            return;
        } else if (clientBootstrap.proxyClient().getCurrentState() != ProxyClient.ProxyClientState.READY_FOR_COMM) {
            ProxyUtils.free(obj);
            return;
        }
        if (obj instanceof ByteBuf) {
            clientBootstrap.session().responseSent(obj);
            // The retained or copied buffer goes to write, and the original is freed after it.
            // Flushing an empty buffer pushes the pending write out. Non-ByteBuf messages pass to
            // the next handler.
            ByteBuf res = (ByteBuf) ProxyUtils.retainElseCopy(obj);
            this.serverCtx.write(res);
            this.serverCtx.writeAndFlush(Unpooled.EMPTY_BUFFER);
            ProxyUtils.free(obj);
        } else {
            super.channelRead(clientCtx, obj);
        }
    }
}
