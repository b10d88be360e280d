package com.calvodex.dsp.casb.gateway.ssl.trust;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Certificate warnings the users chose to pass. A client that follows the Proceed link of the
 * trust-warning page is allowed for a short while; the next handshake of that client to an
 * untrusted server then allows the pair client+server until the gateway restarts.
 */
public class TrustWarningHandler {

    private static final long CURRENTLY_ALLOWED_SECONDS = 60;

    private static final Set<String> allowedDomains = ConcurrentHashMap.newKeySet();

    private static final Cache<String, Boolean> currentlyAllowedClients = CacheBuilder.newBuilder().expireAfterWrite(CURRENTLY_ALLOWED_SECONDS, TimeUnit.SECONDS).build();

    public static boolean isAllowedDomain(String clientAndServer) {
        return allowedDomains.contains(clientAndServer);
    }

    public static void addToAllowedDomains(String clientAndServer) {
        allowedDomains.add(clientAndServer);
    }

    public static boolean isCurrentlyAllowedClient(String client) {
        return currentlyAllowedClients.getIfPresent(client) != null;
    }

    public static void addToCurrentlyAllowedClients(String client) {
        currentlyAllowedClients.put(client, Boolean.TRUE);
    }

    public static void reset() {
        allowedDomains.clear();
        currentlyAllowedClients.invalidateAll();
    }

    public static void close() {
        reset();
    }
}
