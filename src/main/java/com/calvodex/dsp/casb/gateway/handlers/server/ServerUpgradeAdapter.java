/*
 * Turns a WebSocket upgrade request arriving on the server channel into WebSocket links on both
 * sides of the proxy. When the bootstrap tunnels WebSocket traffic, a ClientUpgradeAdapter is
 * added after the client's "codec" handler and the request continues down the pipeline. Otherwise
 * the proxy first performs the handshake toward the upstream host on the client channel, blocking
 * on the client's wsLock semaphore until the client side settles the state or the timeout expires.
 * If that outcome passes the failure check, the proxy answers the inbound peer with its own server
 * handshake and consumes the request. Requests that are not upgrades are passed on after their
 * copy is freed.
 */
package com.calvodex.dsp.casb.gateway.handlers.server;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.ProxyClient;
import com.calvodex.dsp.casb.gateway.handlers.client.ClientUpgradeAdapter;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ConnectTimeoutException;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketClientExtensionHandler;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketClientExtensionHandshaker;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketExtensionData;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketExtensionUtil;
import io.netty.handler.codec.http.websocketx.extensions.compression.DeflateFrameClientExtensionHandshaker;
import io.netty.handler.codec.http.websocketx.extensions.compression.PerMessageDeflateClientExtensionHandshaker;

import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Upgrades to websocket connection which was the neighbor in the pipeline
 */

public class ServerUpgradeAdapter extends ChannelInboundHandlerAdapter {

    /**
     * Extension name and parameter keys from Sec-WebSocket-Extensions, each compared
     * case-insensitively.
     */
    private static final String PERMESSAGE_DEFLATE_EXTENSION = "permessage-deflate";
    private static final String CLIENT_MAX_WINDOW = "client_max_window_bits";
    private static final String SERVER_MAX_WINDOW = "server_max_window_bits";
    private static final String CLIENT_NO_CONTEXT = "client_no_context_takeover";
    private static final String SERVER_NO_CONTEXT = "server_no_context_takeover";

    private static final Logger LOGGER = Logger
            .getLogger("ProxyLogger");

    /**
     * Shared with the request handler; gives access to the upstream client, the session failure
     * reason and the connection state.
     */
    private ServerPipeLineCache serverPipeLineCache = null;

    public ServerUpgradeAdapter(ServerPipeLineCache pipeLineCache) {
        this.serverPipeLineCache = pipeLineCache;
    }

