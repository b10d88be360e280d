/*
 * Stand-in for the WMS client library's TLS set-up (com.adventnet.wms.nioclient), written from the
 * calls in DMSClient: the client trusts the JVM's trust store (javax.net.ssl.trustStore when set)
 * and connects only to the valid domains, whose certificate must match the host name.
 */
package com.adventnet.wms.nioclient;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SSLManager {

    private static volatile Set<String> validDomains = new HashSet<>();
    private static volatile SslContext clientContext;

    /**
     * Comma-separated host names, each optionally with a port (the port is not part of the check).
     */
    public static void setValidDomains(String domains) {
        Set<String> hosts = new HashSet<>();
        if (domains != null) {
            for (String domain : domains.split(",")) {
                String host = domain.trim();
                if (host.contains("://")) {
                    host = host.substring(host.indexOf("://") + 3);
                }
                if (host.lastIndexOf(':') > 0 && !host.endsWith("]")) {
                    host = host.substring(0, host.lastIndexOf(':'));
                }
                if (!host.isEmpty()) {
                    hosts.add(host.toLowerCase(Locale.ROOT));
                }
            }
        }
        validDomains = hosts;
    }

    public static void initializeClientManager() throws Exception {
        clientContext = SslContextBuilder.forClient().sslProvider(SslProvider.JDK).build();
    }

    public static SslContext getClientContext() {
        if (clientContext == null) {
            throw new IllegalStateException("SSLManager.initializeClientManager() has not been called");
        }
        return clientContext;
    }

    public static boolean isValidDomain(String host) {
        return host != null && validDomains.contains(host.toLowerCase(Locale.ROOT));
    }
}
