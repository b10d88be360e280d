/*
 * Validates upstream server certificates according to agent settings and, when a check fails,
 * decides per client and server pair whether to let the connection through, record it as blocked,
 * or abort the handshake. The constructor loads X509 trust managers from a keystore into static
 * state shared by every instance, and checkServerTrusted with an SSLEngine runs revocation, chain,
 * expiry and hostname checks against them. Failures consult TrustWarningHandler allow-lists and
 * update the ProxyClient bound to the engine. Only that SSLEngine overload carries checks; the
 * other check methods have empty bodies.
 */
package com.calvodex.dsp.casb.gateway.ssl;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.gateway.ProxyClient;
import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;
import com.calvodex.dsp.casb.gateway.portal.CpPortal;
import com.calvodex.dsp.casb.gateway.ssl.crl.CRLManager;
import com.calvodex.dsp.casb.gateway.ssl.trust.TrustWarningHandler;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Custom trust manager to configure the certificate validity.Based on the checks mentioned in the
 * AgentProperty a certificate will be accepted
 *
 */
public class CustomTrustManager extends X509ExtendedTrustManager {

    private static final Logger LOGGER = Logger.getLogger(CustomTrustManager.class.getSimpleName());

    /**
     * Static, so each new CustomTrustManager replaces the list for every instance, and the last
     * keystore loaded is the one all instances check against.
     */
    private static LinkedList<X509TrustManager> trustManagers = new LinkedList<>();

    /**
     * Union of issuers from all loaded trust managers; stays null until a keystore yields at least
     * one issuer.
     */
    private static X509Certificate[] acceptedIssuers;

    private static void setupTrustManagers(KeyStore keystore) throws Exception{
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the default factory fall back to the JVM's default trust store.
        factory.init(keystore);

        TrustManager[] tms = factory.getTrustManagers();
        // Cleared first so trust managers from an earlier keystore do not stay in use.
        trustManagers.clear();

        if (tms == null || tms.length == 0) {
            LOGGER.log(Level.INFO, "Trust Manager list is empty");
        } else {
            for (TrustManager tm : tms) {
                if (tm instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) tm);
                }
            }

            // The issuer set is rebuilt only when the first returned manager reports at least one
            // issuer; otherwise acceptedIssuers keeps whatever value it already had.
            if(((X509TrustManager) tms[0]).getAcceptedIssuers().length == 0) {
                LOGGER.log(Level.INFO, "Accepted Issuers list is empty");
            } else {
                // A set drops certificates listed by more than one trust manager.
                Set<X509Certificate> issuers = new HashSet<>();

                for (X509TrustManager tm : trustManagers) {
                    for (X509Certificate issuer : tm.getAcceptedIssuers()) {
                        issuers.add(issuer);
                    }
                }
                acceptedIssuers = issuers.toArray(new X509Certificate[issuers.size()]);
            }
        }
    }

    public CustomTrustManager(KeyStore keystore) throws Exception {
        setupTrustManagers(keystore);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String s) throws CertificateException {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String s, SSLEngine engine) throws CertificateException {

        // Runs the configured checks once per loaded trust manager; within one pass the first
        // failing check jumps to the handler below and skips the rest of that pass.
        for (X509TrustManager tm : trustManagers) {
            try {
                // With CA trust on, revocation is checked through CRLManager before the trust
                // manager validates the chain; a revoked chain gets the message "Revoked" that the
                // handler tests for.
                if (AgentProperty.conf().getTrustCA()==1) {
                    if (CRLManager.isRevoked(certificates, ProxyClient.getProxyClient(engine))){
                        throw new CertificateException("Revoked");
                    }
                    tm.checkServerTrusted(certificates, s);
                }
                if (AgentProperty.conf().getTrustCertExpiry()==1) {
                    // Checks only the leaf certificate's dates against the current time.
                    certificates[0].checkValidity();
                }
                if (AgentProperty.conf().getTrustHostname()==1) {
                    // Matches the host the engine connected to against the leaf, using its SAN
                    // entries or its CN as SSLTrustUtils does.
                    boolean subjectStatus = SSLTrustUtils.verifyHostname(engine.getPeerHost(), certificates[0]);
                    if (!subjectStatus) {
                        throw new CertificateException("HostName Mismatch");
                    }
                }
            } catch (CertificateException e) {
                ProxyClient client = ProxyClient.getProxyClient(engine);
                ProxyClientBootstrap clientBootstrap = client.getBootstrap();
                // Marks the bootstrap as having had a certificate error, whatever the outcome
                // below.
                clientBootstrap.setCertficateExceptionClient(true);
                String client_host_name = client.getBootstrap().session().getClientHostName();
                String server_host_name = client.getBootstrap().hostAndPort().host();

                // Allowed pairs are keyed by client host and server host joined together, e.g.
                // "pc1" and "mail.example.com" give "pc1mail.example.com"; failures for the portal
                // domain take the allow path.
                if (!TrustWarningHandler.isAllowedDomain(client_host_name + server_host_name)
                        && !server_host_name.equals(CpPortal.DOMAIN)) {

                    // A client currently allowed through gets this server added to its allowed
                    // list, so later failures for the same pair take the plain allow path.
                    if (TrustWarningHandler.isCurrentlyAllowedClient(client_host_name)) {

                        TrustWarningHandler.addToAllowedDomains(client_host_name + server_host_name);
                        client.resetCertBlockState();

                        LOGGER.log(Level.INFO, "addToAllowedDomains and allowing - {0}{1}", new Object[]{client_host_name, server_host_name});

                    } else {
                        // For a client not allowed through, only a revoked certificate ends the
                        // handshake with an exception; other failures are logged and recorded as
                        // the client's block state, and the method returns normally.
                        if (e.getMessage().equals("Revoked")) {
                            throw new CertificateException("certificate has been revoked", e);
                        } else {
                            printLogMessage(certificates, client, e);
                            client.setCertBlockState(CasbCommonUtils.getExMessage(e));
                        }
                        
                    }

                } else {
                    client.resetCertBlockState();
                    LOGGER.log(Level.FINE, "Allowing from isAllowedDomain - {0}{1}", new Object[]{client_host_name, server_host_name});
                }

            }
        }

    }

    /**
     * Builds one INFO line with the upstream host, the proxy-chain host, the exception text and
     * the issuer DN of every certificate in the chain; any error while building it is printed and
     * does not reach the caller.
     */
    public void printLogMessage(X509Certificate[] certificates, ProxyClient client, Exception e) {
        try {
            String server_host_name = client.getBootstrap().hostAndPort().host();

            String chain_host_name = client.proxyChainHostAndPort.hostAndPort().host();

            StringBuilder logMsg = new StringBuilder();

            logMsg.append("Host - " + server_host_name);
            logMsg.append(" :: Proxy Chain - " + chain_host_name);

            logMsg.append(" :: Exception - " + CasbCommonUtils.getExceptionLogMessage(e));
            logMsg.append(" :: CertChain - ");
            for (int i = 0; i < certificates.length; i++) {
                logMsg.append("- " + certificates[i].getIssuerX500Principal().getName() + " -");
            }
            LOGGER.log(Level.INFO, logMsg.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array instead of null when no issuers were loaded, since the
        // X509TrustManager contract requires a non-null array.
        return acceptedIssuers != null ? acceptedIssuers : new X509Certificate[0];
    }
}
