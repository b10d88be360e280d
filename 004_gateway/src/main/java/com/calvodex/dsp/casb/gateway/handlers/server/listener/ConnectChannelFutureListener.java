/*
 * Reacts to the outcome of an outbound connect for one proxied client request. On success, an HTTP
 * request is replayed into the server pipeline, and any other request goes on to SSL interception,
 * tunneling or handleConnect. On failure, a script-based proxy chain with more entries is tried at
 * its next hop with a fresh listener of this kind, so the chain is walked one hop per callback.
 * Otherwise the client is marked FAILED, a connect error is recorded and the browser side is
 * answered.
 */
package com.calvodex.dsp.casb.gateway.handlers.server.listener;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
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
    private ServerPipeLineCache pipeLineCache;
    private HttpRequest httpRequest;

    public ConnectChannelFutureListener(ServerPipeLineCache pipeLineCache, HttpRequest request) {
        this.pipeLineCache = pipeLineCache;
        this.httpRequest = request;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        ProxyClient client = pipeLineCache.getClient();
        if (future.isSuccess()) {
            client.ableToConnectToCurrentHost();
            if (client.isHttp()) {
                client.setCurrentState(ProxyClient.ProxyClientState.READY_FOR_COMM);
                // The request is not freed in this branch, because it is handed down the server
                // pipeline with fireChannelRead.
                pipeLineCache.getServerCtx().fireChannelRead(httpRequest);
            } else {
                // The first two branches apply only when the chain's hostAndPort() is the same
                // reference as the bootstrap's. In that case, whether SSL is intercepted for the
                // target host picks between a handshake and a raw tunnel.
                if ((client.proxyChainHostAndPort.hostAndPort() == client.getBootstrap().hostAndPort())
                        && pipeLineCache.interceptSSL(pipeLineCache.getHostAndPort())) {
                    // The handshake is scheduled on the client channel's event loop, and its
                    // result is reported through SslHandshakeCompletionListener.
                    client.channel().eventLoop().execute(()
                            -> client.handleSsl().addListener(new SslHandshakeCompletionListener(pipeLineCache)));
                } else if (client.proxyChainHostAndPort.hostAndPort() == client.getBootstrap().hostAndPort()
                        && !pipeLineCache.interceptSSL(pipeLineCache.getHostAndPort())) {
                    client.handleTunneling();
                } else {
                    client.channel().eventLoop().execute(() -> client.handleConnect());
                }
                // The request is not forwarded on any of these three paths, so it is released
                // here.
                ProxyUtils.free(httpRequest);
            }

            LOGGER.log(Level.FINE, "ProxyClient - ConnectChannelFutureListener :: Connect success :: Host - {0} :: ProxyChain - {1}", new Object[]{pipeLineCache.getHostAndPort(), client.getCurrentProxyHostAndPort()});
        } else {
            Throwable cause = future.cause();
            if (client.isScriptBasedProxyChain() && client.hasNext()) {
                LOGGER.log(Level.INFO, "ProxyClient - ConnectChannelFutureListener :: Connect failed :: Cause - {0} :: Host - {1} :: ProxyChain - {2}", new Object[]{cause, pipeLineCache.getHostAndPort(), client.getCurrentProxyHostAndPort()});
                LOGGER.log(Level.FINE, "ProxyClient - ConnectChannelFutureListener :: Going to try with next proxy in chain");
                client.unableToConnectToCurrentHost();
                // The request is not freed here, because it travels to the new listener, which
                // replays or frees it once that hop resolves.
                ChannelFuture ftr = client.connectToNextHost();
                ftr.addListener(new ConnectChannelFutureListener(pipeLineCache, httpRequest));
            } else {
                // Only the logged cause is unwrapped; failureReason below still receives the
                // original future.cause().
                if (cause.getCause() != null && cause.toString().contains("io.netty.channel.AbstractChannel$AnnotatedConnectException")) {
                    cause = cause.getCause();
                }
                LOGGER.log(Level.INFO, "ProxyClient - ConnectChannelFutureListener :: Connect failed :: Cause - {0} :: Host - {1} :: ProxyChain - {2}", new Object[]{cause, pipeLineCache.getHostAndPort(), client.getCurrentProxyHostAndPort()});
                client.resetCacheForCurrentProxyChain();
                client.setCurrentState(ProxyClient.ProxyClientState.FAILED);
                client.getBootstrap().session().failureReason(CPErrorPageDetails.CONNECT_ERROR, "", future.cause());
                // The reply depends on mode. HTTP requests go through checkForFailure, intercepted
                // SSL sessions take the connection-established-then-SSL path, and anything else
                // gets a gateway timeout response.
                if (client.isHttp()) {
                    ProxyUtils.checkForFailure(httpRequest, pipeLineCache, true);
                } else if (pipeLineCache.interceptSSL()) {
                    ProxyUtils.sendConnectEstablishedAndHandleSSL(pipeLineCache);
                } else {
                    ProxyUtils.sendGatewayTimeoutResponse(pipeLineCache.getServerCtx());
                }
                ProxyUtils.free(httpRequest);
            }
        }
    }
}
