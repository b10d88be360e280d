package com.calvodex.dsp.casb.comm;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.filter.AppAuthorizedManager;
import com.calvodex.dsp.casb.gateway.filter.AppBannedManager;
import com.calvodex.dsp.casb.wgdata.Counters;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class AgentServerCommunicator {
    private AgentServerCommunicator() {
    }

    public static boolean oneTimeSyncConf(){
        boolean status = TRUE;
        if(AgentProperty.getAgentUID() == null) {
            AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/installSync").logUrl();
            agentClient.send();
            HashMap<String, Object> response = agentClient.formatAndGetHttpResponse();
            if(Integer.parseInt(response.get(CommConstants.RESPONSE_STATUS).toString()) >= 400){
                Counters.count("TransmitFailure-Counter");
                return FALSE;
            }
            Counters.reset("TransmitFailure-Counter");
            status = requestConf();
            if(status && AgentProperty.getMitm()) {status = requestCert();}
            if(status) {status = requestAA();}
            if(status) {status = requestAB();}
            if( status ){ status = version(); }
        }
        return status;
    }
    
    public static boolean httpPing( AgentHttpClient agentClient, boolean isTcpPingNeeded , String pingPongUniqueKey){
        Long initiatedTime = System.currentTimeMillis();
        if( isTcpPingNeeded ){  pingPongUniqueKey = initiatedTime + "_" +Thread.currentThread().getId();  }
        agentClient.addParam(CommConstants.HTTP_PING,  initiatedTime);
        agentClient.addParam(CommConstants.IS_TCP_PING_NEEDED,  isTcpPingNeeded);
        agentClient.addParam(CommConstants.PING_KEY,  pingPongUniqueKey);
        agentClient.send();
        
        HashMap<String, Object> response = agentClient.formatAndGetHttpResponse();
        if(Integer.parseInt(response.get(CommConstants.RESPONSE_STATUS).toString()) >= 400){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    
    public static boolean testNewPortAndProtocol(int testPort , String testProtocol){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/httpPing").logUrl();
        agentClient.setTestURL(testProtocol, testPort);
        return httpPing( agentClient, true, null );
        
    }
    
    public static boolean httpPing( boolean isTcpPingNeeded , String pingPongUniqueKey){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/httpPing").logUrl();
        return httpPing( agentClient, isTcpPingNeeded,pingPongUniqueKey );
    }
    
    public static boolean requestKey(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestKey").logUrl();
        agentClient.send();
        
        HashMap<String, Object> response = agentClient.formatAndGetHttpResponse();
        if(Integer.parseInt(response.get(CommConstants.RESPONSE_STATUS).toString()) >= 400){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }

    public static boolean memoryDetail(){
        JSONObject memoryUsage = AgentProperty.getMemoryInfo();
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/memoryDetail").logUrl();
        agentClient.addParam(CommConstants.MEMORY_USAGE,  memoryUsage);
        agentClient.send();

        HashMap<String, Object> response = agentClient.formatAndGetHttpResponse();
        if(Integer.parseInt(response.get(CommConstants.RESPONSE_STATUS).toString()) >= 400){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }    
    
    public static boolean requestConf(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestConf").logUrl();
        agentClient.send();
        
        HashMap<String, Object> response = agentClient.formatAndGetHttpResponse();
        if(Integer.parseInt(response.get(CommConstants.RESPONSE_STATUS).toString()) >= 400){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    
    public static boolean requestCert(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestCert").logUrl();
        agentClient.addParam(CommConstants.CA_UPDATE_TIME, AgentProperty.caUpdateTime());
        agentClient.addParam(CommConstants.CK_UPDATE_TIME, AgentProperty.ckUpdateTime());
        agentClient.send();
        int status = agentClient.downloadFile(CasbPath.ck_file);
        if(status == 1){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    
    public static boolean requestAA(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestAA").logUrl();
        agentClient.addParam(CommConstants.AA_UPDATE_TIME, AgentProperty.aaUpdateTime());
        agentClient.send();
        int status = agentClient.downloadFile(CasbPath.mapdb_appauthorized);
        if(status == 1){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }else if(status == 2){
            AppAuthorizedManager.loadFile();
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    
    public static boolean requestAB(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/requestAB").logUrl();
        agentClient.addParam(CommConstants.AB_UPDATE_TIME, AgentProperty.abUpdateTime());
        agentClient.send();
        int status = agentClient.downloadFile(CasbPath.mapdb_appbanned);
        if(status == 1){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }else if(status == 2){
            AppBannedManager.loadFile();
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    public static boolean version(){
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/version").logUrl();
        agentClient.send();
        HashMap<String, Object> response = agentClient.formatAndGetHttpResponse();
        if(Integer.parseInt(response.get(CommConstants.RESPONSE_STATUS).toString()) >= 400){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    
    public static boolean sendProxyData(JSONArray dataArray) {
        AgentHttpClient agentClient = new AgentHttpClient("api/agent/webgateway/proxyData");
        agentClient.addHeader(CommConstants.HOST_NAME, AgentProperty.getAgentProxyHostName() );
        agentClient.addHeader(CommConstants.AGENT_VERSION, AgentProperty.getBuild() );
        agentClient.addParam(CommConstants.REPORT_DATA, dataArray);
        
        agentClient.send();
        
        HashMap<String, Object> responseMap = agentClient.formatAndGetHttpResponse();
        if(Integer.parseInt(responseMap.get(CommConstants.RESPONSE_STATUS).toString()) >= 400){
            Counters.count("TransmitFailure-Counter");
            return FALSE;
        }
        Counters.reset("TransmitFailure-Counter");
        return TRUE;
    }
    
}
