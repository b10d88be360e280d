/*
 * Holds the agent's requirements JSON and the settings derived from it as process-wide static
 * state. Requirements come from a caller or from the conf file through tryLoadConfFromFile.
 * setAgentRequirements stores the object, parses the deployment mode, moves the refresh deadline
 * one hour ahead and copies the domain list. Getters read keys from the stored object on each
 * call, so they reflect whichever object was set last. needUpdate compares the deadline with the
 * clock to tell callers when to fetch again.
 */
package com.calvodex.dsp.casb.conf;

import com.calvodex.dsp.casb.constants.CasbDefaultAuditFields;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbDC;
import com.calvodex.dsp.casb.constants.enumeration.DeploymentMode;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.wgdata.FileHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZcpAgentProperty {

    public static final Logger LOGGER = Logger.getLogger(ZcpAgentProperty.class.getSimpleName());

    public static final String PRIMARYDC = "primarydc";
    public static final String SECONDARYDC = "secondarydc";

    /**
     * Starts empty, so every getter returns its default until setAgentRequirements replaces it;
     * the reference is swapped whole, never merged.
     */
    private static JSONObject agentRequirements = new JSONObject();

    /**
     * Wall-clock deadline in milliseconds after which needUpdate reports true; zero means no
     * requirements have been applied yet, so needUpdate is true from startup.
     */
    private static long expiryTimeInMillis = 0;

    /**
     * Refresh window: 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static long udsPropertiesMaxTime = 60 * 60 * 1000;

    private static Boolean agentReqStatus = false;

    private static String dmsDomain;

    private static String dmsHost;

    /**
     * Cached answer of isLiveServerDomain; null means it has not been computed yet.
     */
    private static Boolean isLiveServerDomain = null;

    private static DeploymentMode deploymentMode = DeploymentMode.DEFAULT;

    public static String getDmsDomain() {
        return dmsDomain;
    }

    public static void setDmsDomain(String dmsDomain) {
        ZcpAgentProperty.dmsDomain = dmsDomain;
    }

    /**
     * Returns the host set through setWmsSERVER, not a value from agentRequirements; DMSClient
     * builds its socket address and SSL domain list from it.
     */
    public static String getWmsServer() throws JSONException {
        return dmsHost;
    }

    public static void setWmsSERVER(String dmsHost) {
        ZcpAgentProperty.dmsHost = dmsHost;
    }

    /**
     * Each optString getter returns null when its key is absent, so callers check before use, as
     * DMSClient does for the cluster id.
     */
    public static String getProductId() throws JSONException {
        return agentRequirements.optString(ZcpConstant.PRD_ID, null);
    }

    public static String getWmsClusterId() throws JSONException {
        return agentRequirements.optString(ZcpConstant.DMS_CLUSTER, null);
    }

    public static String getUdsUrl() throws JSONException {
        return agentRequirements.optString(ZcpConstant.UDS_URL, null);
    }

    public static String getXService() throws JSONException {
        return agentRequirements.optString(ZcpConstant.X_SERVICE, null);
    }

    /**
     * Falls back to "1" when the key is missing.
     */
    public static String getXStreamMode() throws JSONException {
        return agentRequirements.optString(ZcpConstant.X_STREAMMODE, "1");
    }

    /**
     * Returns 0 rather than null when HOSTID is absent or not numeric.
     */
    public static Long getHostId() throws JSONException {
        return agentRequirements.optLong(ZcpConstant.HOSTID, 0L);
    }

    public static String getHostType() throws JSONException {
        return agentRequirements.optString(ZcpConstant.HOSTTYPE, null);
    }

    public static String getConfigId() throws JSONException {
        return agentRequirements.optString(ZcpConstant.CONFIG_ID, null);
    }

    public static String getSource() throws JSONException {
        return agentRequirements.optString(ZcpConstant.SOURCE, null);
    }

    public static void setAgentReqStatus(Boolean currentStatus) {
        agentReqStatus = currentStatus;
    }

    public static Boolean getAgentReqStatus() {
        return agentReqStatus;
    }

    /**
     * The pool sizes and proxy values below are fixed constants and do not read agentRequirements.
     */
    public static int getThreadQueueSize() {
        return 10;
    }

    public static int getCorePoolSize() {
        return 4;
    }

    public static int getThreadMaxPoolSize() {
        return 10;
    }

    public static int getKeepAliveTime() {
        return 20;
    }

    public static boolean isProxyNeeded() {
        return false;
    }

    public static String getProxyHost() {
        return null;
    }

    public static String getProxyPort() {
        return null;
    }

    public static String getProxyUser() {
        return null;
    }

    public static String getProxyPwd() {
        return null;
    }

    /**
     * Upper-cases the whole serialized text and reparses it, so keys and nested values change case
     * too, e.g. ["ab",{"k":1}] becomes ["AB",{"K":1}].
     */
    public static JSONArray convertToUpperCase(JSONArray defaultFields) {
        String upperCased = defaultFields.toString().toUpperCase();
        return new JSONArray(upperCased);
    }

    public static void setAgentRequirements(JSONObject agentRequirements) {
      
        // The object is stored before the deployment mode is parsed, so if DEP_MODE is missing the
        // new object is already in place while the expiry and domain keep their old values and the
        // exception reaches the caller.
        ZcpAgentProperty.agentRequirements = agentRequirements;
      
        setDeploymentMode(agentRequirements);
        // E.g. applied at clock 1,000,000 ms, the deadline becomes 4,600,000 ms.
        setExpiryTimeInMillis(System.currentTimeMillis() + udsPropertiesMaxTime);

        // Overwrites any domain list, including one set by DMSClient after a DC switch; it becomes
        // null when the key is absent.
        setDmsDomain(agentRequirements.optString("DMS_DOMAIN_LIST", null));

        CasbDefaultAuditFields.setIsStrField(agentRequirements);

    }

    public static long expiryTimeInMillis() {
        return expiryTimeInMillis;
    }

    public static void setExpiryTimeInMillis(long expiryTimeInMillis) {
        ZcpAgentProperty.expiryTimeInMillis = expiryTimeInMillis;
        // The deadline is divided by 1000, so convertToDateStr receives seconds.
        LOGGER.log(Level.INFO, "Casb - {0} - Updated AgentRequirements ExpiryTime - {1}", new Object[]{ZcpAgentProperty.class.getSimpleName(), CasbCommonUtils.convertToDateStr(expiryTimeInMillis() / 1000)});
    }

    

    /**
     * true means its time to get the uds properties 
     *
     * @return true when current time exceeds the expiry time of uds properties
     */
    public static boolean needUpdate() {
        // The comparison is strictly less than, so at exactly the deadline millisecond this still
        // returns false.
        if (expiryTimeInMillis() < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the path is a regular file, parses as a JSON object and is applied. A
     * missing file logs at INFO; parse errors and a missing DEP_MODE log at SEVERE; all three
     * return false.
     */
    public static Boolean tryLoadConfFromFile() {
        Boolean status = false;
        try {
            LOGGER.log(Level.INFO, "Casb - {0} - Trying to load Zcp Agent Requirements from file. - {1}", new Object[]{ZcpAgentProperty.class.getSimpleName(), CasbPath.zcpAgentRequirements});
            if (Files.isRegularFile(Paths.get(CasbPath.zcpAgentRequirements))) {
                String agentRequirementsStr = FileHandler.readRawStrFromFile(CasbPath.zcpAgentRequirements);
                JSONObject agentRequirements = new JSONObject(agentRequirementsStr);
                setAgentRequirements(agentRequirements);
                // The status is marked only after setAgentRequirements succeeds, so a failure
                // leaves it unchanged.
                setAgentReqStatus(true);
                LOGGER.log(Level.INFO, "Casb - {0} - Successfully loaded Zcp Agent Requirements from file. - {1}", new Object[]{ZcpAgentProperty.class.getSimpleName(), CasbPath.zcpAgentRequirements});
                status = true;
            } else {
                LOGGER.log(Level.INFO, "Casb - {0} - Unable to locate/Open Zcp Agent Requirements conf file. - {1}", new Object[]{ZcpAgentProperty.class.getSimpleName(), CasbPath.zcpAgentRequirements});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Casb - {0} - Error while loading Zcp Agent Requirements from file. - {1} - Reason : {2}", new Object[]{ZcpAgentProperty.class.getSimpleName(), CasbPath.zcpAgentRequirements, CasbCommonUtils.getExceptionLogMessage(e)});
            e.printStackTrace();
        }
        return status;
    }

    
    private static void setDeploymentMode(JSONObject agentRequirements) {
        // getString throws JSONException when DEP_MODE is absent, which makes DEP_MODE required in
        // every requirements object.
        String deploymentModeStr = agentRequirements.getString(ZcpConstant.DEP_MODE);
        deploymentMode = DeploymentMode.getDepMode(deploymentModeStr);
        // Runs after deploymentMode is updated and passes the global agent conf.
        DeploymentMode.setCanAddInsecureFactory(AgentProperty.conf());
    }

    public static DeploymentMode deploymentMode() {
        return deploymentMode;
    }
  

    public static Boolean isLiveServerDomain(AgentConf agentConf) {

        // Computed on the first call and cached; later calls return that result whatever agentConf
        // they pass.
        if (isLiveServerDomain == null) {
            String serverName = agentConf.getServerName();

            isLiveServerDomain = CasbDC.DomainsList().contains(serverName);
        }
        return isLiveServerDomain;

    }
}
