/*
 * Rewrites HTTP headers on the proxy's upstream channel in both directions: outgoing requests in
 * write and incoming responses in channelRead. Requests get their URI rewritten first. Then they
 * get either the proxy header changes or, for WebSocket requests, a renaming of the upgrade header
 * names. Responses may first resize the idle timeout on the serverCtx channel from a Keep-Alive
 * header, then get the same connection-token and hop-by-hop stripping and a Via entry. Each
 * handled message is recorded in ExecutionFlowEngine under the server channel id from the shared
 * ProxyClientBootstrap, and every message is passed on afterwards.
 */
package com.calvodex.dsp.casb.gateway.handlers.client;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;
import com.calvodex.dsp.casb.gateway.ProxyServer;
import com.calvodex.dsp.casb.gateway.ProxyServerBootstrap;
import com.calvodex.dsp.casb.gateway.handlers.HttpHeaderFields;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AsciiString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientHeaderFilter extends ChannelDuplexHandler{
	
    /**
     * Held as lower-case strings because Netty's HttpHeaderNames constants are lower case;
     * shouldRemoveHopByHopHeader lower-cases the name before the lookup.
     */
    private static final List<String> HOP_BY_HOP_HEADERS =Arrays.asList(
	    HttpHeaderNames.CONNECTION.toString(),HttpHeaderNames.PROXY_AUTHENTICATE.toString(),
	    HttpHeaderNames.PROXY_AUTHORIZATION.toString(), HttpHeaderNames.TRAILER.toString(),
	    HttpHeaderNames.UPGRADE.toString(), HttpHeaderNames.KEEP_ALIVE.toString() 
	);
    private static final Logger LOGGER = Logger.getLogger("ProxyLogger");
    /**
     * Parameter name looked for inside a Keep-Alive header value, compared ignoring case.
     */
    private static final String CONNECT_TIMEOUT = "timeout";
    /**
     * Supplies the serverCtx pipeline, the pipeline cache used for flow records, the session and
     * the WebSocket flag that choose which rewrites run.
     */
    ProxyClientBootstrap clientBootstrap;

    public ClientHeaderFilter(ProxyClientBootstrap bootstrap) {
	this.clientBootstrap = bootstrap;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    	// The cache flag makes RESPONSE_FIRSTBYTE_RECEIVED get recorded once per pipeline cache,
    	// on the first message of any type, not once per response.
    	if(!clientBootstrap.serverPipeLineCache().isFirstByteReceived()) {
    		ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.RESPONSE_FIRSTBYTE_RECEIVED, "", clientBootstrap.serverPipeLineCache().getURI(), null);
    		clientBootstrap.serverPipeLineCache().updateFirstByteReceived(true);
    	}
    	if (msg instanceof HttpResponse || msg instanceof DefaultFullHttpResponse) {
    		ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.RESPONSE_HEADER_FILTER, "", null, null);
    		HttpResponse httpResponse = (HttpResponse) msg;

    		if ( !clientBootstrap.isWebSocketRequest() ) {
	    		// WebSocket responses skip both the idle-timeout change and the header rewriting.
	    		boolean isKeepAlivePresent = httpResponse.headers().contains(HttpHeaderNames.KEEP_ALIVE);
	    		if ( isKeepAlivePresent ) {
	    			// The handler is fetched by its pipeline name "idle state handler" from the
	    			// serverCtx pipeline, so that name must be present whenever a response carries
	    			// Keep-Alive.
	    			IdleStateHandler idleStateHandler = (IdleStateHandler)clientBootstrap.serverCtx().pipeline().get("idle state handler");
	    			// Milliseconds are truncated to whole seconds, so 120500 ms compares as 120
	    			// against the header's timeout.
	    			long existingTimeOutInSeconds = idleStateHandler.getAllIdleTimeInMillis()/1000;
	    			String keepAliveHeaderValue = httpResponse.headers().get(HttpHeaderNames.KEEP_ALIVE);
	    			int timeOutInSeconds = extractKeepAliveTimeoutInfoFromHeader(keepAliveHeaderValue);
	    			// For example an existing 120 s all-idle handler and "timeout=5" give 5 !=
	    			// 120, so a new handler with 5 seconds of all-idle time replaces it under the
	    			// same name. With an equal value the pipeline is left untouched.
	    			if ( timeOutInSeconds != existingTimeOutInSeconds ) {
	    				clientBootstrap.serverCtx().pipeline().replace("idle state handler","idle state handler", 
	    						new IdleStateHandler(0,0,timeOutInSeconds));	
	    			} 
	    		} 
	    		// Runs after the Keep-Alive value was read, because stripping hop-by-hop headers
	    		// removes Keep-Alive from the response.
	    		modifyResponseHeadersToReflectProxying(httpResponse);
    		}
    		ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.RESPONSE_HEADER_FILTER_END, "", null, null);
    	} 
    	// Reached for every message, rewritten or not, so content and other objects flow on
    	// unchanged.
    	super.channelRead(ctx, msg);
    }
	
    @Override
    public void write(ChannelHandlerContext ctx, Object msg,ChannelPromise promise) throws Exception {
		if (msg instanceof HttpRequest || msg instanceof DefaultFullHttpRequest ) {
			ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.REQUEST_HEADER_FILTER, "", null, null);
		    HttpRequest httpRequest = (HttpRequest) msg;
		    // The URI is rewritten for WebSocket requests too, before the header path is chosen.
		    modifyUriFormat(httpRequest);
		    if ( !clientBootstrap.isWebSocketRequest() ) {
		    	modifyRequestHeadersToReflectProxying(httpRequest);
		    } else {
		    	// WebSocket requests bypass Via, X-Forwarded-For and hop-by-hop stripping, since
		    	// those would drop the Upgrade and Connection headers the handshake needs.
		    	replaceWebSocketHeaders(httpRequest.headers());
		    }
		    ExecutionFlowEngine.record(clientBootstrap.serverPipeLineCache().getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.REQUEST_HEADER_FILTER_END, "", null, null);
		}
		super.write(ctx, msg, promise);
    }

    private void replaceWebSocketHeaders( HttpHeaders httpHeaders ) throws Exception {
    	
    	// This array and the next are parallel: the name at index i is replaced by the name at the
    	// same index, so both must keep the same length and order.
    	AsciiString removedHeaderFields[] = new AsciiString[]{ HttpHeaderNames.HOST, HttpHeaderNames.UPGRADE, 
    			HttpHeaderNames.CONNECTION, HttpHeaderNames.SEC_WEBSOCKET_KEY, 
    			HttpHeaderNames.SEC_WEBSOCKET_KEY1, HttpHeaderNames.SEC_WEBSOCKET_KEY2, 
    			HttpHeaderNames.SEC_WEBSOCKET_ORIGIN, HttpHeaderNames.SEC_WEBSOCKET_VERSION, 
    			HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL };
    	
    	AsciiString camelCaseHeadersFields[] = new AsciiString[]{ HttpHeaderFields.HOST, 
    			HttpHeaderFields.UPGRADE, HttpHeaderFields.CONNECTION, 
    			HttpHeaderFields.SEC_WEBSOCKET_KEY, HttpHeaderFields.SEC_WEBSOCKET_KEY1, 
    			HttpHeaderFields.SEC_WEBSOCKET_KEY2, HttpHeaderFields.SEC_WEBSOCKET_ORIGIN, 
    			HttpHeaderFields.SEC_WEBSOCKET_VERSION, HttpHeaderFields.SEC_WEBSOCKET_PROTOCOL };
    	
		for( int i=0; i < removedHeaderFields.length; i++ ) {
			if ( httpHeaders.contains(removedHeaderFields[i]) ) {
				// get returns only the first value, so a header with several values is reduced to
				// one under its new name.
				String value = httpHeaders.get(removedHeaderFields[i]);
				// Removing before setting makes the entry get stored again under the
				// HttpHeaderFields spelling instead of only having its value replaced.
				httpHeaders.remove(removedHeaderFields[i]);
				httpHeaders.set(camelCaseHeadersFields[i], value);
			}
		}
	}

    /**
     * If we're using chained proxying, we need to send the absolute URI in the GET line, otherwise straight to origin -> send relative URI
     * @param httpRequest
     */
    public void modifyUriFormat(HttpRequest httpRequest) {
	// The rewrite happens only when the chain's hostAndPort and the bootstrap's hostAndPort are
	// equal under ==.
	if ( clientBootstrap.proxyClient().proxyChainHostAndPort.hostAndPort() == clientBootstrap.hostAndPort() ) {
		httpRequest.setUri(httpRequest.uri().replaceAll("^(http|https):\\/\\/.*?\\/", "\\/"));
	}
    }

    private void addVia(HttpMessage httpMessage, String alias) {

	// Builds "major.minor alias" from the message's own version, so an HTTP/1.1 message with alias
	// "gw" gets "1.1 gw".
	String newViaHeader = String.valueOf(httpMessage.protocolVersion().majorVersion())
		+ "." + httpMessage.protocolVersion().minorVersion() + " " + alias;
		List<String> vias;
		if (httpMessage.headers().contains(HttpHeaderNames.VIA)) {
		    List<String> existingViaHeaders = httpMessage.headers().getAll(HttpHeaderNames.VIA);
		    vias = new ArrayList<String>(existingViaHeaders);
		    vias.add(newViaHeader);
		} else {
		    // Earlier Via values are kept in order and this proxy's entry is appended last.
		    vias = Collections.singletonList(newViaHeader);
		}
		// Setting a list stores each element as its own Via value, replacing the previous ones.
		httpMessage.headers().set(HttpHeaderNames.VIA, vias);
    }

    private void modifyRequestHeadersToReflectProxying(HttpRequest httpRequest) {
    	
		ProxyServerBootstrap bootstrap = ProxyServer.bootstrap(1);
		// In transparent mode requests are forwarded with their headers untouched.
		if (!bootstrap.isTransparent()) {
		    LOGGER.log(Level.FINE, "Modifying request headers for proxying");
		    HttpHeaders headers = httpRequest.headers();
		    // Remove sdch from the accepted encodings
		    removeSdchEncoding(headers);
		    /*
		     * The value of the "Proxy-Connection" header, if present, is used
		     * as the value of the "Connection" header towards the server.
		     */
		    switchProxyConnectionHeader(headers);
		    // Must follow switchProxyConnectionHeader so that tokens given in Proxy-Connection are
		    // honoured as Connection tokens.
		    stripConnectionTokens(headers);
		    stripHopByHopHeaders(headers);
		    addVia(httpRequest, bootstrap.alias());
		    // X-Forwarded-For is added only when AgentProperty enables it, and only on requests.
		    if ( AgentProperty.conf().addXForwardedForHeader() ) {
		    	addXForwardedForHeader(headers);
		    }
		}
    }
	
    private void modifyResponseHeadersToReflectProxying(HttpResponse httpResponse) {
		ProxyServerBootstrap bootstrap = ProxyServer.bootstrap(1);
		// Transparent mode leaves responses untouched as well, including no Date.
		if (!bootstrap.isTransparent()) {
		    HttpHeaders headers = httpResponse.headers();
		    stripConnectionTokens(headers);
		    stripHopByHopHeaders(headers);
		    addVia(httpResponse, bootstrap.alias());
		    // Date is added only when absent, so an upstream Date header is never overwritten.
		    if(!headers.contains(HttpHeaderNames.DATE)) {
		    	headers.set(HttpHeaderNames.DATE, new Date());
		    }
		}
    }

    /**
     * Remove sdch from accepted Encodings.
     *
     * @param headers
     */
    private void removeSdchEncoding(HttpHeaders headers) {
		// All values are read and the header removed first, then each filtered value is re-added,
		// so order is kept and emptied values disappear.
		List<String> encodings = headers.getAll(HttpHeaderFields.ACCEPT_ENCODING);
		headers.remove(HttpHeaderFields.ACCEPT_ENCODING);
		for (String encoding : encodings) {
		    if (encoding != null) {
		    // "gzip, deflate, sdch" becomes "gzip, deflate". "sdch, gzip" first becomes ", gzip",
		    // and the replaceFirst strips the leading comma to give "gzip".
		    String filteredEncoding = encoding.replaceAll(",? *(sdch|SDCH)", "")
			    .replaceFirst("^ *, *", "");
		    // A value that held only sdch ends up empty and is not re-added, so the header can
		    // vanish entirely.
		    if (!filteredEncoding.trim().equals("")) {
		    	headers.add(HttpHeaderFields.ACCEPT_ENCODING, filteredEncoding.trim());
		    }
		}
	}
    }
    
	/**
	 * Checks to see whether we should strip the given Hop-by-hop header.
	 *
	 * @param headerName
	 *            Name of the header.
	 * @return true if we should strip it, else false.
	 */
	private boolean shouldRemoveHopByHopHeader(String headerName) {
		return HOP_BY_HOP_HEADERS.contains(headerName.toLowerCase());
	}
	
	/**
	 * Split the comma separated string into set values after removing surrounding whitespaces 
	 *
	 * @param headerValue
	 * @return
	 */
	private List<String> splitCommaSeparatedHeaderValues(String headerValue){
		List<String> splitList = new ArrayList<String>();
		// Empty pieces are dropped after trimming, so " a, ,b " yields [a, b].
		String[] parts = headerValue.split(",");
		for (int i = 0; i < parts.length; i++) {
			String trimmed = parts[i].trim();
			if (!trimmed.isEmpty()){
				splitList.add(trimmed);	
			}
		}
		return splitList;
	}
	
	
    /**
     * Removes the headers named in the CONNECTION header, except Transfer-Encoding
     *
     * @param headers message headers
     */
    private void stripConnectionTokens(HttpHeaders headers) {
	// With "Connection: keep-alive, X-Foo" the headers named keep-alive and X-Foo are removed. The
	// Connection header itself stays here and is judged by stripHopByHopHeaders afterwards.
	if (headers.contains(HttpHeaderNames.CONNECTION)) {
	    for (String headerValue : headers.getAll(HttpHeaderNames.CONNECTION)) {
		for(String connectionToken : splitCommaSeparatedHeaderValues(headerValue)) {
		// Transfer-Encoding survives even when listed as a connection token.
		if (! HttpHeaderNames.TRANSFER_ENCODING.toString().equalsIgnoreCase(connectionToken)) {
		    headers.remove(connectionToken);
		}
	    }
	}
	}

    }
    
	/**
	 * Removes all headers that should only be sent hop-by-hop, as
	 * opposed to by all proxies.
	 *
	 * @param headers
	 *            to strip headers from
	 */
	private void stripHopByHopHeaders(HttpHeaders headers) {
		Set<String> headerNames = headers.names();
		for (String headerName : headerNames) {
			if (HttpHeaderNames.CONNECTION.toString().equalsIgnoreCase(headerName)) {
				// Only the first Connection value is examined.
				String headerValue = headers.get(HttpHeaderNames.CONNECTION);
				for( String splitHeaderValues : splitCommaSeparatedHeaderValues(headerValue) ) {
					// Connection is removed as soon as any token is neither close nor keep-alive:
					// "close" keeps it, while "close, X-Foo" removes it.
					if ( !(HttpHeaderValues.CLOSE.toString().equalsIgnoreCase(splitHeaderValues) 
						|| HttpHeaderValues.KEEP_ALIVE.toString().equalsIgnoreCase(splitHeaderValues)) ) {
						headers.remove(headerName);
	    			}	
				}
			} else if (shouldRemoveHopByHopHeader(headerName)) {
				// Catches the remaining listed names such as Keep-Alive, Upgrade and
				// Proxy-Authorization, whatever their case.
				headers.remove(headerName);
			}
		}
	}
	
    private void switchProxyConnectionHeader(HttpHeaders headers) {
		// Only requests go through this, and set replaces any existing Connection header with the
		// Proxy-Connection value.
		if (headers.contains(HttpHeaderNames.PROXY_CONNECTION)) {
		    String header = headers.get(HttpHeaderNames.PROXY_CONNECTION);
		    headers.remove(HttpHeaderNames.PROXY_CONNECTION);
		    headers.set(HttpHeaderNames.CONNECTION, header);
		}
    }
    
    private void addXForwardedForHeader(HttpHeaders headers) {
    	// The client address comes from the session key "client_host_ip" set elsewhere.
    	String previousHost = (String)clientBootstrap.session().get("client_host_ip");
		if (headers.contains("X-Forwarded-For")) {
		    // The client address is appended to the existing chain, so an existing value "a" and
		    // client address "b" give "a,b".
		    String header = headers.get("X-Forwarded-For") + "," + previousHost;
		    headers.set("X-Forwarded-For", header);
		} else  {
		    headers.set("X-Forwarded-For", previousHost);
		}
    }

    private int extractKeepAliveTimeoutInfoFromHeader( String keepAlive ) {
    	
    	// The configured idle timeout is the default, returned when no timeout parameter is found
    	// or parsing fails.
    	int timeout = AgentProperty.getIdleConnectionTimeOutInSeconds();
    	try {

    		List<String> connectionHeaderValues = splitCommaSeparatedHeaderValues(keepAlive);
    		for( String value : connectionHeaderValues ) {
    			String [] split = value.split("=");
    			// "timeout=5, max=100" splits into "timeout=5" and "max=100". The first piece
    			// splits into ["timeout", "5"], gives 5, and the loop stops there.
    			if ( split.length == 2 && split[0].trim().equalsIgnoreCase(ClientHeaderFilter.CONNECT_TIMEOUT) ) {
    				timeout = Integer.parseInt(split[1]);
        			break;
    			} 
    		}
    	} catch ( Exception e ) {
    		// A parse failure such as "timeout=abc" is logged and swallowed, leaving the default
    		// in place.
    		LOGGER.log(Level.INFO, "Unable to parse Keep-alive header :: Exception - {0}", new Object[]{e.getMessage()});
    	}
    	
    	return timeout;
    }
    
}
