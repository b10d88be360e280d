/*
 * Tracks, per proxy endpoint, when a connection was last tried and whether it worked, so callers
 * can skip endpoints that failed recently. A caller asks checkIsConnectable before connecting and
 * records the outcome with updateConnectableStatus. A failed endpoint counts as connectable again
 * once the check interval has passed. getHostAndPortFromCache hands out one HostPortAndProxy per
 * Proxy to serve as the status key.
 */
package com.calvodex.dsp.casb.gateway.chain;

import com.calvodex.dsp.casb.gateway.utils.HostPortAndProxy;

import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PacProxyUtils {
	private static final Logger LOGGER = Logger.getLogger("ProxyLogger");

	class LastConnectTimeAndStatus {
		public Long lastConnectTime;
		public Boolean isLastConnectionSuccess;

		LastConnectTimeAndStatus(Long lastConnectTime, Boolean isLastConnectionSuccess) {
			this.lastConnectTime = lastConnectTime;
			this.isLastConnectionSuccess = isLastConnectionSuccess;
		}
	}

	/**
	 * In milliseconds; divided by 60000 only for the log message (1800000 gives 30).
	 */
	public Long pacProxyCheckInterval = 1800000L;	// 30 mins
	public Map<HostPortAndProxy, LastConnectTimeAndStatus> lastConnectTryTime = new ConcurrentHashMap<HostPortAndProxy, LastConnectTimeAndStatus>();
	public Map<Proxy, HostPortAndProxy> hostAndPortCache = new HashMap<Proxy, HostPortAndProxy>();
	
	/**
	 * True if the endpoint has no record, or its last attempt is at least the interval old;
	 * otherwise the last outcome. A failure recorded 10 minutes ago gives false, and 31 minutes
	 * ago gives true.
	 */
	public boolean checkIsConnectable(HostPortAndProxy hP) {
		LastConnectTimeAndStatus lastConnectTimeAndStatus = lastConnectTryTime.get(hP);
		if (lastConnectTimeAndStatus == null) {
			return true;
		}
		Long lastConnectTime = lastConnectTimeAndStatus.lastConnectTime;
		Boolean isLastConnectionSuccess = lastConnectTimeAndStatus.isLastConnectionSuccess;
		if ((System.currentTimeMillis() - lastConnectTime) >= pacProxyCheckInterval) {
			LOGGER.log(Level.FINE, "checkIsConnectable - ProxyChain - {0} :: lastConnectTime - {1} :: Last Connect time exceeded {2} mins  :: Checking if proxy is connectable again", new Object[]{hP.hostAndPort().toString(), lastConnectTime, (pacProxyCheckInterval / 60000)});
			return true;
		}
		return isLastConnectionSuccess;
	}
	
	/**
	 * Every call stamps the current time, so either outcome restarts the interval.
	 */
	public void updateConnectableStatus(HostPortAndProxy hP, Boolean isConnectable) {
		LastConnectTimeAndStatus lastConnectTimeAndStatus = lastConnectTryTime.get(hP);
		if (lastConnectTimeAndStatus == null) {
			lastConnectTryTime.put(hP, new LastConnectTimeAndStatus(System.currentTimeMillis(), isConnectable));
		} else {
			lastConnectTimeAndStatus.isLastConnectionSuccess = isConnectable;
			lastConnectTimeAndStatus.lastConnectTime = System.currentTimeMillis();
		}
	}

	/**
	 * Makes checkIsConnectable return true for each listed endpoint until a later update.
	 */
	public void resetConnectableStatus(List<HostPortAndProxy> proxyChainHostAndPorts) {
		for (HostPortAndProxy hAndP : proxyChainHostAndPorts) {
			updateConnectableStatus(hAndP, true);
		}
	}
	
	/**
	 * The first call for a Proxy fixes host, port and protocol; later calls return that entry and
	 * ignore those arguments.
	 */
	public HostPortAndProxy getHostAndPortFromCache(Proxy p, String host, int port, String protocol) {
		HostPortAndProxy hp = null;
		if (!hostAndPortCache.containsKey(p)) {
			hp = new HostPortAndProxy(host, port, protocol, p);
			hostAndPortCache.put(p, hp);
		} else {
			hp = hostAndPortCache.get(p);
		}
		return hp;
	}
}
