/*
 * Shared constants for the proxy gateway: default listening port, aggregator content-length value,
 * keystore type, alias and two table names. The nested Handler class holds the names under which
 * handlers are added to Netty pipelines. Pipeline lookups such as ProxyUtils.removeFromChannel
 * match these strings exactly, spaces and case included, so every place that adds or removes a
 * handler must use the same constant.
 */
package com.calvodex.dsp.casb.gateway.utils;

/**
 * List of Proxy Constants
 */
public class GatewayConstants 
{
    /**
     * The private constructor blocks instantiation of this constants holder.
     */
    private GatewayConstants() 
    {
    }

    public static final Integer PROXY_DEFAULT_PORT = 8082;
    public static final Integer PROXY_AGGREGATOR_DEFAULT_CONTENT_LENGTH = 1000000;

    public static final String PROXY_DEFAULT_ALIAS = "CalvoDex Proxy";
    /**
     * Standard Java KeyStore type name, as passed to KeyStore.getInstance.
     */
    public static final String SSL_KEYSTORE_TYPE = "JKS";

    public static final String TABLE_AUDIT = "WS_ProxyAuditData";
    public static final String TABLE_CONFIG = "WS_ProxyServerConfiguration";

    /**
     * A handler name must be unique within one pipeline; reusing one of these names in the same
     * pipeline makes Netty reject the add.
     */
    public static final class Handler 
    {
        private Handler() 
        {
        }

        public static final String CODEC = "codec";
        public static final String AGGREGATOR_CHECKER = "aggregator checker";
        public static final String AGGREGATOR = "aggregator";
        public static final String COMPRESSOR = "compressor";
        public static final String SSL = "ssl";
        public static final String CLIENT_BANDWIDTH = "client bandwidth";
        public static final String SERVER_BANDWIDTH = "server bandwidth";
        public static final String EXCEPTION = "exception handler";

        public static final String WEBSOCKET = "websocket";
        public static final String WS_CLIENT_EXTENSION_HANDLER = "ws cilent extension handler";

        public static final String BASE_HANDLER = "Base Handler";
        public static final String HEADER_PARSER = "header parser";
        public static final String REQUEST_HANDLER = "Request Handler";
        public static final String RESPONSE_HANDLER = "Response Handler";
        public static final String HEADER_FILTER = "header filter";

        public static final String PROXY_PROTOCOL_HANDLER = "proxy protocol handler";
        public static final String PROXY_MESSAGE_DECODER = "proxy message decoder";
        public static final String PROXY_MESSAGE_HANDLER = "proxy message handler";
        public static final String PROXY_SERVER_LOGGER = "proxy server logger";
        public static final String CLIENT_PROXY_PROTOCOL_HANDLER = "client proxy protocol handler";
        public static final String PROXY_MESSAGE_ENCODER = "proxy message encoder";
        public static final String CLIENT_UPGRADE_HANDLER = "client_upgrade_handler";
        public static final String SSL_HANDSHAKE_USER_EVENT_HANDLER = "ssl handshake user event handler";
        public static final String HTTP_CONNECT_USER_EVENT_HANDLER = "http connect user event handler";

        public static final String IDLE_STATE_HANDLER = "idle state handler";
        public static final String IDLE_STATE_LISTENER = "idle state listener";
    }
}
