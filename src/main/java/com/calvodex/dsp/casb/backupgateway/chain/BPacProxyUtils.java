/*
 * Tracks, for each proxy-chain hop, when a connection to it was last tried and whether it worked,
 * so callers can skip a recently failed hop until a recheck interval passes.
 * updateConnectableStatus records each outcome and checkIsConnectable reads it back;
 * resetConnectableStatus marks a whole chain as working again. The shown BHostPortAndProxy does
 * not override equals, so status is keyed by object identity. getHostAndPortFromCache hands back
 * the same hop object for the same Proxy, which lets a recorded status be found on later lookups.
 */
package com.calvodex.dsp.casb.backupgateway.chain;

import com.calvodex.dsp.casb.backupgateway.utils.BHostPortAndProxy;

import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BPacProxyUtils {

    private static final Logger LOGGER = Logger.getLogger(BPacProxyUtils.class.getName());

    class LastConnectTimeAndStatus {

        public Long lastConnectTime;
        public Boolean isLastConnectionSuccess;

        LastConnectTimeAndStatus(Long lastConnectTime, Boolean isLastConnectionSuccess) {
            this.lastConnectTime = lastConnectTime;
            this.isLastConnectionSuccess = isLastConnectionSuccess;
        }
    }

    /**
     * In milliseconds: 1800000 = 30 * 60 * 1000, which the log line divides back to 30 mins.
     */
    public Long pacProxyCheckInterval = 1800000L; // default : 30 mins  
    public Map<BHostPortAndProxy, LastConnectTimeAndStatus> lastConnectTryTime = new ConcurrentHashMap<>();
    public Map<Proxy, BHostPortAndProxy> hostAndPortCache = new HashMap<>();

    /**
     * A hop with no record is connectable. A hop whose last try is at least the interval old is
     * also connectable, whatever the outcome was: a failure at time t checked at t + 30 min gives
     * true, so it can be retried. This method does not refresh the timestamp, so it keeps
     * returning true until updateConnectableStatus records a new outcome.
     */
    public boolean checkIsConnectable(BHostPortAndProxy hP) {
        LastConnectTimeAndStatus lastConnectTimeAndStatus = lastConnectTryTime.get(hP);
        if (lastConnectTimeAndStatus == null) {
            return true; // not failed
        }
        Long lastConnectTime = lastConnectTimeAndStatus.lastConnectTime;
        Boolean isLastConnectionSuccess = lastConnectTimeAndStatus.isLastConnectionSuccess;
        if ((System.currentTimeMillis() - lastConnectTime) >= pacProxyCheckInterval) {
            LOGGER.log(Level.FINE, "checkIsConnectable - ProxyChain - {0} :: lastConnectTime - {1} :: Last Connect time exceeded {2} mins  :: Checking if proxy is connectable again",
                    new Object[]{hP.hostAndPort().toString(), lastConnectTime, pacProxyCheckInterval / (60 * 1000)});
            return true;
        } else {
            // Inside the interval the last recorded outcome is returned unchanged.
            return isLastConnectionSuccess;
        }
    }

    /**
     * Stores the outcome with the current time, so the recheck interval restarts from this call.
     */
    public void updateConnectableStatus(BHostPortAndProxy hP, Boolean isConnectable) {
        LastConnectTimeAndStatus lastConnectTimeAndStatus = lastConnectTryTime.get(hP);
        if (lastConnectTimeAndStatus == null) {
            lastConnectTryTime.put(hP, new LastConnectTimeAndStatus(System.currentTimeMillis(), isConnectable));
        } else {
            lastConnectTimeAndStatus.isLastConnectionSuccess = isConnectable;
            lastConnectTimeAndStatus.lastConnectTime = System.currentTimeMillis();
        }
    }

    /**
     * Each hop in the list is marked successful with a fresh timestamp.
     */
    public void resetConnectableStatus(List<BHostPortAndProxy> proxyChainHostAndPorts) {
        for (BHostPortAndProxy hAndP : proxyChainHostAndPorts) {
            updateConnectableStatus(hAndP, true);
        }
    }

    /**
     * The cache key is the Proxy alone. On a hit the stored entry is returned and the host, port
     * and protocol arguments are not used.
     */
    public BHostPortAndProxy getHostAndPortFromCache(Proxy p, String host, int port, String protocol) {
        BHostPortAndProxy hp = null;

        if (!this.hostAndPortCache.containsKey(p)) {
            hp = new BHostPortAndProxy(host, port, protocol, p);
            this.hostAndPortCache.put(p, hp);
        } else {
            hp = this.hostAndPortCache.get(p);
        }
        return hp;
    }

}
