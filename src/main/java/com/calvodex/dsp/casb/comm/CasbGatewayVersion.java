/*
 * Holds a dotted four-part version and compares it with another version part by part to decide
 * whether configuration sync may go on. The no-argument constructor and the static getAgentVersion
 * methods choose between two built-in versions by the configuration's isZcp flag. canSyncContinue
 * records the first differing part in versionDiffState, and that state's constant says whether the
 * difference blocks sync.
 */
package com.calvodex.dsp.casb.comm;

import com.calvodex.dsp.casb.conf.AgentConf;
import com.calvodex.dsp.casb.conf.AgentProperty;

public class CasbGatewayVersion {

    public static final String OLD_VERSION = "1.0.0.0";

    private static final String VERSION_IN_AGENT_ONPREM = "1.1.3.2";
    private static final String VERSION_IN_AGENT_CLOUD = "2.0.4.0";

    private final String version;
    private final Integer version_1, version_2, version_3, version_4;

    public VersionDiffState versionDiffState = VersionDiffState.VERSION_NOT_CHECKED;

    public enum VersionDiffState {

        VERSION_NOT_CHECKED(-1, false, null),
        VERSION_MATCH(0, false, null),
        VERSION_1_DIFF(1, true, "dsp.webgateway.config.gateway_server.sync_blocked"),
        VERSION_2_DIFF(2, true, "dsp.webgateway.config.gateway_server.sync_blocked"),
        VERSION_3_DIFF(3, true, "dsp.webgateway.config.gateway_server.sync_blocked"),
        VERSION_4_DIFF(4, false, "dsp.webgateway.config.gateway_server.update_agent");

        private int n;
        private Boolean isBlockSync;
        private String errMessage;

        private VersionDiffState(int n, Boolean isBlockSync, String errMessage) {
            this.n = n;
            this.isBlockSync = isBlockSync;
            this.errMessage = errMessage;
        }

        public Boolean isBlockSync() {
            return isBlockSync;
        }

        public String errMessage() {
            return errMessage;
        }
    }

    public CasbGatewayVersion() {
        this((AgentProperty.conf().isZcp()) ? VERSION_IN_AGENT_CLOUD : VERSION_IN_AGENT_ONPREM);
    }

    public CasbGatewayVersion(String version) {

        this.version = version;

        version_1 = getVersionSubNumber(0);
        version_2 = getVersionSubNumber(1);
        version_3 = getVersionSubNumber(2);
        version_4 = getVersionSubNumber(3);
    }

    private Integer getVersionSubNumber(int pos) {

        return Integer.parseInt(version.split("\\.")[pos]);
    }

    public Boolean canSyncContinue(CasbGatewayVersion agentVersion) {

        if (!version_1.equals(agentVersion.version_1)) {

            this.versionDiffState = VersionDiffState.VERSION_1_DIFF;

        } else if (!this.version_2.equals(agentVersion.version_2)) {

            this.versionDiffState = VersionDiffState.VERSION_2_DIFF;

        } else if (!this.version_3.equals(agentVersion.version_3)) {

            this.versionDiffState = VersionDiffState.VERSION_3_DIFF;

        } else if (!this.version_4.equals(agentVersion.version_4)) {

            this.versionDiffState = VersionDiffState.VERSION_4_DIFF;

        } else {
            this.versionDiffState = VersionDiffState.VERSION_MATCH;
        }

        return !this.versionDiffState.isBlockSync();
    }

    public static String getAgentVersion() {
        return getAgentVersion(AgentProperty.conf());
    }

    public static String getAgentVersion(AgentConf agentConf) {
        return getAgentVersion(agentConf.isZcp());
    }

    public static String getAgentVersion(Boolean isZcp) {
        return (isZcp) ? VERSION_IN_AGENT_CLOUD : VERSION_IN_AGENT_ONPREM;
    }
}
