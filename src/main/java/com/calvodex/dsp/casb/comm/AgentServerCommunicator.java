/*
 * Static helpers that each build an AgentHttpClient for one server endpoint under
 * api/agent/webgateway, send it, and judge the reply either by its HTTP code or by the state of a
 * file download. The private send helper and requestFile keep TransmitFailure-Counter in step with
 * each outcome: it is counted on failure and reset on success. Successful replies are handed on to
 * SyncManager, ZcpAgentProperty, ThreatUtils, the conf xml or the caller. oneTimeSyncConf and
 * SyncThread chain these calls in a fixed order and stop at the first failure. The key-validation
 * methods go through checkKeyResponse, which throws on 401 and 500 instead of returning false.
 */
package com.calvodex.dsp.casb.comm;

import com.calvodex.dsp.casb.comm.AgentHttpClient.HttpResult;
import com.calvodex.dsp.casb.conf.AgentConf;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.ConfConstant;
import com.calvodex.dsp.casb.conf.XmlModifier;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.conf.sync.SyncManager;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.constants.enumeration.CasbInstallEnums;
import com.calvodex.dsp.casb.constants.enumeration.CasbLogType;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.threat.utils.ThreatUtils;
import com.calvodex.dsp.casb.utils.CasbInstallUtil;
import com.calvodex.dsp.casb.wgdata.Counters;
import com.calvodex.dsp.casb.wgdata.FileHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class AgentServerCommunicator {
    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private AgentServerCommunicator() {
    }

    /**
     * Sends the request and counts an answer of code 400 or more in TransmitFailure-Counter
     * (a good answer resets it). The answer stays in agentClient.httpResult.
     */
    private static boolean send(AgentHttpClient agentClient){
        agentClient.send();
        // Any code of 400 or more is a failure; a 302 or 204 passes, a 404 or 503 is counted.
        if(agentClient.formatAndGetHttpResponse().responseCode >= 400){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }

    /**
     * Does any work only while no agent uid is stored; once a uid exists it returns TRUE without a
     * request. Each later step runs only if every earlier one succeeded.
     */
    public static boolean oneTimeSyncConf(){
        boolean status = TRUE;
        if(AgentProperty.conf().getAgentUID() == null) {
            AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/installSync").logUrl();
            if(!send(agentClient)){
                return FALSE;
            }
            try {
                // The uid from the installSync reply is stored before conf is requested; a failure
                // to store it ends the chain with FALSE.
                SyncManager.saveUID(agentClient);
            } catch (Exception e) {
                e.printStackTrace();
                return FALSE;
            }
            status = requestConf();
            // The cert step is skipped, not failed, when the stored mitm value equals
            // MITMTypes.DISABLE, so status stays TRUE for the next steps.
            if(status && AgentProperty.conf().getMitm() != MITMTypes.DISABLE.value) {status = requestCert();}
            if(status) {status = requestAA();}
            if(status) {status = requestAB();}
            if( status ){ status = version(); }
        }
        return status;
    }
    
    public static boolean httpPing( AgentHttpClient agentClient, boolean isTcpPingNeeded , String pingPongUniqueKey){
        Long initiatedTime = System.currentTimeMillis();
        // When a TCP ping is wanted, the caller's key is replaced by the send time and thread id,
        // e.g. time 1000 on thread 7 gives key 1000_7.
        if( isTcpPingNeeded ){  pingPongUniqueKey = initiatedTime + "_" +Thread.currentThread().getId();  }
        agentClient.addParam(CommConstants.HTTP_PING,  initiatedTime);
        agentClient.addParam(CommConstants.IS_TCP_PING_NEEDED,  isTcpPingNeeded);
        agentClient.addParam(CommConstants.PING_KEY,  pingPongUniqueKey);
        return send(agentClient);
    }
    
    public static boolean testNewPortAndProtocol(int testPort , String testProtocol){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/httpPing").logUrl();
        // The client is pointed at the port and protocol under test, and the ping is sent there
        // with a TCP ping requested, so a fresh key is made.
        agentClient.setTestURL(testProtocol, testPort);
        return httpPing( agentClient, true, null );
        
    }
    
    public static boolean httpPing( boolean isTcpPingNeeded , String pingPongUniqueKey){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/httpPing").logUrl();
        return httpPing( agentClient, isTcpPingNeeded,pingPongUniqueKey );
    }
    
    public static boolean requestKey(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestKey").logUrl();
        return send(agentClient);
    }

    public static boolean memoryDetail() throws Exception {
        // The memory figures are read before the client is built, so an exception from
        // getMemoryInfo leaves nothing sent and propagates to the caller.
        JSONObject memoryUsage = AgentProperty.getMemoryInfo();
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/memoryDetail").logUrl();
        agentClient.addParam(CommConstants.MEMORY_USAGE,  memoryUsage);
        return send(agentClient);
    }    
    
    public static boolean requestConf(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestConf").logUrl();
        if(!send(agentClient)){
            return FALSE;
        }
        // The reply is passed to SyncManager only after send has accepted its code.
        SyncManager.saveConf(agentClient);
        return TRUE;
    }
    
    public static boolean requestCert(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestCert").logUrl();
        agentClient.addParam(CommConstants.CA_UPDATE_TIME, AgentProperty.conf().caUpdateTime());
        agentClient.addParam(CommConstants.CK_UPDATE_TIME, AgentProperty.conf().ckUpdateTime());
        agentClient.send();
        // The HTTP code is not checked here; only the download state is. Only state 1 counts as a
        // failure, so every other state counts as success, unlike requestFile, which needs state
        // 2.
        int status = agentClient.downloadFile(CasbPath.ck_file, CasbPath.confDir, false).downloadState;
        if(status == 1){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    
    public static boolean requestAA(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestAA").logUrl();
        agentClient.addParam(CommConstants.AA_UPDATE_TIME, AgentProperty.conf().aaUpdateTime());
        agentClient.send();
        // Downloaded to the temp conf: AgentServerSync test-loads it and loads it after the swap.
        int status = agentClient.downloadFile(CasbPath.mapdbTemp_appauthorized, CasbPath.confTempDir, false).downloadState;
        if(status == 1){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    
    public static boolean requestAB(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestAB").logUrl();
        agentClient.addParam(CommConstants.AB_UPDATE_TIME, AgentProperty.conf().abUpdateTime());
        agentClient.send();
        // Lands beside the authorized-app file in the temp conf dir; state 1 is the only failure.
        int status = agentClient.downloadFile(CasbPath.mapdbTemp_appbanned, CasbPath.confTempDir, false).downloadState;
        if(status == 1){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    public static boolean version(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/version").logUrl();
        return send(agentClient);
    }
    
    public static boolean sendProxyData(JSONArray dataArray) {
        // Unlike the other endpoints, no logUrl call is made; the host name and agent version
        // travel as headers, the data as a parameter.
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/proxyData");
        agentClient.addHeader(CommConstants.HOST_NAME, AgentProperty.conf().getAgentProxyHostNameFromXML() );
        agentClient.addHeader(CommConstants.AGENT_VERSION, CasbGatewayVersion.getAgentVersion() );
        agentClient.addParam(CommConstants.REPORT_DATA, dataArray);
        
        return send(agentClient);
    }

    /**
     * Announces the agent to the server once, while no agent uid is stored (as oneTimeSyncConf);
     * the answer carries the agent uid and may carry conf values.
     */
    public static boolean register() throws Exception {
        if(AgentProperty.conf().getAgentUID() != null) {
            return TRUE;
        }
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/installSync").logUrl();
        if(!send(agentClient)){
            return FALSE;
        }
        SyncManager.saveUID(agentClient);
        // Success needs the uid to have actually been stored, not just a good reply code.
        return AgentProperty.conf().getAgentUID() != null;
    }

    public static boolean updateGatewayAgentStatus(CasbAdsStatusCodes statusCode, String statusType) {
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/updateStatus").logUrl();
        // The parameter name is the caller's statusType, and its value is the id of the status
        // code.
        agentClient.addParam(statusType, statusCode.id());
        return send(agentClient);
    }

    /**
     * ZCP: the requirements are applied and kept in conf/zcpAgentRequirements.conf, the fallback
     * read when the server cannot be reached.
     */
    public static boolean getZcpAgentRequirements() {
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/agentRequirements").logUrl();
        if(!send(agentClient)){
            return FALSE;
        }
        try {
            // The reply body must be a JSON object; a parse error returns FALSE before any
            // requirement is applied.
            JSONObject agentRequirements = new JSONObject(agentClient.httpResult.responseContent);
            ZcpAgentProperty.setAgentRequirements(agentRequirements);
            FileHandler.writeToFile(CasbPath.zcpAgentRequirements, agentRequirements);
            // The status flag is set last, so it is set only after the requirements are both
            // applied and written to the file.
            ZcpAgentProperty.setAgentReqStatus(TRUE);
        } catch (Exception e) {
            e.printStackTrace();
            return FALSE;
        }
        return TRUE;
    }

    /**
     * Install: the server checks the key just written to the temp conf xml. A 401 and an
     * unreachable server end the install with their own codes.
     */
    public static boolean accessKeyValidation(Boolean isZapikey) throws Exception {
        // The conf is built from the temp xml instead of the stored conf, so the key being
        // installed is the one sent.
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/validateKey", new AgentConf(CasbPath.confTempXml)).logUrl();
        agentClient.toggleAccessKeyType(isZapikey);
        agentClient.send();
        if(!checkKeyResponse(agentClient)){
            return FALSE;
        }
        // When the reply has no ENCAPIKEY, the temp xml is left as it is and TRUE is still
        // returned.
        String encApiKey = new JSONObject(agentClient.httpResult.responseContent).optString("ENCAPIKEY", null);
        if(encApiKey != null){
            CasbInstallUtil.updateAccessKeyInXML(encApiKey, CasbPath.confTempXml);
        }
        return TRUE;
    }

    /**
     * Key update: the new key is sent in place of the stored one; once the server knows it, it is
     * stored and the uid and keystore passwords bound to the old key are dropped.
     */
    public static boolean getAndUpdateEncapiKey(String accessKey, Boolean isZcp) throws Exception {
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/validateKey").logUrl();
        agentClient.removeEncApiKey(true);
        agentClient.toggleAccessKeyType(isZcp);
        agentClient.addParam(agentClient.accessKeyType(), accessKey);
        agentClient.send();
        if(!checkKeyResponse(agentClient)){
            return FALSE;
        }
        // Without ENCAPIKEY in the reply, the access key itself is what gets stored.
        String encApiKey = new JSONObject(agentClient.httpResult.responseContent).optString("ENCAPIKEY", accessKey);
        CasbInstallUtil.updateAccessKeyInXML(encApiKey, CasbPath.conf_xml);
        // Dropped only after the new key is written, and only after checkKeyResponse has accepted
        // the reply.
        XmlModifier.deleteParams(CasbPath.conf_xml, "agent_uid", "caKey", "ckKey");
        return TRUE;
    }

    /**
     * Unlike send, this leaves TransmitFailure-Counter untouched. A 403 returns false, a 200
     * returns true, and 401 or 500 throw with an install code that the caller can report.
     */
    private static boolean checkKeyResponse(AgentHttpClient agentClient) throws Exception {
        HttpResult response = agentClient.formatAndGetHttpResponse();
        if(response.responseCode == 401){
            throw new Exception(CasbInstallEnums.CONNECTION_ERROR_401.toString());
        }
        if(response.responseCode == 500){
            // The message for a 500 depends on whether the client's conf is ZCP or DSP.
            throw new Exception((agentClient.getAgentConf().isZcp() ? CasbInstallEnums.CONNECTION_ERROR_ZCP : CasbInstallEnums.CONNECTION_ERROR_DSP).toString());
        }
        return response.responseCode < 400;
    }

    /**
     * @return the sync types whose version on the server differs from the agent's
     */
    public static JSONArray checkVersion() throws Exception {
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/checkVersion").logUrl();
        agentClient.addParam(AgentProperty.getCurrentConfVersionList());
        if(!send(agentClient)){
            // A failed check throws instead of returning FALSE, and the message carries the whole
            // HttpResult.
            throw new Exception("Version check failed - " + agentClient.httpResult);
        }
        // optJSONArray gives null when the key is absent or is not an array, so callers must
        // handle null.
        return new JSONObject(agentClient.httpResult.responseContent).optJSONArray(CommConstants.MODIFIED_CONF_LIST);
    }

    public static boolean matchVersion() throws Exception {
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/matchVersion").logUrl();
        // Sends the same version list as checkVersion; on success SyncManager checks conf
        // integrity against the reply.
        agentClient.addParam(AgentProperty.getCurrentConfVersionList());
        if(!send(agentClient)){
            return FALSE;
        }
        SyncManager.checkConfIntegrity(agentClient);
        return TRUE;
    }

    public static boolean requestCAConf(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestCAConf").logUrl();
        // Like requestConf, but it sends the CA update time and uses a different endpoint.
        agentClient.addParam(CommConstants.CA_UPDATE_TIME, AgentProperty.conf().caUpdateTime());
        if(!send(agentClient)){
            return FALSE;
        }
        SyncManager.saveConf(agentClient);
        return TRUE;
    }

    public static boolean requestCAFile(){
        // The CA file is downloaded to the temp conf dir, not unzipped.
        return requestFile("api/agent/webgateway/requestCAFile", CommConstants.CA_UPDATE_TIME, AgentProperty.conf().caUpdateTime(), CasbPath.caTempFile, CasbPath.confTempDir, false);
    }

    public static boolean requestCK(){
        return requestFile("api/agent/webgateway/requestCK", CommConstants.CK_UPDATE_TIME, AgentProperty.conf().ckUpdateTime(), CasbPath.ckTempFile, CasbPath.confTempDir, false);
    }

    public static boolean requestPolicy1File(){
        return requestFile("api/agent/webgateway/requestPolicy1", CommConstants.POLICY_1_UPDATE_TIME, AgentProperty.conf().policy1UpdateTime(), CasbPath.policy1TempFile, CasbPath.confTempDir, false);
    }

    /**
     * The policy-*.xml files come as one zip, unpacked into the temp policy_2 folder.
     */
    public static boolean requestPolicy2File(){
        // The target and the allowed dir are the same temp folder, and isZip asks for the download
        // to be unpacked there.
        return requestFile("api/agent/webgateway/requestPolicy2", CommConstants.POLICY_2_UPDATE_TIME, AgentProperty.conf().policy2UpdateTime(), CasbPath.policy2TempDir, CasbPath.policy2TempDir, true);
    }

    /**
     * Only download state 2 counts as success; any other state counts a transmit failure. The HTTP
     * code of the reply is not checked.
     */
    private static boolean requestFile(String url, String updateTimeKey, Long updateTime, String targetFile, String whiteListDir, boolean isZip){
        AgentHttpClient agentClient = new AgentHttpClient(url).logUrl();
        agentClient.addParam(updateTimeKey, updateTime);
        agentClient.send();
        int status = agentClient.downloadFile(targetFile, whiteListDir, isZip).downloadState;
        if(status != 2){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }

    /**
     * ZCP: the threat feed service url and token come from the server.
     */
    public static boolean requestThreat(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestThreat").logUrl();
        agentClient.addParam(CommConstants.THREAT_FEED_VERSION, AgentProperty.conf().getThreatFeedsVersion());
        if(!send(agentClient)){
            return FALSE;
        }
        // A body that is not a JSON object throws an unchecked JSONException out of this method.
        JSONObject threatConf = new JSONObject(agentClient.httpResult.responseContent);
        // Absent keys set the token and the url to null instead of keeping the old values.
        ThreatUtils.setThreatAuthToken(threatConf.optString(CommConstants.THREAT_OAUTH_TOKEN, null));
        ThreatUtils.setThreatFeedsURL(threatConf.optString(CommConstants.THREAT_FEED_URL, null));
        // the purchase flag goes into the temp conf, which the sync swaps into conf/
        return SyncManager.updateParams(new String[]{ConfConstant.ATA}, new Object[]{threatConf.optBoolean(CommConstants.ATA)});
    }

    /**
     * Uploads one audit data file (the array written by FileHandler for on-premise agents).
     */
    public static boolean sendProxyData(CasbLogType logType, String fileName) {
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/proxyData");
        agentClient.addHeader(CommConstants.HOST_NAME, AgentProperty.conf().getAgentProxyHostNameFromXML() );
        agentClient.addHeader(CommConstants.AGENT_VERSION, CasbGatewayVersion.getAgentVersion() );
        agentClient.addParam(CommConstants.LOG_TYPE, logType.logName());
        // The file's content is sent as the report data under the given log type.
        agentClient.addParam(CommConstants.REPORT_DATA, FileHandler.readFromFile(fileName));
        agentClient.send();
        HttpResult response = agentClient.formatAndGetHttpResponse();
        if(response.responseCode >= 400){
            // Upload failures use LOG_UPLOAD_FAIL instead of TransmitFailure-Counter, so they do
            // not affect the transmit count.
            CasbCounterUtil.count(CasbCounterEnum.LOG_UPLOAD_FAIL);
            return FALSE;
        }
        CasbCounterUtil.reset(CasbCounterEnum.LOG_UPLOAD_FAIL);
        return TRUE;
    }
    
}
