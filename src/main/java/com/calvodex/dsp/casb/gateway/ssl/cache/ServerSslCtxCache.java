/*
 * Keeps one process-wide cache of Netty server SslContexts, reached through getInstance. A get on
 * a missing key builds the context from the chain, private key and client-auth settings that key
 * carries. getIfPresent only looks up, and invalidate or clear drop entries so that the next get
 * rebuilds them.
 */
package com.calvodex.dsp.casb.gateway.ssl.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.concurrent.ExecutionException;

/**
 * Server-side SslContexts of the intercepted hosts, one per certificate name.
 */
public class ServerSslCtxCache {

    private static final ServerSslCtxCache INSTANCE = new ServerSslCtxCache();

    /**
     * No size limit or expiry is set, so an entry lives until invalidate or clear removes it.
     */
    private final LoadingCache<SslContextCacheKey, SslContext> cache = CacheBuilder.newBuilder().build(new CacheLoader<SslContextCacheKey, SslContext>() {
        @Override
        public SslContext load(SslContextCacheKey key) throws Exception {
            SslContextBuilder builder = SslContextBuilder.forServer(key.privateKey(), key.certChain());
            // With clientAuth set, the handshake demands a client certificate checked by the key's
            // trust manager factory; otherwise none is asked for.
            if (key.clientAuth()) {
                builder.trustManager(key.trustManagerFactory()).clientAuth(ClientAuth.REQUIRE);
            }
            return builder.build();
        }
    });

    public static ServerSslCtxCache getInstance() {
        return INSTANCE;
    }

    public SslContext getIfPresent(SslContextCacheKey key) {
        return cache.getIfPresent(key);
    }

    public SslContext get(SslContextCacheKey key) throws ExecutionException {
        return cache.get(key);
    }

    public void invalidate(SslContextCacheKey key) {
        cache.invalidate(key);
    }

    public void clear() {
        cache.invalidateAll();
    }
}