    @Override
    public void channelRead(ChannelHandlerContext serverCtx, Object msg) throws Exception {

        if (msg instanceof HttpRequest) {
            // The retained or copied request is used for both handshakes and is freed separately
            // from msg on every path.
            HttpRequest httpRequest = (HttpRequest) ProxyUtils.retainElseCopy(msg);
            if (ProxyUtils.isWebsocketUpgradeRequest(httpRequest)) {
                ProxyClient proxyClient = serverPipeLineCache.getClient();
                // The client bootstrap is marked for WebSocket before the choice between tunneling
                // and proxy-terminated handshakes.
                proxyClient.getBootstrap().webSocketRequest();
                if (!serverPipeLineCache.getServerBootstrap().isWebSocketTrafficTunneled()) {
                    ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.WEBSOCKET_UPGRADE, "", null, null);
                    //handshake in the client side first

                    handleWebsocketHandshakeRequest(httpRequest);

                    // The upstream handshake does not throw to this point. On error it sets the
                    // client state to FAILED and a session failure reason, and this check decides
                    // whether the inbound side is upgraded.
                    if (ProxyUtils.checkForFailure(msg, serverPipeLineCache, Boolean.TRUE)) {
                        ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.WEBSOCKET_UPGRADE_END, "", null, null);
                        //Websocket connection established so construct and handshake from server side

                        HttpHeaders headers = httpRequest.headers();
                        // The upgrade location is host-and-port followed by the request URI, built
                        // the same way as the upstream handshake URL.
                        String fullUrl = serverPipeLineCache.getHostAndPort().toString() + httpRequest.getUri();

                        String secWebsocketProtocol = null;

                        if (headers.contains(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL))
                            secWebsocketProtocol = headers.get(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL);

                        // The requested subprotocol is offered back, extensions are allowed
                        // (true), and the frame payload limit comes from the server bootstrap.
                        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(fullUrl, secWebsocketProtocol, true, serverPipeLineCache.getServerBootstrap().websocketMaxFramePayLoad());
                        WebSocketServerHandshaker handshaker = wsFactory.newHandshaker(httpRequest);
                        // The factory returns null when the request's WebSocket version is not
                        // supported, and an unsupported-version response is sent instead of an
                        // upgrade.
                        if (handshaker == null) {
                            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(serverCtx.channel());
                        } else {
                            handshaker.handshake(serverCtx.channel(), httpRequest);
                            // AWAITING_BYTES is set only after a handshake response has been
                            // written to the inbound channel.
                            serverPipeLineCache.setCurrentState(ServerPipeLineCache.ProxyServerState.AWAITING_BYTES);
                        }
                    } else {
                        // On failure only the end record is made here; no upgrade response is sent
                        // to the inbound peer.
                        ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.WEBSOCKET_UPGRADE_END, "", null, null);
                    }
                    // Both references are freed and the method returns, so on the non-tunneled
                    // path the upgrade request never reaches later handlers.
                    ProxyUtils.free(httpRequest);
                    ProxyUtils.free(msg);
                    return;
                } else {
                    //Tunneling the Websocket traffic
                    proxyClient.channel().pipeline().addAfter("codec", "client_upgrade_handler", new ClientUpgradeAdapter(proxyClient.getBootstrap()));
                }
            }
            // Only the request copy is freed here, and msg itself is handed to the next handler.
            ProxyUtils.free(httpRequest);

        }

        super.channelRead(serverCtx, msg);
    }

    /**
     * @param headers
     * @return null - no extension suported by the server
     */
    private PerMessageDeflateClientExtensionHandshaker perMessageDeflateClientExtensionHandshaker(HttpHeaders headers) {
        String secWebsocketExtensions = null;
        if (headers.contains(HttpHeaderNames.SEC_WEBSOCKET_EXTENSIONS))
            secWebsocketExtensions = headers.get(HttpHeaderNames.SEC_WEBSOCKET_EXTENSIONS);
        // Without the header the method returns null, so only the two deflate-frame handshakers
        // are offered upstream.
        if (secWebsocketExtensions == null)
            return null;
        else {
            List<WebSocketExtensionData> extensions = WebSocketExtensionUtil.extractExtensions(secWebsocketExtensions);
            for (WebSocketExtensionData extensionData : extensions) {
                // Only the first permessage-deflate entry is used, and any later ones are ignored.
                if (PERMESSAGE_DEFLATE_EXTENSION.equalsIgnoreCase(extensionData.name())) {
                    // server window size defaults to 15
                    boolean requestedServerNoContext = false;
                    // The value stays 15 unless server_max_window_bits gives a value.
                    Integer requestedServerWindowSize = 15;
                    boolean allowClientNoContext = true;
                    // Client window size is allowed up front only when zlib supports window size
                    // and memory level, but the presence of client_max_window_bits turns it on
                    // regardless.
                    boolean allowClientWindowSize = ZlibCodecFactory.isSupportingWindowSizeAndMemLevel();
                    Iterator<Map.Entry<String, String>> parametersIterator = extensionData
                            .parameters().entrySet().iterator();
                    while (parametersIterator.hasNext()) {

                        Map.Entry<String, String> parameter = parametersIterator.next();
                        if (CLIENT_MAX_WINDOW.equalsIgnoreCase(parameter.getKey())) {
                            allowClientWindowSize = true;
                        } else if (SERVER_MAX_WINDOW.equalsIgnoreCase(parameter.getKey())) {
                            // A non-numeric or missing value makes parseInt throw
                            // NumberFormatException. That exception reaches the general catch in
                            // handleWebsocketHandshakeRequest and fails the upgrade as
                            // UNKNOWN_ERROR.
                            requestedServerWindowSize = Integer.parseInt(parameter.getValue());
                        } else if (CLIENT_NO_CONTEXT.equalsIgnoreCase(parameter.getKey())) {
                            // Like the other two flags, this one counts on presence alone.
                            allowClientNoContext = true;
                        } else if (SERVER_NO_CONTEXT.equalsIgnoreCase(parameter.getKey())) {
                            requestedServerNoContext = true;
                        }
                    }
                    // Compression level 6, with the window and context-takeover choices gathered
                    // above.
                    return new PerMessageDeflateClientExtensionHandshaker(
                            6, allowClientWindowSize, requestedServerWindowSize,
                            allowClientNoContext, requestedServerNoContext);
                }
            }
            // The header was present but named no permessage-deflate extension.
            return null;
        }
    }


    /**
     * Handle the websocket handshake and connection from Client and closes the neccesaery connections asap
     */
    private void handleWebsocketHandshakeRequest(HttpRequest httpRequest) {

        try {
            // With no upstream channel the method returns without setting FAILED, and the caller's
            // failure check decides what happens next.
            if (serverPipeLineCache.getClient().channel() == null) {
                return;
            }
            //Generate handshake from the server side and send it to the handshake request to websocket server from client side
            HttpHeaders headers = httpRequest.headers().copy();
            // The version is read before Sec-WebSocket-Version is removed from the copy below.
            WebSocketVersion secWebsocketVersion = ProxyUtils.parseWebSocketVersion(headers);


            String secWebsocketProtocol = null;
            if (headers.contains(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL))
                secWebsocketProtocol = headers.get(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL);

            List<WebSocketClientExtensionHandshaker> extensionHandshakers = new ArrayList<>();
            // The list order sets the offer order: permessage-deflate (if requested), then
            // deflate-frame with true, then with false.
            PerMessageDeflateClientExtensionHandshaker perMessageDeflateClientExtensionHandshaker = perMessageDeflateClientExtensionHandshaker(headers);
            if (perMessageDeflateClientExtensionHandshaker != null)
                extensionHandshakers.add(perMessageDeflateClientExtensionHandshaker);
            extensionHandshakers.add(new DeflateFrameClientExtensionHandshaker(true));
            extensionHandshakers.add(new DeflateFrameClientExtensionHandshaker(false));
            WebSocketClientExtensionHandler webSocketClientExtensionHandler = new WebSocketClientExtensionHandler(
                    extensionHandshakers.toArray(new WebSocketClientExtensionHandshaker[extensionHandshakers
                            .size()]));

            //aggreagatores
            serverPipeLineCache.getClient().wsLock.acquire();
            // The lock was taken just before, so the tryAcquire below blocks until the client side
            // releases a permit. The aggregator, limited to 8192 bytes, and the extension handler
            // sit before "header filter" only for the handshake.
            serverPipeLineCache.getClient().channel().pipeline().addBefore("header filter", "aggregator", new HttpObjectAggregator(8192));
            serverPipeLineCache.getClient().channel().pipeline().addBefore("header filter", "ws cilent extension handler", webSocketClientExtensionHandler);
            // The client state must be READY_FOR_WS_HANDSHAKE before the handshake is started on
            // the client channel.
            serverPipeLineCache.getClient().setCurrentState(ProxyClient.ProxyClientState.READY_FOR_WS_HANDSHAKE);
            // Proxy takes care of headers
            ProxyUtils.removeFromHeader(headers, HttpHeaderNames.HOST);
            ProxyUtils.removeFromHeader(headers, HttpHeaderNames.UPGRADE);
            ProxyUtils.removeFromHeader(headers, HttpHeaderNames.CONNECTION);
            // The client handshaker writes its own Host, Upgrade, Connection, key, version and
            // protocol headers, so the inbound values are removed from the custom headers passed
            // to it.
            ProxyUtils.removeFromHeader(headers, HttpHeaderNames.SEC_WEBSOCKET_KEY);
            ProxyUtils.removeFromHeader(headers, HttpHeaderNames.SEC_WEBSOCKET_KEY1);
            ProxyUtils.removeFromHeader(headers, HttpHeaderNames.SEC_WEBSOCKET_KEY2);
            ProxyUtils.removeFromHeader(headers, HttpHeaderNames.SEC_WEBSOCKET_ORIGIN);
            ProxyUtils.removeFromHeader(headers, HttpHeaderNames.SEC_WEBSOCKET_VERSION);
            ProxyUtils.removeFromHeader(headers, HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL);


            String fullUrl = serverPipeLineCache.getHostAndPort().toString() + httpRequest.getUri();
            URI uri = null;
            // If parsing fails, braces are percent-encoded and parsing is retried. For example,
            // "/ws?q={a}" becomes "/ws?q=%7Ba%7D". A second failure throws URISyntaxException,
            // which ends in the general catch.
            try {
                uri = new URI(fullUrl);
            } catch (URISyntaxException ex) {
                // escape { and } as %7B and %7D so the url can be parsed
                fullUrl = fullUrl.replaceAll("\\{", "%7B");
                fullUrl = fullUrl.replaceAll("\\}", "%7D");
                uri = new URI(fullUrl);
            }

            // The remaining copied headers are sent as custom headers, and extensions are allowed.
            WebSocketClientHandshaker clientHandshaker = WebSocketClientHandshakerFactory.newHandshaker(
                    uri, secWebsocketVersion, secWebsocketProtocol, true, headers, serverPipeLineCache.getServerBootstrap().websocketMaxFramePayLoad());
            serverPipeLineCache.getClient().getBootstrap().withHandshaker(clientHandshaker);

            // do the handshake in the client side and wait for the client state to become READY_FOR_WS_COMM
            // It runs on the client channel's event loop: its write listener adds the ws-encoder, and
            // from this thread that listener could come after the upgrade response was handled.
            serverPipeLineCache.getClient().channel().eventLoop().execute(() -> serverPipeLineCache.getClient().getBootstrap().getHandshaker().handshake(serverPipeLineCache.getClient().channel()));
            // The wait is measured in seconds from the bootstrap setting. ConnectTimeoutException
            // extends ConnectException, so a timeout is reported as CONNECT_ERROR.
            if (!serverPipeLineCache.getClient().wsLock.tryAcquire(serverPipeLineCache.getServerBootstrap().websocketConnectTimeOut(), TimeUnit.SECONDS)) {
                throw new ConnectTimeoutException();
            }
            // The permit is released at once, leaving the semaphore free for later use.
            serverPipeLineCache.getClient().wsLock.release();
            // Getting the permit only means the client side finished. Success requires the
            // READY_FOR_WS_COMM state, and any other state is reported with the session's failure
            // reason.
            if (!serverPipeLineCache.getClient().getCurrentState().equals(ProxyClient.ProxyClientState.READY_FOR_WS_COMM)) {

                throw new ConnectException(serverPipeLineCache.session().failureReason());
            }

            // The handshake-only handlers are removed only on success. On failure the client
            // channel is closed with them still in place.
            ProxyUtils.removeFromChannel(serverPipeLineCache.getClient().channel(), "aggregator");
            ProxyUtils.removeFromChannel(serverPipeLineCache.getClient().channel(), "ws cilent extension handler");
        } catch (ConnectException e) {

            // Connection failures, including the timeout above, mark the client as FAILED, record
            // CONNECT_ERROR and close the upstream channel.
            serverPipeLineCache.getClient().setCurrentState(ProxyClient.ProxyClientState.FAILED);
            serverPipeLineCache.session().failureReason(CPErrorPageDetails.CONNECT_ERROR, "", e);
            LOGGER.log(Level.INFO, "WebSocket Upgrade Request Failed :: {0} :: {1} :: {2}", new Object[]{e.getClass(), serverPipeLineCache.session().failureReason(), serverPipeLineCache.getClient().getBootstrap().hostAndPort().host()});
            try {
                ProxyUtils.closeChannel(serverPipeLineCache.getClient().channel(), true, false);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

        } catch (Exception e) {
            // Any other exception, such as a URI or parameter parse error, is recorded as
            // UNKNOWN_ERROR and handled the same way.
            serverPipeLineCache.getClient().setCurrentState(ProxyClient.ProxyClientState.FAILED);
            serverPipeLineCache.session().failureReason(CPErrorPageDetails.UNKNOWN_ERROR, "", e);
            LOGGER.log(Level.INFO, "WebSocket Upgrade Request Failed :: {0} :: {1} :: {2}", new Object[]{e.getClass(), serverPipeLineCache.session().failureReason(), serverPipeLineCache.getClient().getBootstrap().hostAndPort().host()});
            e.printStackTrace();
            try {
                ProxyUtils.closeChannel(serverPipeLineCache.getClient().channel(), true, false);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

}
