/*
 * Forwards HTTP request messages read from one Netty channel to the client channel held in a
 * shared ServerPipeLineCache. A request head first has its URI stored in the cache. It is then
 * written to the client channel only if ProxyUtils.checkForFailure returns true, with
 * Accept-Encoding removed when the session allows it. Body chunks are always forwarded. After the
 * last chunk, an empty buffer is flushed, the first-byte flag is reset and, when
 * ExecutionFlowEngine is enabled, a REQUEST_SENT record is made. Any other message goes on to the
 * next inbound handler.
 */
package com.calvodex.dsp.casb.gateway.handlers.server;

import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.handlers.HttpHeaderFields;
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

public class ServerRequestHandler extends ChannelInboundHandlerAdapter {

        /**
         * Shared per-connection state: this handler reads the session, the client channel and the
         * channel id from it, and writes the URI and the first-byte flag into it.
         */
        private ServerPipeLineCache serverPipeLineCache;

        public ServerRequestHandler(ServerPipeLineCache pipeLineCache) {
                this.serverPipeLineCache = pipeLineCache;
        }

        @Override
        public void channelRead(final ChannelHandlerContext ctx, final Object obj) throws Exception {
                if (obj instanceof HttpRequest) {
                        HttpRequest httpRequest = (HttpRequest) obj;

                        // Stored before the forwarding check so that the REQUEST_SENT record made
                        // after the last chunk can read it, even when the head itself is not
                        // forwarded.
                        this.serverPipeLineCache.setURI(httpRequest.uri());

                        // Only a true result forwards the head; on false nothing is written to the
                        // client, and the message is just freed below.
                        if (ProxyUtils.checkForFailure(obj, serverPipeLineCache, true)) {

                                // The message handed to the client channel comes from
                                // retainElseCopy, so the incoming obj can still be passed to
                                // ProxyUtils.free after the write.
                                httpRequest = (HttpRequest) ProxyUtils.retainElseCopy(obj);

                                if (serverPipeLineCache.session().canRemoveResponseEncoding()) {
                                        // The header is removed only when the session's
                                        // canRemoveResponseEncoding returns true; otherwise the
                                        // request keeps its original Accept-Encoding.
                                        httpRequest.headers().remove(HttpHeaderFields.ACCEPT_ENCODING);
                                }

                                ChannelFuture channelFuture = serverPipeLineCache.getClient().writeAndFlush(httpRequest);

                                // Each switcher is given the write future and returns the future
                                // to use next, first the server switcher and then the client
                                // switcher.
                                channelFuture = ServerGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, serverPipeLineCache);
                                
                                channelFuture = ClientGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, serverPipeLineCache);
                        		
                        }
                        
                        ProxyUtils.free(obj);
                        
                } else if (obj instanceof HttpContent) {
                	
                        // A REQUEST_CONTENT record is made for every chunk before it is written,
                        // including the last one.
                        ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.REQUEST_CONTENT, "", null,null,true);
						
						// Unlike the head, body chunks are not gated by checkForFailure.
						HttpContent httpContent = (HttpContent) ProxyUtils.retainElseCopy(obj);
						
                        ChannelFuture channelFuture = serverPipeLineCache.getClient().writeAndFlush(httpContent);
                        
                        if(httpContent instanceof LastHttpContent){
       				
							// The empty-buffer future replaces the chunk's future, so the
							// REQUEST_SENT listener below waits on this final flush.
							channelFuture = serverPipeLineCache.getClient().writeAndFlush(Unpooled.EMPTY_BUFFER);// writes an empty buffer after the last content
							
							// The flag is set back to false once the whole request, up to its last
							// chunk, has been written.
							serverPipeLineCache.updateFirstByteReceived(false);

								if(ExecutionFlowEngine.isEnabled()) {
								
									// With no future to listen on, the record is made at once
									// instead of after the write.
									if(channelFuture == null) {
										
										ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.REQUEST_SENT, "", serverPipeLineCache.getURI(), null); 
										
									} else {
									channelFuture.addListener(new ChannelFutureListener() {
			                        @Override
			                            public void operationComplete(ChannelFuture future)throws Exception {
			                            	// Only a successful final write is recorded; a failed
			                            	// write leaves no REQUEST_SENT record.
			                            	if(future.isSuccess())
			                            	{
			                            		ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.REQUEST_SENT, "", serverPipeLineCache.getURI(), null); 
			                            	}
			                            }
										});
									}
								}
                     		
                        } else {  // obj is an HttpContent that is not the LastHttpContent
				
                        // The switcher listeners are attached only for chunks before the last one;
                        // the last chunk takes the branch above instead.
                        channelFuture = ServerGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, serverPipeLineCache);
                        channelFuture = ClientGroupSwitcher.getInstance().checkAndAddFirstListener(channelFuture, serverPipeLineCache);
                        }
                		
                        ProxyUtils.free(obj);
                	
                } else {
                        // Messages that are neither request heads nor content, such as raw
                        // buffers, pass through unchanged.
                        super.channelRead(ctx, obj);
                }
        }
}
