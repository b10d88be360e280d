package com.calvodex.dsp.casb.gateway.ssl;

import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;

import java.security.cert.X509Certificate;

/**
 * Hands the browser-side SSL context of a two-way SSL host a CustomTrustManagerServer that
 * checks the browser's certificate against the given anchor.
 */
public class CustomTrustManagerFactoryServer extends CustomTrustManagerFactory {

    public CustomTrustManagerFactoryServer(X509Certificate trustCert, ProxyClientBootstrap client) {
        super(new CustomTrustManagerServer(trustCert, client));
    }
}
