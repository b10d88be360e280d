/*
 * Relays responses read from the upstream channel to the serverCtx channel, forwarding a retained
 * or copied object and freeing the original. Every message is first reported to the session.
 * Response heads and content chunks are written and flushed one by one, with flow records at each
 * stage. Group-switcher listeners are attached to the write futures of partial messages. After the
 * last content chunk, the serverCtx channel is closed if the session marks the connection for
 * closing. Anything that is neither a response nor content goes on down the pipeline.
 */
package com.calvodex.dsp.casb.gateway.handlers.client;

import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;
import com.calvodex.dsp.casb.gateway.ProxyClientChannelInitializer;
import com.calvodex.dsp.casb.gateway.handlers.switcher.client.ClientGroupSwitcher;
import com.calvodex.dsp.casb.gateway.handlers.switcher.server.ServerGroupSwitcher;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;

public class ClientResponseHandler extends ChannelInboundHandlerAdapter {
	
	ProxyClientBootstrap clientBootstrap;
	ChannelHandlerContext serverCtx;
	
	public ClientResponseHandler( ProxyClientBootstrap bootstrap ){
		
		this.clientBootstrap = bootstrap;
		// serverCtx is captured once at construction, so the bootstrap must already hold it when
		// this handler is created.
		this.serverCtx = bootstrap.serverCtx();
	}
	
    @Override
    public void channelRead(ChannelHandlerContext clientCtx, Object obj) throws Exception {
    	
    	// Every message is reported, including ones later skipped or passed on.
    	clientBootstrap.session().responseSent(obj);
    	
    	if ( obj instanceof HttpResponse ) {
    		ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.RESPONSE_HANDLER, "", null, null);
    		HttpResponse res = (HttpResponse)ProxyUtils.retainElseCopy(obj);
    		// For a 204 the upstream channel's HTTP codec is replaced before the response is
    		// forwarded.
    		if(res.status().code() == 204) {
    			ProxyClientChannelInitializer.removeOldAndAddNewHttpClientCodec(clientCtx.channel());
    		}
    		ChannelFuture channelFuture = serverCtx.writeAndFlush(res);	
    		if ( res instanceof FullHttpResponse ) {
    			// A full response also gets an empty buffer written and flushed, and no
    			// group-switcher listeners are added for it.
    			channelFuture = serverCtx.writeAndFlush(Unpooled.EMPTY_BUFFER);
    		} else {
    			// switch back group to client to default
        		channelFuture = ClientGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, clientBootstrap.serverPipeLineCache());
        		// switch back group to server to default
        		channelFuture = ServerGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, clientBootstrap.serverPipeLineCache());
    		}
    		ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.RESPONSE_HANDLER_END, "", null, null);
    		ProxyUtils.free(obj);
    		return;
    	}
    	else if (obj instanceof HttpContent) {
    		ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.RESPONSE_CONTENT, "", null, null, true);
    		// The skip flag drops exactly one content message and clears itself. The message is
    		// still freed below, but is not written and never triggers the close check.
    		if(clientBootstrap.isSkipNextLastHttpContent()) {
    			clientBootstrap.setSkipNextLastHttpContent(false);
    		}else {
        		HttpContent res = (HttpContent)ProxyUtils.retainElseCopy(obj);
        		ChannelFuture channelFuture = serverCtx.writeAndFlush(res);
        		if ( res instanceof LastHttpContent ) {
        			ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.RESPONE_CONTENT_DOWNLOADED, "", clientBootstrap.serverPipeLineCache().getURI(), null);
        			
    	    		// The close happens only after the last content has been handed to the write,
    	    		// so the client can receive the full body first.
    	    		if (clientBootstrap.session().isConnectionClose()) {
    					try {
    						ProxyUtils.closeChannel(serverCtx.channel(), false, true);
    					} catch (Exception e1) {
    						e1.printStackTrace();
    					}
    				}
        		} else {
            		// switch back group to client to default
            		channelFuture = ClientGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, clientBootstrap.serverPipeLineCache());
            		// switch back group to server to default
            		channelFuture = ServerGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, clientBootstrap.serverPipeLineCache());
        		}
    		}
    		ProxyUtils.free(obj);
    		return;
    	}
    	
    	// Reached only for objects that are neither HttpResponse nor HttpContent, since both
    	// branches above return.
    	super.channelRead(clientCtx, obj);
}
}
