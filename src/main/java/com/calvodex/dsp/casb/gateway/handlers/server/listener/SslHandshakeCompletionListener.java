/*
 * Turns the result of the upstream TLS handshake into a SslHandshakeCompletionEvent fired on the
 * server pipeline, where ServerSslHandshakeHandler reacts to it. On success the client is marked
 * ready. On failure the cause chain is walked to pick the error-page category stored in the
 * session, and SNI may be switched off for the client. The client is then marked failed. The
 * failure event always carries the future's own cause, not the unwrapped one.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.listener;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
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

    /**
     * Shared per-connection state, giving access to the client, the server context and the channel
     * id.
     */
    ServerPipeLineCache pipeLineCache;

    public SslHandshakeCompletionListener(ServerPipeLineCache pipeLineCache) {
        super();
        this.pipeLineCache = pipeLineCache;
    }

    @Override
    public void operationComplete(Future<Channel> future) throws Exception {

        ProxyClient client = pipeLineCache.getClient();
        if (future.isSuccess()) {
            ExecutionFlowEngine.record(pipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.HANDLE_SSL_COMPLETE, "", null, null);
            UserEvent sslComplete = new SslHandshakeCompletionEvent(true);
            client.setCurrentState(ProxyClient.ProxyClientState.READY_FOR_COMM);
            pipeLineCache.getServerCtx().fireUserEventTriggered(sslComplete);
            // Returns early so the failure recording below runs only for a failed handshake.
            return;

        }
        ExecutionFlowEngine.record(pipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.HANDLE_SSL_FAILED, "", null, null);
        Throwable cause = future.cause();
        // Walks the cause chain from the outside in. A connect, handshake, protocol or
        // closed-channel cause ends the walk. Any other type records SSL_CONNECT_ERROR and moves
        // on to its own cause, so a later match overwrites it. Example: an SSLException wrapping a
        // ConnectException ends with CONNECT_ERROR for the ConnectException.
        while (cause != null){
            // Logs the failure reason already in the session, which may come from an earlier pass
            // of this loop.
            LOGGER.log(Level.INFO, "ProxyClient - SslHandshakeCompletionListener - Exception - Class - {0} :: Reason - {1} :: Session Info - {2}", new Object[]{cause.getClass(), client.getBootstrap().session().failureReason(), client.getBootstrap().session().toString(true)});
            // Handle common connect exceptions
            if (cause instanceof ConnectException || cause instanceof NoSuchElementException) {
                pipeLineCache.getClient().getBootstrap().session().failureReason(CPErrorPageDetails.CONNECT_ERROR, "", cause);
                break;
            } // check for ssl error as cause
            else if (cause instanceof SSLHandshakeException) {
                Throwable causeTmp = cause;
                // Skips nested SSLHandshakeExceptions. A handshake exception wrapping a handshake
                // exception wrapping a CertificateException records the CertificateException. A
                // chain made only of handshake exceptions records the outermost one, through the
                // null check below.
                while(causeTmp instanceof SSLHandshakeException){
                    causeTmp = causeTmp.getCause();
                }
                if( causeTmp == null){
                    client.getBootstrap().session().failureReason(CPErrorPageDetails.SSL_CONNECT_ERROR, "", cause);
                } else {
                    client.getBootstrap().session().failureReason(CPErrorPageDetails.SSL_CONNECT_ERROR, "", causeTmp);
                    cause = causeTmp;
                }
                break;
            } // Check whether SNI has to be turned off
            else if(cause instanceof SSLProtocolException){
                // Server does not support SNI, turn off SNI
                if(cause.getMessage() != null && cause.getMessage().contains("unrecognized_name") && client.sni == SniUtil.SNI_STATE.ENABLED){
                    client.sni = SniUtil.SNI_STATE.DISABLED;
                }
                break;
            } // Handle channel closed in the middle of SSL handshake
            else if (cause instanceof ClosedChannelException) {
                // The stack trace is printed unless some frame belongs to SslHandler with a method
                // name containing channelInactive.
                boolean printTrace = Boolean.TRUE;
                StackTraceElement[] trace = cause.getStackTrace();
                for (int i = 0; i < trace.length && printTrace; i++) {
                    if(trace[i].getClassName().equals(SslHandler.class.getName()) && trace[i].getMethodName().contains("channelInactive")){
                        printTrace = Boolean.FALSE;
                    }
                }
                client.getBootstrap().session().failureReason(CPErrorPageDetails.CONNECT_ERROR, "", cause);
                if(printTrace) cause.printStackTrace();
                break;
            }
            // Check if its generic SSL error
            else {
                client.getBootstrap().session().failureReason(CPErrorPageDetails.SSL_CONNECT_ERROR, "", cause);
            }
            cause = cause.getCause();
        }
        // Reached on every failure, whichever branch ended the loop or even when the chain ran
        // out.
        client.setCurrentState(ProxyClient.ProxyClientState.FAILED);
        UserEvent sslHandshakeFailedEvent = new SslHandshakeCompletionEvent(future.cause());
        pipeLineCache.getServerCtx().fireUserEventTriggered(sslHandshakeFailedEvent);
    }

}
