/*
 * Holds HTTP header names, mostly those of the WebSocket upgrade handshake, as shared constants so
 * the gateway handlers reference one instance instead of building the names per request.
 */
package com.calvodex.dsp.casb.gateway.handlers;

import io.netty.util.AsciiString;

public class HttpHeaderFields {

    /**
     * AsciiString.cached keeps the source String so toString returns it without rebuilding; Key1,
     * Key2 and the unprefixed WebSocket-* names are the ones older handshake drafts use alongside
     * the Sec- headers.
     */
    public static final AsciiString
        HOST = AsciiString.cached("Host"),
        CONNECTION = AsciiString.cached("Connection"),
        UPGRADE = AsciiString.cached("Upgrade"),
        SEC_WEBSOCKET_KEY = AsciiString.cached("Sec-WebSocket-Key"),
        SEC_WEBSOCKET_KEY1 = AsciiString.cached("Sec-WebSocket-Key1"),
        SEC_WEBSOCKET_KEY2 = AsciiString.cached("Sec-WebSocket-Key2"),
        SEC_WEBSOCKET_LOCATION = AsciiString.cached("Sec-WebSocket-Location"),
        SEC_WEBSOCKET_ORIGIN = AsciiString.cached("Sec-WebSocket-Origin"),
        SEC_WEBSOCKET_PROTOCOL = AsciiString.cached("Sec-WebSocket-Protocol"),
        SEC_WEBSOCKET_VERSION = AsciiString.cached("Sec-WebSocket-Version"),
        SEC_WEBSOCKET_ACCEPT = AsciiString.cached("Sec-WebSocket-Accept"),
        SEC_WEBSOCKET_EXTENSIONS = AsciiString.cached("Sec-WebSocket-Extensions"),
        WEBSOCKET_LOCATION = AsciiString.cached("WebSocket-Location"),
        WEBSOCKET_ORIGIN = AsciiString.cached("WebSocket-Origin"),
        WEBSOCKET_PROTOCOL = AsciiString.cached("WebSocket-Protocol");

    private HttpHeaderFields() {
        // Unused
    }
}
