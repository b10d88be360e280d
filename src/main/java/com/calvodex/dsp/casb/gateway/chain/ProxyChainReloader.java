package com.calvodex.dsp.casb.gateway.chain;

import com.calvodex.dsp.casb.gateway.ProxyServer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reinitialises the ProxyChain when run
 *
 */
public class ProxyChainReloader implements Runnable {

    /**
     * Logger Object
     */
    private static final Logger LOGGER = Logger.getLogger(ProxyChainReloader.class.getName());

    /**
     * Get new ProxyChain and reinitialize bootstrap object
     *
     * @throws Exception
     */
    private void reloadProxyChain() throws Exception {
        // getNewChainObj throws before the bootstrap is touched if the proxy is unreachable or the
        // PAC download fails. In that case withProxyChain is not called.
        ProxyChain proxyChain = ProxyChain.getNewChainObj(true);
        ProxyServer.bootstrap(1).withProxyChain(proxyChain);
    }

    /**
     * Reloads the proxy chain, logging any failure
     */
    @Override
    public void run() {
        try {
            LOGGER.log(Level.INFO, "{0} - ProxyChain Reloader - started", ProxyChainReloader.class.getSimpleName());
            reloadProxyChain();
            LOGGER.log(Level.INFO, "{0} - ProxyChain Reloader - completed", ProxyChainReloader.class.getSimpleName());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, ProxyChainReloader.class.getSimpleName() + " - ProxyChain Reloader - Error while reloading - Reason : ", e);
        }
    }

    /**
     * Returns the display name of this reloader
     *
     * @return Result String
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ProxyChain Reloader");
        return builder.toString();
    }
}
