/*
 * Forwards each inbound HTTP request on the server channel to the upstream proxy client held in
 * the shared ServerPipeLineCache. The request head is written only when ProxyUtils.checkForFailure
 * passes, while content chunks are written without that check. Writes of the head and of non-final
 * chunks get group-switcher listeners. After the last chunk, an empty buffer is flushed, the
 * first-byte flag is cleared, and REQUEST_SENT is recorded once that flush succeeds. Messages of
 * any other type pass to the next handler.
 */
package com.calvodex.dsp.casb.gateway.handlers.server;

import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.handlers.switcher.client.ClientGroupSwitcher;
import com.calvodex.dsp.casb.gateway.handlers.switcher.server.ServerGroupSwitcher;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.LastHttpContent;

/**
 * Client Request Handler
 *
 */
public class ServerRequestHandler extends ChannelInboundHandlerAdapter {

    /**
     * Per-connection state shared with other handlers; it supplies the upstream client, the server
     * channel id used in trace records and the request URI.
     */
    private ServerPipeLineCache serverPipeLineCache = null;

    public ServerRequestHandler(ServerPipeLineCache pipeLineCache) {
        this.serverPipeLineCache = pipeLineCache;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        if (obj instanceof HttpRequest) {
            HttpRequest httpRequest = (HttpRequest) obj;
            // The URI is stored before the failure check, so REQUEST_SENT records made after the
            // last chunk can read it whether or not the head was forwarded.
            serverPipeLineCache.setURI(httpRequest.uri());
            if (ProxyUtils.checkForFailure(obj, serverPipeLineCache, Boolean.TRUE)) {
                // The message written upstream comes from retainElseCopy, and obj itself is freed
                // below once the write is queued.
                httpRequest = (HttpRequest) ProxyUtils.retainElseCopy(obj);
                ChannelFuture channelFuture = serverPipeLineCache.getClient().writeAndFlush(httpRequest);
                // Each switcher may chain a listener onto the write future, and the returned
                // future replaces the local one.
                channelFuture = ServerGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, serverPipeLineCache);
                channelFuture = ClientGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, serverPipeLineCache);
            }

            ProxyUtils.free(obj);
            return;
        }
        if (obj instanceof HttpContent) {
            // Every content chunk is traced as REQUEST_CONTENT before it is forwarded.
            ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.REQUEST_CONTENT, "", null, null, true);
            HttpContent httpContent = (HttpContent) ProxyUtils.retainElseCopy(obj);
            ChannelFuture channelFuture = serverPipeLineCache.getClient().writeAndFlush(httpContent);
            if (httpContent instanceof LastHttpContent) {
                // For the final chunk, the future that is watched belongs to this empty-buffer
                // flush, not to the chunk write above.
                channelFuture = serverPipeLineCache.getClient().writeAndFlush(Unpooled.EMPTY_BUFFER);
                serverPipeLineCache.updateFirstByteReceived(false);
                if (ExecutionFlowEngine.isEnabled()) {
                    // If the client returns no future, REQUEST_SENT is recorded at once; otherwise
                    // it is recorded only when the flush completes successfully.
                    if (channelFuture == null) {
                        ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.REQUEST_SENT, "", serverPipeLineCache.getURI(), null);
                    } else {
                        channelFuture.addListener(new ChannelFutureListener() {
                            @Override
                            public void operationComplete(ChannelFuture future) throws Exception {
                                if (future.isSuccess())
                                    ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.REQUEST_SENT, "", serverPipeLineCache.getURI(), null);
                            }
                        });

                    }
                }
            } else {
                // Switcher listeners are attached only to non-final chunk writes; the last chunk
                // and the empty flush never pass through the switchers.
                channelFuture = ServerGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, serverPipeLineCache);
                channelFuture = ClientGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, serverPipeLineCache);
            }
            ProxyUtils.free(obj);
            return;
        }
        // Anything that is neither an HttpRequest nor HttpContent continues down the pipeline
        // unchanged.
        super.channelRead(ctx, obj);
    }
}
