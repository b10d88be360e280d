/*
 * Loads the agent properties file once, when the class loads. It maps its entries to the listening
 * port, the proxy mode and the proxy source.
 */
package com.calvodex.dsp.casb.backupgateway.utils;

import com.calvodex.dsp.casb.backupgateway.chain.BProxyChain;

import java.io.FileReader;
import java.util.Properties;

public class BAgentProperty {

    public static Properties agentProperties;

    static {
        // A missing or unreadable file is only printed; agentProperties stays empty and every
        // getter then sees null values.
        try {
            agentProperties = new Properties();
            try (FileReader reader = new FileReader(BCasbPath.agentConf)) {
                agentProperties.load(reader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws NumberFormatException when the key is absent or not a decimal integer.
     */
    public static Integer getPort() {
        String port = agentProperties.getProperty(BCasbConstants.PROXY_PORT);
        return Integer.parseInt(port);
    }

    /**
     * Values are matched exactly and case-sensitively against the lower-case constants. An unknown
     * value returns null, and an absent key makes the switch on a null String throw
     * NullPointerException.
     */
    public static BProxyChain.ProxyChainType getProxyType() {
        String proxyType = agentProperties.getProperty(BCasbConstants.PROXY_TYPE);
        switch (proxyType) {
            case BCasbConstants.NO_PROXY:
                return BProxyChain.ProxyChainType.NO_PROXY;
            case BCasbConstants.AUTO_PROXY:
                return BProxyChain.ProxyChainType.AUTO_PROXY;
            case BCasbConstants.IP_PROXY:
                return BProxyChain.ProxyChainType.IP_PROXY;
            case BCasbConstants.PAC_PROXY:
                return BProxyChain.ProxyChainType.PAC_PROXY;
            default:
                return null;
        }
    }

    /**
     * Recomputes the mode. NO_PROXY gives null and AUTO_PROXY gives the fixed auto-discovery
     * source. Any other result, including a null mode, reads PROXY_VALUE from the file.
     */
    public static String getProxyValue() {
        BProxyChain.ProxyChainType proxyType = getProxyType();
        String proxyValue;
        if (proxyType == BProxyChain.ProxyChainType.NO_PROXY) {
            proxyValue = null;
        } else if (proxyType == BProxyChain.ProxyChainType.AUTO_PROXY) {
            proxyValue = BCasbConstants.AUTO_PROXY_SOURCE;
        } else {
            proxyValue = agentProperties.getProperty(BCasbConstants.PROXY_VALUE);
        }
        return proxyValue;
    }

}
