/*
 * Holds HTTP and WebSocket header names as shared Netty AsciiString constants. AsciiString.cached
 * keeps the original String alongside the ASCII bytes, so toString returns it without rebuilding.
 * Besides Host, Connection, Upgrade and Accept-Encoding, the set covers the Sec-WebSocket-*
 * handshake headers, including the numbered Key1 and Key2 pair, and the unprefixed
 * WebSocket-Location, -Origin and -Protocol names.
 */
package com.calvodex.dsp.casb.gateway.handlers;

import io.netty.util.AsciiString;

/**
 * Each constant is built once at class initialisation and shared by every caller. AsciiString is
 * immutable, so sharing the constants needs no copies.
 */
public class HttpHeaderFields {
    /**
     * <tt>"Host"</tt>
     */
    public static final AsciiString HOST = AsciiString.cached("Host");
	
    /**
     * <tt>"Connection"</tt>
     */
    public static final AsciiString CONNECTION = AsciiString.cached("Connection");
	
    /**
     * <tt>"Upgrade"</tt>
     */
    public static final AsciiString UPGRADE = AsciiString.cached("Upgrade");
	
    /**
     * <tt>"Sec-WebSocket-Key"</tt>
     */
    public static final AsciiString SEC_WEBSOCKET_KEY = AsciiString.cached("Sec-WebSocket-Key");
	
    /**
     * <tt>"Sec-WebSocket-Key1"</tt>
     */
    public static final AsciiString SEC_WEBSOCKET_KEY1 = AsciiString.cached("Sec-WebSocket-Key1");
	
    /**
     * <tt>"Sec-WebSocket-Key2"</tt>
     */
    public static final AsciiString SEC_WEBSOCKET_KEY2 = AsciiString.cached("Sec-WebSocket-Key2");
	
    /**
     * <tt>"Sec-WebSocket-Location"</tt>
     */
    public static final AsciiString SEC_WEBSOCKET_LOCATION = AsciiString.cached("Sec-WebSocket-Location");
	
    /**
     * <tt>"Sec-WebSocket-Origin"</tt>
     */
    public static final AsciiString SEC_WEBSOCKET_ORIGIN = AsciiString.cached("Sec-WebSocket-Origin");
	
    /**
     * <tt>"Sec-WebSocket-Protocol"</tt>
     */
    public static final AsciiString SEC_WEBSOCKET_PROTOCOL = AsciiString.cached("Sec-WebSocket-Protocol");
	
    /**
     * <tt>"Sec-WebSocket-Version"</tt>
     */
    public static final AsciiString SEC_WEBSOCKET_VERSION = AsciiString.cached("Sec-WebSocket-Version");
	
    /**
     * <tt>"Sec-WebSocket-Accept"</tt>
     */
    public static final AsciiString SEC_WEBSOCKET_ACCEPT = AsciiString.cached("Sec-WebSocket-Accept");
	
    /**
     * <tt>"Sec-WebSocket-Extensions"</tt>
     */
    public static final AsciiString SEC_WEBSOCKET_EXTENSIONS = AsciiString.cached("Sec-WebSocket-Extensions");
	
    /**
     * <tt>"WebSocket-Location"</tt>
     */
    public static final AsciiString WEBSOCKET_LOCATION = AsciiString.cached("WebSocket-Location");
	
    /**
     * <tt>"WebSocket-Origin"</tt>
     */
    public static final AsciiString WEBSOCKET_ORIGIN = AsciiString.cached("WebSocket-Origin");
	
    /**
     * <tt>"WebSocket-Protocol"</tt>
     */
    public static final AsciiString WEBSOCKET_PROTOCOL = AsciiString.cached("WebSocket-Protocol");
    
    /**
     * <tt>"Accept-Encoding"</tt>
     */
    public static final AsciiString ACCEPT_ENCODING = AsciiString.cached("Accept-Encoding");
	
    /**
     * The private constructor blocks instantiation from outside, leaving only the static constants
     * in use.
     */
    private HttpHeaderFields() {
}
}
