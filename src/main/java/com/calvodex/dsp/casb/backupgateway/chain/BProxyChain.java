/*
 * Turns the configured proxy mode into an ordered list of hops for each request. NO_PROXY yields
 * the request's own host and port, and IP_PROXY yields a single hop parsed from the configured
 * source. AUTO_PROXY and PAC_PROXY evaluate a PAC script through BSyncPacProxySelector and map
 * each returned Proxy to a hop. The script source, the selector and BPacProxyUtils are built only
 * for these two script modes, so getPacProxyUtils returns null for the other modes.
 */
package com.calvodex.dsp.casb.backupgateway.chain;

import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;
import com.calvodex.dsp.casb.backupgateway.chain.proxyvole.BSyncPacProxySelector;
import com.calvodex.dsp.casb.backupgateway.utils.BHostAndPort;
import com.calvodex.dsp.casb.backupgateway.utils.BHostPortAndProxy;
import com.calvodex.dsp.casb.backupgateway.utils.BProxyUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class BProxyChain {

    public enum ProxyChainType {

        /**
         * isScriptBasedProxy is true exactly for the two modes that evaluate a PAC script.
         */
        NO_PROXY(0, false), AUTO_PROXY(1, true), PAC_PROXY(2, true), IP_PROXY(3, false);

        int id;
        boolean isScriptBasedProxy;

        ProxyChainType(int id, boolean isScriptBasedProxy) {
            this.id = id;
            this.isScriptBasedProxy = isScriptBasedProxy;
        }

        public boolean isScriptBasedProxy() {
            return isScriptBasedProxy;
        }

    }

    private String proxySource;
    private BPacProxyUtils pacProxyUtils;
    private UrlPacScriptSource urlPacScriptSource;

    private BSyncPacProxySelector syncPacProxySelector;
    public ProxyChainType proxyChainType;

    /**
     * proxyValue is the PAC URL in the script modes and the proxy address spec for IP_PROXY;
     * NO_PROXY may pass null, since only the script modes read it here.
     */
    public BProxyChain(ProxyChainType proxyType, String proxyValue) throws Exception {
        proxyChainType = proxyType;
        proxySource = proxyValue;

        if (proxyType == ProxyChainType.AUTO_PROXY || proxyType == ProxyChainType.PAC_PROXY) {
            urlPacScriptSource = new UrlPacScriptSource(proxyValue);
            syncPacProxySelector = new BSyncPacProxySelector(urlPacScriptSource);
            pacProxyUtils = new BPacProxyUtils();
        }
    }

    /**
     * Returns a new list on each call; every non-script mode returns exactly one hop.
     */
    public List<BHostPortAndProxy> getProxyConfig(String uri, BHostAndPort requestHostAndPort) throws Exception {
        List<BHostPortAndProxy> hostAndPorts = new ArrayList<>();
        switch (proxyChainType) {
            case NO_PROXY:
                hostAndPorts.add(new BHostPortAndProxy(requestHostAndPort, Proxy.NO_PROXY));
                return hostAndPorts;

            case IP_PROXY:
                // The configured address becomes the hop's host and port, with Proxy.NO_PROXY, so
                // the proxy is reached as if it were the target; the String[] constructor reads
                // protocol, host and port from indexes 0 to 2.
                hostAndPorts.add(new BHostPortAndProxy(BProxyUtils.splitUrl(proxySource), Proxy.NO_PROXY));
                return hostAndPorts;

            case AUTO_PROXY:
                return getProxyFromPac(uri, requestHostAndPort);

            case PAC_PROXY:
                return getProxyFromPac(uri, requestHostAndPort);

            // Reached only for an enum constant not handled above.
            default:
                throw new Exception("Invalid ProxyChain Type");

        }
    }

    /**
     * Hops keep the order the PAC script returned them in. A null or empty result throws, and a
     * proxy type other than HTTP or DIRECT aborts the whole list.
     */
    private List<BHostPortAndProxy> getProxyFromPac(String uri, BHostAndPort requestHostAndPort) throws Exception {
        List<BHostPortAndProxy> hostAndPorts = new ArrayList<>();
        List<Proxy> proxies = null;

        if (syncPacProxySelector != null) {
            proxies = syncPacProxySelector.select(uri, requestHostAndPort.host());

            if (proxies != null && proxies.size() > 0) {
                for (Proxy p : proxies) {
                    switch (p.type()) {
                        case HTTP:
                            // host and port are taken from the proxy's address
                            String host = ((InetSocketAddress) p.address()).getHostString();
                            // The cast assumes an HTTP proxy's address is an InetSocketAddress.
                            int port = ((InetSocketAddress) p.address()).getPort();
                            // The protocol comes from the request, not the proxy. Going through
                            // the cache gives the same hop object for this Proxy each time, so
                            // connectable status recorded for it is found again.
                            hostAndPorts.add(pacProxyUtils.getHostAndPortFromCache(p, host, port, requestHostAndPort.protocol()));
                            break;

                        case DIRECT:
                            // DIRECT keeps the request's own host and port.
                            hostAndPorts.add(new BHostPortAndProxy(requestHostAndPort, p));
                            break;

                        default:
                            throw new Exception("Unknown proxy type");
                    }
                }
            } else {
                throw new Exception("ProxyChain - No valid proxy in Pac proxy list");
            }
            return hostAndPorts;
        } else {
            throw new Exception("ProxyChain - syncPacProxySelector is null");
        }
    }

    public BPacProxyUtils getPacProxyUtils() {
        return pacProxyUtils;
    }

    @Override
    public String toString() {
        // proxySource is printed as is, which shows null in NO_PROXY mode.
        return "Proxy type - " + proxyChainType.name() + " :: Proxy source - " + proxySource;
    }

}
