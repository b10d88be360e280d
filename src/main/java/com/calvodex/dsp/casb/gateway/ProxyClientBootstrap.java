/*
 * Holds the per-connection state for one outbound ProxyClient: the target address, the request URI
 * and method, the inbound server channel and its bootstrap, a session, a pipeline cache, the TLS
 * handler and a WebSocket handshaker. Setters store values without checks and getters hand them
 * back unchanged. Setting the target is the one setter with a side effect, because it writes the
 * client's sni field. The TLS helpers read through the stored SslHandler, so they yield null until
 * withSslHandler has been called. A few flags record how far a request has progressed, and two of
 * them can only ever be switched on.
 */
package com.calvodex.dsp.casb.gateway;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;
import com.calvodex.dsp.casb.gateway.utils.SniUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.ssl.SslHandler;

import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;

/**
 * Collects per-connection settings for one ProxyClient. Most with* methods return this so calls
 * can be chained, and build() then builds the client.
 */
public class ProxyClientBootstrap {

    /**
     * This is the same instance that build, dummyBuild and proxyClient() return, and only the
     * constructor sets it.
     */
    private ProxyClient proxyClient;

    private String id;

    private HostAndPort hostAndPort;

    private String uri;

    private HttpMethod method;

    private ChannelHandlerContext serverCtx;

    private ProxyServerBootstrap serverBootstrap;

    private Session session;

    private ServerPipeLineCache serverPipeLineCache;

    private SslHandler sslHandler;

    private WebSocketClientHandshaker handshaker;

    public ProxyClientBootstrap(ProxyClient proxyClient) {
        this.proxyClient = proxyClient;
    }

    /**
     * Delegates setup to the client's own build method and then returns that same client, so every
     * with* call meant for it should come first.
     */
    public ProxyClient build() {
        proxyClient.build();
        return this.proxyClient;
    }

    /**
     * Returns the client without running build(), so no connection setup happens and
     * isBuildSuccess stays false.
     */
    public ProxyClient dummyBuild() {
        return this.proxyClient;
    }

    public ProxyClientBootstrap withID(String id) {
        this.id = id;
        return this;
    }

    public String id() {
        return id;
    }

    public ProxyClient proxyClient() {
        return this.proxyClient;
    }

    /**
     * Also recomputes the client's SNI state from this target, so it must be called before
     * handleSsl.
     */
    public ProxyClientBootstrap withHostAndPort(HostAndPort hostAndPort) {
        this.hostAndPort = hostAndPort;
        // The target is read back through hostAndPort() after being stored, so a null argument is
        // kept in the field and then throws NullPointerException here.
        this.proxyClient.sni = SniUtil.getSniState(this.hostAndPort().toString());

        return this;
    }

    public HostAndPort hostAndPort() {
        return this.hostAndPort;
    }

    /**
     * Unlike most with* methods, this returns void and cannot be chained.
     */
    public void withURI(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return this.uri;
    }

    public ProxyClientBootstrap withMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public HttpMethod method() {
        return this.method;
    }

    public ProxyClientBootstrap withServerCtx(ChannelHandlerContext serverCtx) {
        this.serverCtx = serverCtx;
        return this;
    }

    public ChannelHandlerContext serverCtx() {
        return this.serverCtx;
    }

    public ProxyClientBootstrap withServer(ProxyServerBootstrap serverBootstrap) {
        this.serverBootstrap = serverBootstrap;
        return this;
    }

    public ProxyServerBootstrap serverBootstrap() {
        return this.serverBootstrap;
    }

    public ProxyClientBootstrap withSession(Session session) {
        this.session = session;
        return this;
    }

    public Session session() {
        return this.session;
    }

    public ProxyClientBootstrap withServerPipeLineCache(ServerPipeLineCache serverPipeLineCache) {
        this.serverPipeLineCache = serverPipeLineCache;
        return this;
    }

    public ServerPipeLineCache serverPipeLineCache() {
        return this.serverPipeLineCache;
    }

    public ProxyClientBootstrap withSslHandler(SslHandler sslHandler) {
        this.sslHandler = sslHandler;
        return this;
    }

    public SslHandler sslHandler() {
        return this.sslHandler;
    }

    /**
     * Returns null when no SSL handler is set yet or reading the session throws.
     */
    public SSLSession sslSession() {
        try {
            return this.sslHandler.engine().getSession();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The certificates this side presented in the handshake, read through sslSession().
     */
    public Certificate[] getClientCertificatechain() {
        SSLSession session = sslSession();
        if (session == null) {
            return null;
        }
        // Under JSSE this is also null when this side sent no certificate, so a null result does
        // not show whether a session existed.
        return session.getLocalCertificates();
    }

    public WebSocketClientHandshaker getHandshaker() {
        return this.handshaker;
    }

    /**
     * Replaces any earlier handshaker, and like withURI it returns void rather than this.
     */
    public void withHandshaker(WebSocketClientHandshaker newHandshaker) {
        this.handshaker = newHandshaker;
    }

    /**
     * Starts false for each bootstrap, and nothing in this class changes it except the setter.
     */
    private boolean skipNextLastHttpContent = false;

    public boolean isSkipNextLastHttpContent() {
        return this.skipNextLastHttpContent;
    }

    public void setSkipNextLastHttpContent(boolean skipNextLastHttpContent) {
        this.skipNextLastHttpContent = skipNextLastHttpContent;
    }

    private boolean webSocketRequest = false;

    public boolean isWebSocketRequest() {
        return webSocketRequest;
    }

    /**
     * Nothing clears this flag, so once set it stays true for the life of this bootstrap.
     */
    public void webSocketRequest() {
        webSocketRequest = true;
    }

    /**
     * Read from agent configuration on every call rather than stored.
     */
    public Boolean isSendProxyProtocolEnabled() {
        // The value is boxed and looked up each time, so a configuration change shows on the next
        // call, and a caller that unboxes it needs the configuration to return non-null.
        return AgentProperty.conf().isSendProxyProtocolEnabled();
    }

    /**
     * Starting at FALSE rather than null keeps the getter from ever returning null, and the only
     * change made to it is to TRUE.
     */
    private Boolean isUpgradeRespSuccess = Boolean.FALSE;

    public Boolean isUpgradeRespSuccess() {
        return isUpgradeRespSuccess;
    }

    public void markUpgradeRespAsSuccess() {
        isUpgradeRespSuccess = Boolean.TRUE;
    }

    /**
     * This field is package-private, so classes in this package can read or write it directly
     * without going through the setter or getter.
     */
    boolean isCertificateExceptionClient = false;
    public void setCertficateExceptionClient(boolean isExceptionClient) {
        isCertificateExceptionClient = isExceptionClient;
    }
    
    public boolean isCertificateExceptionClient() {
        return isCertificateExceptionClient;
    }
}
