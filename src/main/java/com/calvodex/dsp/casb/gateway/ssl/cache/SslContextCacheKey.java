/*
 * Carries the inputs for building one server SslContext, while its identity rests on the host
 * string alone.
 */
package com.calvodex.dsp.casb.gateway.ssl.cache;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;

/**
 * Key of ServerSslCtxCache: the certificate name. The chain, key and client-auth settings ride
 * along so that the cache can build the context on a miss.
 */
public class SslContextCacheKey {

    private final String host;
    private X509Certificate[] certChain;
    private PrivateKey privateKey;
    /**
     * Stays false unless set, so the built context asks for no client certificate.
     */
    private boolean clientAuth = false;
    private TrustManagerFactory trustManagerFactory;

    public SslContextCacheKey(String host) {
        this.host = host;
    }

    public X509Certificate[] certChain() {
        return certChain;
    }

    public void setCertChain(X509Certificate[] certChain) {
        this.certChain = certChain;
    }

    public PrivateKey privateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public boolean clientAuth() {
        return clientAuth;
    }

    public void setClientAuth(boolean clientAuth) {
        this.clientAuth = clientAuth;
    }

    public TrustManagerFactory trustManagerFactory() {
        return trustManagerFactory;
    }

    public void setTrustManagerFactory(TrustManagerFactory trustManagerFactory) {
        this.trustManagerFactory = trustManagerFactory;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use only host, so a key with a new chain or private key for a
        // cached host finds the old context; invalidate it first to get a rebuild. The setters may
        // run after insertion without disturbing lookup.
        return obj instanceof SslContextCacheKey && host.equals(((SslContextCacheKey) obj).host);
    }

    @Override
    public int hashCode() {
        return host.hashCode();
    }
}
