/*
 * Turns the result of the upstream SSL handshake into client state and a server pipeline event. On
 * failure, it walks the cause chain and records a failure reason on the bootstrap session,
 * stopping at the first cause it recognises. It then sets the client to FAILED and fires a failed
 * SslHandshakeCompletionEvent carrying the original cause. On success, it sets READY_FOR_COMM and
 * fires a successful event.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.listener;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.gateway.ProxyClient;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.server.userevents.SslHandshakeCompletionEvent;
import com.calvodex.dsp.casb.gateway.handlers.server.userevents.UserEvent;
import com.calvodex.dsp.casb.gateway.utils.SniUtil;

import io.netty.channel.Channel;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.ConnectException;
import java.nio.channels.ClosedChannelException;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public class SslHandshakeCompletionListener implements GenericFutureListener<Future<Channel>> {

    private static final Logger LOGGER = Logger.getLogger("ProxyLogger");

    ServerPipeLineCache pipeLineCache;

    public SslHandshakeCompletionListener(ServerPipeLineCache pipeLineCache) {
        this.pipeLineCache = pipeLineCache;
    }

    @Override
    public void operationComplete(Future<Channel> future) throws Exception {
        ProxyClient client = pipeLineCache.getClient();
        if (!future.isSuccess()) {
            Throwable cause = future.cause();
            // An unrecognised cause records SSL_CONNECT_ERROR and the loop moves on, so a deeper
            // recognised cause overrides it. For example, a RuntimeException wrapping a
            // ConnectException ends as CONNECT_ERROR.
            while (cause != null) {
                LOGGER.log(Level.INFO, "ProxyClient - SslHandshakeCompletionListener - Exception - Class - {0} :: Reason - {1} :: Session Info - {2}", new Object[]{cause.getClass(), client.getBootstrap().session().failureReason(), client.getBootstrap().session().toString(true)});

                if ((cause instanceof ConnectException) || (cause instanceof NoSuchElementException)) {
                    pipeLineCache.getClient().getBootstrap().session().failureReason(CPErrorPageDetails.CONNECT_ERROR, "", cause);
                    break;
                } else if (cause instanceof SSLHandshakeException) {
                    Throwable causeTmp = cause;
                    // Skips nested SSLHandshakeExceptions to the first cause of another type. If
                    // none exists the outermost exception is recorded; otherwise that inner cause
                    // is. For an SSLHandshakeException wrapping another SSLHandshakeException that
                    // wraps an IOException, the IOException is recorded.
                    while (causeTmp instanceof SSLHandshakeException) {
                        causeTmp = causeTmp.getCause();
                    }
                    if (causeTmp == null) {
                        client.getBootstrap().session().failureReason(CPErrorPageDetails.SSL_CONNECT_ERROR, "", cause);
                    } else {
                        client.getBootstrap().session().failureReason(CPErrorPageDetails.SSL_CONNECT_ERROR, "", causeTmp);
                        cause = causeTmp;
                    }
                    break;
                } else if (cause instanceof SSLProtocolException) {
                    // No failure reason is set in this case. An unrecognized_name message only
                    // switches the client's SNI to DISABLED, and only when it was ENABLED.
                    if ((cause.getMessage() != null) && cause.getMessage().contains("unrecognized_name") && client.sni == SniUtil.SNI_STATE.ENABLED) {
                        client.sni = SniUtil.SNI_STATE.DISABLED;
                    }
                    break;
                } else if (cause instanceof ClosedChannelException) {
                    boolean printTrace = Boolean.TRUE;
                    // The scan stops at the first frame from SslHandler.channelInactive. A close
                    // seen there is recorded without printing, and any other closed-channel cause
                    // prints its stack trace.
                    for (StackTraceElement te : cause.getStackTrace()) {
                        if (!printTrace) {
                            break;
                        }
                        if (te.getClassName().equals(SslHandler.class.getName()) && te.getMethodName().contains("channelInactive")) {
                            printTrace = Boolean.FALSE;
                        }
                    }
                    client.getBootstrap().session().failureReason(CPErrorPageDetails.CONNECT_ERROR, "", cause);
                    if (printTrace) {
                        cause.printStackTrace();
                    }
                    break;
                } else {
                    client.getBootstrap().session().failureReason(CPErrorPageDetails.SSL_CONNECT_ERROR, "", cause);
                }
                cause = cause.getCause();
            }
            client.setCurrentState(ProxyClient.ProxyClientState.FAILED);

            // The event carries future.cause(), not the possibly unwrapped cause from the loop.
            UserEvent evt = new SslHandshakeCompletionEvent(future.cause());
            pipeLineCache.getServerCtx().fireUserEventTriggered(evt);
        } else {
            UserEvent evt = new SslHandshakeCompletionEvent(true);
            // The state is set before the event fires, so handlers reacting to it already see
            // READY_FOR_COMM.
            client.setCurrentState(ProxyClient.ProxyClientState.READY_FOR_COMM);
            pipeLineCache.getServerCtx().fireUserEventTriggered(evt);
        }
    }
}
