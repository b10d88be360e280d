/*
 * Wraps exactly one trust manager in a Netty SimpleTrustManagerFactory so an SSL context builder
 * can take it as a factory. The public constructor builds a CustomTrustManager over the given
 * keystore, and the protected one lets a subclass supply its own manager.
 */
package com.calvodex.dsp.casb.gateway.ssl;

import io.netty.handler.ssl.util.SimpleTrustManagerFactory;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;

/**
 * Hands the upstream SSL context a CustomTrustManager over the client keystore.
 */
public class CustomTrustManagerFactory extends SimpleTrustManagerFactory {

    private final TrustManager[] trustManagers;

    public CustomTrustManagerFactory(KeyStore keystore) throws Exception {
        this(new CustomTrustManager(keystore));
    }

    protected CustomTrustManagerFactory(TrustManager trustManager) {
        trustManagers = new TrustManager[]{trustManager};
    }

    public static CustomTrustManagerFactory getInstance(KeyStore keystore) throws Exception {
        return new CustomTrustManagerFactory(keystore);
    }

    /**
     * Both engineInit overloads do nothing, so initializing the factory never changes the manager
     * fixed at construction.
     */
    @Override
    protected void engineInit(KeyStore keyStore) throws Exception {
    }

    @Override
    protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws Exception {
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        // Returns the same array on every call, holding the single manager.
        return trustManagers;
    }
}
