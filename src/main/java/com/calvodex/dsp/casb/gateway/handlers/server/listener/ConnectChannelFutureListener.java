/*
 * Reacts to the result of an outbound TCP connect made for a proxied request. On success it marks
 * the host reachable. For plain HTTP it then puts the held request back into the server pipeline.
 * For HTTPS it starts TLS interception, a tunnel or a CONNECT to the next hop. On failure, a
 * script-based chain with entries left is retried on the next host with a fresh listener, so each
 * attempt gets its own listener. When nothing is left, the client is marked failed, the session
 * gets CONNECT_ERROR and an error response goes back to the browser.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.listener;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.ProxyClient;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.HttpRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectChannelFutureListener implements ChannelFutureListener {

    private static final Logger LOGGER = Logger.getLogger("ProxyLogger");

    /**
     * Shared per-connection state, read for the client, the server context, the channel id and the
     * interception decision.
     */
    private ServerPipeLineCache pipeLineCache;
    /**
     * Held until the connect outcome is known: forwarded on the HTTP success path, freed on the
     * HTTPS success path and on final failure, and handed on unchanged to the retry listener.
     */
    private HttpRequest httpRequest;

    public ConnectChannelFutureListener(ServerPipeLineCache pipeLineCache, HttpRequest httpRequest) {
        super();
        this.pipeLineCache = pipeLineCache;
        this.httpRequest = httpRequest;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        ProxyClient client = this.pipeLineCache.getClient();

        if (future.isSuccess()) {
            ExecutionFlowEngine.record(pipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.TCP_CONNECT_END, "", null, null);
            client.ableToConnectToCurrentHost();
            // Connection Successful
            if (client.isHttp()) { // destination protocol is http
                // Marked ready before the request is fired, so handlers that see the request find
                // the client usable.
                client.setCurrentState(ProxyClient.ProxyClientState.READY_FOR_COMM);
                // The request is not freed here because it is passed on down the server pipeline.
                this.pipeLineCache.getServerCtx().fireChannelRead(httpRequest);
            } else { // destination protocol is https
                // When the chain's hostAndPort() is the same reference as the bootstrap's, the
                // host-specific interceptSSL decides between handleSsl and handleTunneling. Any
                // other hop takes handleConnect instead.
                if(client.proxyChainHostAndPort.hostAndPort() == client.getBootstrap().hostAndPort() && pipeLineCache.interceptSSL(pipeLineCache.getHostAndPort())){
                    // handleSsl runs on the client channel's event loop. Its future is watched by
                    // SslHandshakeCompletionListener, which fires the outcome into the server
                    // pipeline.
                    client.channel().eventLoop().execute(()->{client.handleSsl().addListener(new SslHandshakeCompletionListener(pipeLineCache));
                    });
                }else if (client.proxyChainHostAndPort.hostAndPort() == client.getBootstrap().hostAndPort() && !pipeLineCache.interceptSSL(pipeLineCache.getHostAndPort())) {
                    client.handleTunneling();
                } else {
                   // Also scheduled on the client's event loop rather than called directly.
                   client.channel().eventLoop().execute(()-> client.handleConnect());

                }
                // Freed on every HTTPS branch, since the request itself is never forwarded for
                // HTTPS.
                ProxyUtils.free(httpRequest);
            }
            LOGGER.log(Level.FINE, "ProxyClient - ConnectChannelFutureListener :: Connect success :: Host - {0} :: ProxyChain - {1}", new Object[]{this.pipeLineCache.getHostAndPort(), client.getCurrentProxyHostAndPort()});
        } else { // Connection Failure
            Throwable cause = future.cause();
            // Retries only for script-based chains that still have an entry. For example, with
            // three proxies where the first fails, the second is tried with a new listener, and
            // the error response only comes after the third fails too.
            if (client.isScriptBasedProxyChain() && client.hasNext()) {
                LOGGER.log(Level.INFO, "ProxyClient - ConnectChannelFutureListener :: Connect failed :: Cause - {0} :: Host - {1} :: ProxyChain - {2}", new Object[]{cause, this.pipeLineCache.getHostAndPort(), client.getCurrentProxyHostAndPort()});
                LOGGER.log(Level.FINE, "ProxyClient - ConnectChannelFutureListener :: Going to try with next proxy in chain");
                client.unableToConnectToCurrentHost();
                ChannelFuture ftr = client.connectToNextHost();
                // The new listener shares this cache and request, so the request stays alive until
                // an attempt forwards or frees it.
                ftr.addListener(new ConnectChannelFutureListener(this.pipeLineCache, this.httpRequest));
            } else { // No more parent proxy to change, and connection failed hence sending error response back to browser.
                // Unwraps Netty's AnnotatedConnectException, matched by class name in toString,
                // but only for the log line. The session below still gets future.cause().
                if(cause.getCause() != null && cause.toString().contains("io.netty.channel.AbstractChannel$AnnotatedConnectException")){
                    cause = cause.getCause();
                }
                LOGGER.log(Level.INFO, "ProxyClient - ConnectChannelFutureListener :: Connect failed :: Cause - {0} :: Host - {1} :: ProxyChain - {2}", new Object[]{cause, this.pipeLineCache.getHostAndPort(), client.getCurrentProxyHostAndPort()});
                client.resetCacheForCurrentProxyChain();
                client.setCurrentState(ProxyClient.ProxyClientState.FAILED);
                client.getBootstrap().session().failureReason(CPErrorPageDetails.CONNECT_ERROR, "", future.cause());
                if (client.isHttp()) {
                    ProxyUtils.checkForFailure(this.httpRequest, this.pipeLineCache, true);
                } else {
                    // Uses the no-argument interceptSSL, unlike the success branch, which passes
                    // the host and port.
                    if(this.pipeLineCache.interceptSSL()){
                        ProxyUtils.sendConnectEstablishedAndHandleSSL(this.pipeLineCache);
                    } else {
                        ProxyUtils.sendGatewayTimeoutResponse(this.pipeLineCache.getServerCtx());
                    }
                }
                ExecutionFlowEngine.record(pipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.TCP_CONNECT_FAILED, "", null, null);
                // Freed last, after the HTTP failure check has used the request.
                ProxyUtils.free(this.httpRequest);
            }
        }
    }

}
