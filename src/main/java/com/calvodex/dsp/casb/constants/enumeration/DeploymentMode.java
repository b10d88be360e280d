/*
 * Describes deployment modes and whether each one allows adding an insecure factory, caching that
 * decision in a static field shared by all modes.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.casb.conf.AgentConf;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;

public enum DeploymentMode {
    DEFAULT(true),
    CSEZ(true),
    LOCAL(true),
    LIVE(false);

    Boolean addInsecureFactory;

    /**
     * Null means the decision has not been computed yet.
     */
    private static Boolean canAddInsecureFactory = null;

    DeploymentMode(boolean addInsecureFactory) {
        this.addInsecureFactory = addInsecureFactory;
    }

    public boolean addInsecureFactory() {
        return addInsecureFactory;
    }

    public static DeploymentMode getDepMode(String mode) {
        for(DeploymentMode depMode : DeploymentMode.values()) {
            if(depMode.name().equals(mode)) {
                return depMode;
            }
        }
        return null;
    }

    /**
     * For ZCP, DEFAULT mode allows it unless the server domain is live, and other modes use their
     * own flag, so LIVE gives false. Otherwise the answer depends on whether the server protocol
     * contains "https".
     */
    public static void setCanAddInsecureFactory(AgentConf agentConf) {
        if(agentConf.isZcp()) {
            if(DeploymentMode.DEFAULT.equals(ZcpAgentProperty.deploymentMode() )){
                canAddInsecureFactory = !ZcpAgentProperty.isLiveServerDomain(agentConf);
            } else {
                canAddInsecureFactory = ZcpAgentProperty.deploymentMode().addInsecureFactory();
            }
        } else {
            canAddInsecureFactory = agentConf.getServerProtocol().contains("https");
        }
    }

    /**
     * For ZCP the result is computed once and then cached. For other configurations it is
     * recomputed on every call from the given agentConf, which overwrites the cache.
     */
    public static boolean canAddInsecureFactory(AgentConf agentConf) {
        if(agentConf.isZcp()) {
            if(null == canAddInsecureFactory) {
                setCanAddInsecureFactory(agentConf);
            }
        } else {
            setCanAddInsecureFactory(agentConf);
        }
        return canAddInsecureFactory;
    }
}
