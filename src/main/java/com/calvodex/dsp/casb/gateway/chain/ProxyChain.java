/*
 * Decides how the gateway reaches an upstream server: directly, through one fixed proxy, or
 * through hops picked by a PAC script fetched from a configured source or from the static
 * auto-proxy source. A chain is built from a type string and parameters, usually through
 * getNewChainObj from the agent configuration. Construction checks that the proxy or PAC host
 * accepts a TCP connection and, for PAC types, downloads, validates and parses the script,
 * throwing if any step fails. getProxyConfig then turns each request into an ordered list of
 * HostPortAndProxy hops.
 */
package com.calvodex.dsp.casb.gateway.chain;

import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.exception.ProxyChainException;
import com.calvodex.dsp.casb.gateway.ProxyServer;
import com.calvodex.dsp.casb.gateway.chain.proxyvole.SyncPacProxySelector;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;
import com.calvodex.dsp.casb.gateway.utils.HostPortAndProxy;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyChain {

    private static final Logger LOGGER = Logger.getLogger(ProxyChain.class.getName());

    /**
     * Each type carries the string used in configuration and a flag that is set only for the two
     * PAC-script types, AUTO_PROXY and PAC_PROXY.
     */
    public enum ProxyChainType {
        NO_PROXY(0, "no_proxy", false),
        AUTO_PROXY(1, "auto_proxy", true),
        PAC_PROXY(2, "pac_proxy", true),
        IP_PROXY(3, "ip_proxy", false);

        ProxyChainType(int id, String proxyChainTypeStr, boolean isScriptBasedProxy) {
            this.id = id;
            this.proxyChainTypeStr = proxyChainTypeStr;
            this.isScriptBasedProxy = isScriptBasedProxy;
        }

        int id;
        String proxyChainTypeStr;
        boolean isScriptBasedProxy;

        /**
         * Matches the string exactly and case-sensitively. A null or unknown string falls through
         * the loop and throws, so a chain never gets a null type from here.
         */
        public static ProxyChainType get(String proxyChainTypeStr) throws Exception {
            for (ProxyChainType proxyChainType : ProxyChainType.values()) {
                if (proxyChainType.proxyChainTypeStr.equals(proxyChainTypeStr)) {
                    return proxyChainType;
                }
            }
            throw new Exception("Invalid Proxy chain type");
        }

        public boolean isScriptBasedProxy() {
            return isScriptBasedProxy;
        }

    }

    private String ipProxyHost = "";
    private String ipProxyPort = "";
    private String ipProxyProtocol = "";

    /**
     * Public and static, so each AUTO_PROXY chain uses whatever value this holds at the moment it
     * is constructed.
     */
    public static String autoProxySource = "http://wpad/wpad.dat";
    public ProxyChainType proxyChainType = null;
    /**
     * Created only for the PAC-based types, after the script checks pass, and left null for
     * IP_PROXY and NO_PROXY. getNewChainObj(boolean) uses this to tell the chain kinds apart.
     */
    public PacProxyUtils pacProxyUtils = null;

    public PacProxyUtils getPacProxyUtils() {
        return pacProxyUtils;
    }

    public void setPacProxyUtils(PacProxyUtils pacUtils) {
        this.pacProxyUtils = pacUtils;
    }

    /**
     * Passes null parameters, so it only suits NO_PROXY and AUTO_PROXY; IP_PROXY and PAC_PROXY
     * read values from the map.
     */
    public ProxyChain(String proxyTypeStr) throws Exception {
        this(proxyTypeStr, null);
    }

    private String proxyType = "";
    private String proxySource = "";

    private UrlPacScriptSource urlPacScriptSource = null;
    private SyncPacProxySelector syncPacProxySelector = null;

    /**
     * Any failing check throws out of the constructor, so no chain object is produced for an
     * unreachable proxy or an unusable PAC script.
     */
    public ProxyChain(String proxyTypeStr, Map<String, String> proxyParams) throws Exception {
        proxyChainType = ProxyChainType.get(proxyTypeStr);
        switch (proxyChainType) {
            case AUTO_PROXY:
                proxyType = "auto_proxy";
                proxySource = autoProxySource;
                initiateAndTestPACProxyChain(proxySource, this);
                pacProxyUtils = new PacProxyUtils();
                break;
            case IP_PROXY:
                ipProxyHost = proxyParams.get("ip_proxy_host");
                ipProxyPort = proxyParams.get("ip_proxy_port");
                ipProxyProtocol = proxyParams.get("ip_proxy_protocol");
                proxyType = "ip_proxy";
                proxySource = ipProxyProtocol + "://" + ipProxyHost + ":" + ipProxyPort;
                testConnectProxyChain(proxySource);
                break;
            case NO_PROXY:
                proxyType = "no_proxy";
                break;
            case PAC_PROXY:
                proxyType = "pac_proxy";
                proxySource = proxyParams.get("pac_proxy_source");
                initiateAndTestPACProxyChain(proxySource, this);
                pacProxyUtils = new PacProxyUtils();
                break;
        }
    }

    /**
     * Checks run in order: a TCP connect to the script's host, the download (a failure is wrapped
     * as a download exception with the original cause), the script's validity check, then the
     * parser check. The chain receives the source and selector only after all of them pass. Called
     * with a null chain, this only validates.
     */
    public static void initiateAndTestPACProxyChain(String proxySource, ProxyChain chain) throws Exception {
        testConnectProxyChain(proxySource);
        UrlPacScriptSource urlPacScriptSource = new UrlPacScriptSource(proxySource);
        try{
            urlPacScriptSource.getScriptContent();
        }
        catch (Exception exp){
            Exception newE = new ProxyChainException.ProxyChainPACDownloadException(proxySource);
            newE.initCause(exp);
            throw newE;
        }

        if (!urlPacScriptSource.isScriptValid()) {
            throw new ProxyChainException.PacProxyScriptInvalidException(proxySource);
        }
        SyncPacProxySelector syncPacProxySelector = new SyncPacProxySelector(urlPacScriptSource);
        if(syncPacProxySelector.getPacScriptParser() == null){
            throw new ProxyChainException.PacProxyScriptInvalidException(proxySource);
        }
        if (chain != null) {
            chain.urlPacScriptSource = urlPacScriptSource;
            chain.syncPacProxySelector = syncPacProxySelector;
        }
    }

    public List<HostPortAndProxy> getProxyConfig(String uri, HostAndPort requestHostAndPort) throws Exception {
        List<HostPortAndProxy> hostAndPorts = new ArrayList<HostPortAndProxy>();
        switch (proxyChainType) {
            case AUTO_PROXY:
                return getProxyFromPac(uri, requestHostAndPort);
            case IP_PROXY:
                // One hop to the configured proxy with Proxy.NO_PROXY, identical for every
                // request.
                hostAndPorts.add(new HostPortAndProxy(this.ipProxyHost, Integer.valueOf(Integer.parseInt(this.ipProxyPort)), ipProxyProtocol, Proxy.NO_PROXY));
                return hostAndPorts;
            case NO_PROXY:
                hostAndPorts.add(new HostPortAndProxy(requestHostAndPort, Proxy.NO_PROXY));
                return hostAndPorts;
            case PAC_PROXY:
                return getProxyFromPac(uri, requestHostAndPort);
        }
        throw new Exception("Invalid ProxyChain Type");
    }

    /**
     * Keeps the order of the selector's answer, so the caller gets the PAC fallbacks in sequence.
     * For example, an HTTP proxy followed by DIRECT yields a proxy hop and then a direct hop to
     * the request's host. Any other proxy type fails the whole call, as do a null or empty answer
     * and a missing selector.
     */
    private List<HostPortAndProxy> getProxyFromPac(String uri, HostAndPort requestHostAndPort) throws Exception {
        List<HostPortAndProxy> hostAndPorts = new ArrayList<HostPortAndProxy>();

        List<Proxy> proxies = null;
        if (this.syncPacProxySelector != null) {
            proxies = syncPacProxySelector.select(uri, requestHostAndPort.host());
            if (proxies != null && proxies.size() > 0) {
                for (Proxy p : proxies) {
                    switch (p.type()) {
                        case HTTP:
                            // Host and port of the proxy's address, e.g. "proxy" and 8080.
                            String host = ((InetSocketAddress) p.address()).getHostString();
                            int port = ((InetSocketAddress) p.address()).getPort();
                            // The hop comes from pacProxyUtils, given this proxy, its host and
                            // port, and the protocol of the request.
                            hostAndPorts.add(pacProxyUtils.getHostAndPortFromCache(p, host, port, requestHostAndPort.protocol()));
                            break;
                        case DIRECT:
                            hostAndPorts.add(new HostPortAndProxy(requestHostAndPort, p));
                            break;
                        default:
                            throw new Exception("Unknown proxy type");
                    }
                }
            } else {
                throw new Exception("ProxyChain - No valid proxy in Pac proxy list");
            }
        } else {
            throw new Exception("ProxyChain - syncPacProxySelector is null");
        }
        return hostAndPorts;
    }


    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        toString.append("\n\t Proxy Chain : ");
        toString.append("\n\t\t ProxyType - ").append(proxyType);
        toString.append("\n\t\t ProxySource - ").append(proxySource);
        return toString.toString();
    }

    /**
     * For ip_proxy the configured value is split into protocol, host and port and passed under the
     * map keys the constructor reads. For pac_proxy the value itself becomes the script source.
     */
    public static ProxyChain getNewChainObj() throws Exception {

        ProxyChain proxyChain;
        String proxyType = AgentProperty.conf().getproxyType();
        switch (proxyType) {
            case "ip_proxy":
                String ipProxyValue = AgentProperty.conf().getproxyValue();
                String[] splitStr = CasbCommonUtils.splitUrl(ipProxyValue);
                String protocol = splitStr[0];
                String host = splitStr[1];
                String port = splitStr[2];
                Map<String, String> ipProxyParams = new HashMap<String, String>();
                ipProxyParams.put("ip_proxy_host", host);
                ipProxyParams.put("ip_proxy_port", port);
                ipProxyParams.put("ip_proxy_protocol", protocol);
                proxyChain = new ProxyChain(AgentProperty.conf().getproxyType(), ipProxyParams);
                break;
            case "auto_proxy":
            case "no_proxy":
                proxyChain = new ProxyChain(AgentProperty.conf().getproxyType());
                break;
            case "pac_proxy":
                Map<String, String> pacProxyParams = new HashMap<String, String>();
                pacProxyParams.put("pac_proxy_source", AgentProperty.conf().getproxyValue());
                proxyChain = new ProxyChain(AgentProperty.conf().getproxyType(), pacProxyParams);
                break;
            default:
                // An unrecognised type is logged at INFO and the chain falls back to auto_proxy
                // instead of failing.
                LOGGER.log(Level.INFO, "Invalid Proxy Type :: {0}", proxyType);
                proxyChain = new ProxyChain("auto_proxy");
        }
        return proxyChain;
    }

    /**
     * A reload keeps the connect records of the running chain's PAC hops, so a hop that failed is
     * still skipped until its check interval has passed.
     */
    public static ProxyChain getNewChainObj(boolean reload) throws Exception {
        // The new chain is fully built, with its connect and script checks, before anything is
        // taken from the running chain, so a throw here leaves the running chain untouched.
        ProxyChain proxyChain = getNewChainObj();
        ProxyChain currentChain = reload ? ProxyServer.bootstrap(1).proxyChain() : null;
        // Applies only when both chains are PAC-based; the new chain's fresh PacProxyUtils is then
        // dropped. Moving to ip_proxy or no_proxy starts without the old records.
        if (currentChain != null && currentChain.getPacProxyUtils() != null && proxyChain.getPacProxyUtils() != null) {
            proxyChain.setPacProxyUtils(currentChain.getPacProxyUtils());
        }
        return proxyChain;
    }

    /**
     * Checks reachability only: a plain TCP socket to the host and port is opened and closed at
     * once, without speaking any proxy protocol. Any failure inside the try, including a
     * non-numeric port, is rethrown as a socket exception naming the host and port, with the
     * original as its cause.
     */
    public static void testConnectProxyChain(String proxySource) throws Exception {
        //This will return array of {protocol,host,port}
        String[] hostAndPort = CasbCommonUtils.splitUrl(proxySource);
        try{
            Socket soc = new Socket(hostAndPort[1], Integer.valueOf(hostAndPort[2]));
            soc.close();
            LOGGER.log(Level.INFO, "Proxy chain :: Able to connect Proxy chain = {0}:{1}",new Object[]{hostAndPort[1],hostAndPort[2]});
        }catch (Exception exp){
            Exception newE = new ProxyChainException.ProxyChainSocketException(hostAndPort[1], hostAndPort[2]);
            newE.initCause(exp);
            throw newE;
        }
    }
}
