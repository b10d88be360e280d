package com.calvodex.dsp.casb.gateway.ssl;

import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;

import io.netty.handler.ssl.util.SimpleTrustManagerFactory;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;

/**
 * Hands the browser-side SSL context of a two-way SSL host a CustomTrustManagerServer that
 * checks the browser's certificate against the given anchor.
 */
public class CustomTrustManagerFactoryServer extends SimpleTrustManagerFactory {

    private final TrustManager[] trustManagers;

    public CustomTrustManagerFactoryServer(X509Certificate trustCert, ProxyClientBootstrap client) {
        trustManagers = new TrustManager[]{new CustomTrustManagerServer(trustCert, client)};
    }

    @Override
    protected void engineInit(KeyStore keyStore) throws Exception {
    }

    @Override
    protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws Exception {
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        return trustManagers;
    }
}
