/*
 * Checks client certificates during a TLS handshake against one configured certificate, and
 * records the outcome on the proxy client. The constructor puts that certificate in an in-memory
 * key store and keeps the first X509 trust manager the platform factory builds from it. Each
 * checkClientTrusted overload hands off to checkTrust. checkTrust validates the chain with that
 * delegate and then checks the leaf's dates. Any failure becomes an error message on the client's
 * server pipeline cache instead of being thrown.
 */
package com.calvodex.dsp.casb.gateway.ssl;

import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManagerServer extends X509ExtendedTrustManager {

	private static final Logger LOGGER = Logger.getLogger(CustomTrustManagerServer.class.getSimpleName());
	/**
	 * Holds only the constructor's certificate, and getAcceptedIssuers returns this array as it
	 * is.
	 */
	private X509Certificate[] acceptedIssuers;
	private ProxyClientBootstrap client = null;
	private X509TrustManager trustManager = null;

	/**
	 * This is the constructor for the CustomTrustManagerServer
	 * 
	 * @param trustCert
	 * @param client
	 */
	public CustomTrustManagerServer(X509Certificate trustCert, ProxyClientBootstrap client) {
		super();
		this.client = client;
		this.acceptedIssuers = new X509Certificate[] { trustCert };
		try {
			KeyStore trustKeys = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null sets up an empty store, which must happen before
			// setCertificateEntry can add the certificate.
			trustKeys.load(null, null);
			trustKeys.setCertificateEntry("test", trustCert);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustKeys);
			// The first X509TrustManager wins; if the factory yields none, the field keeps its
			// null default.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					this.trustManager = (X509TrustManager) tm;
					return;
				}
			}
		} catch (Exception e) {
			// The failure is only logged at INFO, so construction still completes.
			LOGGER.log(Level.INFO, "CustomTrustManagerServer - trustManager - Exception - {0}", new Object[] { e.getMessage() });
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		// The three client overloads ignore the socket or engine and apply the same check.
		checkTrust(certificates, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		checkTrust(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		checkTrust(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		// Do Nothing

	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		// Do Nothing

	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType, SSLEngine engine) throws CertificateException {
		// Do Nothing

	}

	/**
	 * This is the overriding method for getting acceptedIssuers
	 * 
	 * @return acceptedIssuers
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return acceptedIssuers;
	}

	/**
	 * This method is for verifying the trust certificate
	 * 
	 * @param chain
	 * @param authType
	 */
	public void checkTrust(X509Certificate[] chain, String authType) {
		try {
			// The delegate's chain check runs against the single stored certificate, then
			// chain[0], the leaf, has its validity dates checked against the current time.
			trustManager.checkServerTrusted(chain, authType);
			chain[0].checkValidity();
		} catch (Exception e) {
			// The date exceptions are subclasses of CertificateException, so they must be tested
			// first; otherwise an expired leaf would be reported as not trusted.
			if (e instanceof CertificateExpiredException || e instanceof CertificateNotYetValidException) {
				client.serverPipeLineCache().setServerMutualAuthHandshakeError("Client Certificate is expired");
			} else if (e instanceof CertificateException) {
				client.serverPipeLineCache().setServerMutualAuthHandshakeError("Client Certificate is not trusted");
			} else {
				// Any other exception, such as a runtime one, gets the generic message.
				client.serverPipeLineCache().setServerMutualAuthHandshakeError("Unable to validate Client Certificate");
			}
			// Every exception is caught here, so callers return normally and learn of failure only
			// through the cache.
			LOGGER.log(Level.INFO, "CustomTrustManagerServer - checkTrust - Exception - {0}", new Object[] { e.getMessage() });
		}

	}
}
