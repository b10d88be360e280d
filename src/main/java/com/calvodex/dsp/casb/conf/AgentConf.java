/*
 * Reads the agent's XML configuration file and exposes each setting through typed getters that
 * mostly fall back to defaults when a node is absent. Construction parses the file, sets up the
 * static encryption helper with the agent install key, and logs every node with credential values
 * masked. Parsing must come first because the key is read from the parsed XML. Most getters
 * re-read the parser on every call. Several flags are read once and cached in instance fields, the
 * proxy host and port are cached in static fields shared by all instances, and decrypted secrets
 * are cached per node name.
 */
package com.calvodex.dsp.casb.conf;

import com.calvodex.dsp.casb.constants.enumeration.EncDecType;
import com.calvodex.dsp.casb.encdec.DecryptedValues;
import com.calvodex.dsp.casb.encdec.EncDecUtil;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentConf {

	private static final Logger LOGGER=Logger.getLogger(AgentConf.class.getSimpleName());

	// Node names whose values are key material or credentials and must not be logged
	private static final Set<String> SECRET_KEYS = new HashSet<>(Arrays.asList(
			"agentkey", "enc_api_key", "caKey", "ckKey", "agentServerCommProxyServerPassword"));

	private String confFile ;
	private XmlParser parser;
	/**
	 * Null means not yet read; the matching getter fills each of these from the XML on first use.
	 */
	private Boolean isZcp = null, isAuditStarted = null, cpDebugSkipEventLoop=null;
    /**
     * Holds decrypted plain-text values keyed by XML node name, filled only through
     * getDecryptedValue.
     */
    private DecryptedValues decryptedValues;
    private Boolean isLoadBalancerEnabled = null;
    /**
     * Static, so a host read by any instance is returned by every instance; the empty string marks
     * it as not yet read.
     */
    private static String agentServerCommProxyServer = "";
    private static Integer agentServerCommProxyPort = 0;
    private Boolean isAdvancedThreatPurchased = null;
    private String agentProxyHostName=null;

    private Boolean isProcessProxyProtocolEnabled = null;
    private Boolean isSendProxyProtocolEnabled = null;
    private Boolean processXForwardedForHeader = null;
    private Boolean addXForwardedForHeader = null;
    
	public AgentConf(String confFile) throws Exception{
		this.confFile = confFile;
		init();
	}

	/**
	 * getAgentInstallkey reads the parsed XML, so the parser must exist first. EncDecUtil must be
	 * initialised before any getDecrypted* call can succeed.
	 */
	private void init() throws Exception{
		parser = new XmlParser(confFile).parse();
		decryptedValues = new DecryptedValues();
		EncDecUtil.init(EncDecType.STATIC_ENC, getAgentInstallkey());
		logProperties();
	}

	/**
	 * Returns null when the node is absent, unlike most getters here, which substitute a default.
	 */
	public Long clusterID(){
		return parser.getLongValue("cluster_id");
	}

	public String getClusterName(){
	  String clusterName = parser.getTextValue("cluster_name");
	  return clusterName!=null ? clusterName : "";
	}
	
	/**
	 * Uses the local host name, not the XML. The name is lower-cased and cut at the first dot, so
	 * "Proxy-01.Lan" gives "proxy-01".
	 */
	public static String getAgentProxyHostName() throws UnknownHostException{
	 InetAddress addr = InetAddress.getLocalHost();
	 String hostName = addr.getHostName();
	 hostName = hostName!=null ? hostName.toLowerCase() : hostName;
	 return hostName.split("\\.")[0];	 
	}

	public static String getAgentProxyHostIP() throws UnknownHostException{
	 InetAddress addr = InetAddress.getLocalHost();
	 return addr.getHostAddress();	 
	}
	
	/**
	 * Read from the XML once and cached lower-cased. An absent node leaves the field null, so the
	 * node is read again on the next call.
	 */
	public String getAgentProxyHostNameFromXML(){
		if(null == agentProxyHostName){
			agentProxyHostName = parser.getTextValue("agent_proxy_hostname");
			agentProxyHostName = agentProxyHostName!=null ? agentProxyHostName.toLowerCase() : agentProxyHostName;
		}
		return agentProxyHostName;
	}
	
	public String getAgentInstallkey(){
		return parser.getTextValue("agentkey");
	}
	
	/**
	 * Cached after the first call; an absent node is stored as false.
	 */
	public Boolean isZcp(){
		 if(isZcp==null){
		    Boolean isZcp = parser.getBooleanValue("isZcp");
		    this.isZcp = isZcp!=null ? isZcp : Boolean.FALSE;
		}
		return isZcp;
	}
	
	//Server details
	public String getServerProtocol(){
		return parser.getTextValue("server_protocol");
	}

	public String getServerName(){
		return parser.getTextValue("server_name");
	}

	public Integer getServerPort(){
		return parser.getIntValue("server_port");
	}

	/**
	 * Strips every non-alphanumeric character from the alias, so "agent_01-a" gives "agent01a.jks"
	 * and a missing alias gives "toBeFilled.jks".
	 */
	public String getKeyStoreName(){
		return getAgentAlias().replaceAll("[^a-zA-Z0-9]", "") + ".jks";
	}

	public String getAgentAlias(){
		String alias = parser.getTextValue("agent_alias");
		return alias!=null ? alias : "toBeFilled";
	}

	public Long getAgentUID(){
		Long agentUID = parser.getLongValue("agent_uid");
		return agentUID!=null ? agentUID : null ;
	}
	
	private String getEncryptedEncApiKey(){
		return parser.getTextValue("enc_api_key");
	}

	public String getDecryptedEncApiKey() throws Exception{
		return getDecryptedValue("enc_api_key", getEncryptedEncApiKey(), EncDecType.STATIC_ENC, Boolean.TRUE);
	}

	/**
	 * Decrypts only the first time a node name is seen and stores the result under that name.
	 * Later calls with the same key return the cached text whatever value is passed.
	 */
	private String getDecryptedValue(String key, String value, EncDecType encDecType, boolean urlDecode) throws Exception{
		if(decryptedValues.notContains(key)) {
			 String decryptedValue = EncDecUtil.getDecyptedValue(encDecType, value, Boolean.TRUE);
			decryptedValues.append(key, decryptedValue);
		}
		return decryptedValues.get(key);
	}

	/**
	 * Returns an empty string, not null, when the node is absent. Otherwise it decrypts the value
	 * once and caches it under the same node name.
	 */
	public String getDecryptedValueIfNotNull(String key) throws Exception{
	    String value = parser.getTextValue(key);
	    if(value!=null) {
		  return getDecryptedValue(key ,value, EncDecType.STATIC_ENC, Boolean.TRUE);
		}
		return "";
	}
	
	public String getEncryptedCAKey(){
		String caKey = parser.getTextValue("caKey");
	    return caKey!=null ? caKey : "";
	}

	public String getDecryptedCAKey() throws Exception{
		return getDecryptedValueIfNotNull("caKey");
	}

	public String getEncryptedCKKey(){
		String ckKey = parser.getTextValue("ckKey");
	    return ckKey!=null ? ckKey : "";
	}

	public String getDecryptedCKKey() throws Exception{
		return getDecryptedValueIfNotNull("ckKey");
	}
		
    //Agent Proxy details
	public Integer getAgentProxyPort(){
		Integer agentProxyPort = parser.getIntValue("agent_proxy_port");
		return (agentProxyPort!=null ? agentProxyPort : 0);
	}

	public Integer getCertKeySize(){
		Integer certKeySize = parser.getIntValue("certKeySize");
		return certKeySize!=null ? certKeySize : 0;
	}

	public String getCertSignatureAlgo(){
		String certSignatureAlgo = parser.getTextValue("certSignatureAlgo");
		return certSignatureAlgo!=null ? certSignatureAlgo : "";
	}


	public Integer getCertExpiryDate(){
		Integer certExpiryDate = parser.getIntValue("certExpiryDate");
		return certExpiryDate != null ? certExpiryDate: 0;
	}

	public Integer getTrustCA(){
		Integer trustCA = parser.getIntValue("trustCA");
		return trustCA != null ? trustCA: 0;
	}

	public Integer getTrustCertExpiry(){
		Integer trustCertExpiry = parser.getIntValue("trustCertExpiry");
		return trustCertExpiry != null ? trustCertExpiry: 0;
	}

	public Integer getTrustHostname(){
		Integer trustHostname = parser.getIntValue("trustHostname");
		return trustHostname!=null ? trustHostname : 0 ;
	}

	/**
	 * Each update-time getter returns 0 when its node is absent.
	 */
	public Long aaUpdateTime(){
	   Long aaUpdateTime = parser.getLongValue("aaUpdateTime");
	   return aaUpdateTime!=null ? aaUpdateTime : 0 ;
	}

	public Long abUpdateTime(){
	   Long abUpdateTime = parser.getLongValue("abUpdateTime");
	   return abUpdateTime!=null ? abUpdateTime : 0 ;
	}

	public Long caUpdateTime(){
	   Long caUpdateTime = parser.getLongValue("caUpdateTime");
	   return caUpdateTime!=null ? caUpdateTime : 0 ;
	}

	public Long ckUpdateTime(){
	   Long clientKeystoreUpdateTime = parser.getLongValue("ckUpdateTime");
	   return clientKeystoreUpdateTime!=null ? clientKeystoreUpdateTime : 0 ;
	}

	public Long policy1UpdateTime(){
	   Long policyUpdateTime = parser.getLongValue("policy1UpdateTime");
	   return policyUpdateTime!=null ? policyUpdateTime : 0 ;
	}

	public Long policy2UpdateTime(){
	   Long policyUpdateTime = parser.getLongValue("policy2UpdateTime");
	   return policyUpdateTime!=null ? policyUpdateTime : 0 ;
	}

	public Long generalConfUpdateTime(){
	   Long generalConfUpdateTime = parser.getLongValue("generalConfUpdateTime");
	   return generalConfUpdateTime!=null ? generalConfUpdateTime : 0 ;
	}

	/**
	 * Keeps only the text before the first hyphen: "rootca-2" gives "rootca". getCACertFullName
	 * returns the whole value.
	 */
	public String getCACertName(){
		String caCertName = parser.getTextValue("caCertName");
		return caCertName!=null ? caCertName.split("-")[0] : "";
	}

	public String getCACertFullName(){
		String caCertName = parser.getTextValue("caCertName");
		return caCertName!=null ? caCertName : "";
	}

	public Integer getAgentTcpPort(){
		return parser.getIntValue("agent_tcp_port");
	}

	public String getBuild(){
		return parser.getTextValue("build");
	}

	public Boolean getEnabledStatus(){
	   Boolean enabledStatus = parser.getBooleanValue("enable_status");
	   return enabledStatus!=null ? enabledStatus : Boolean.FALSE ;
	}

	public Boolean getTLSV1_0(){
	   Boolean tlsv1_0 = parser.getBooleanValue("tlsv1_0");
	   return tlsv1_0!=null ? tlsv1_0 : Boolean.FALSE ;
	}
	
	public Boolean getTLSV1_1(){
	   Boolean tlsv1_1 = parser.getBooleanValue("tlsv1_1");
	   return tlsv1_1!=null ? tlsv1_1 : Boolean.FALSE ;
	}
	
	//TLSv1.2 is always enabled
	public Boolean getTLSV1_2(){
		return Boolean.TRUE;
	}
	
	public Boolean getTLSV1_3(){
		  Boolean tlsv1_3 = parser.getBooleanValue("tlsv1_3");
		  return tlsv1_3!=null ? tlsv1_3: Boolean.FALSE;
    }
	
	public Boolean getDropboxClientStatus(){
		Boolean dropBoxClientStatus = parser.getBooleanValue("dropbox_client");
		return dropBoxClientStatus!=null ? dropBoxClientStatus : Boolean.FALSE ;
	}
	
	public Boolean getProcessProxyProtocol() {
		Boolean processProxyProtocol = parser.getBooleanValue("processProxyProtocol");
		return processProxyProtocol!=null ? processProxyProtocol : Boolean.FALSE;
	}
	
	public Boolean getSendProxyProtocol() {
		Boolean sendProxyProtocol = parser.getBooleanValue("sendProxyProtocol");
		return sendProxyProtocol!=null ? sendProxyProtocol : Boolean.FALSE;
	}
	
	public Boolean getProcessXForwardedForHeader(){
		Boolean processXForwardedForHeader = parser.getBooleanValue("processXForwardedForHeader");
		return processXForwardedForHeader!=null ? processXForwardedForHeader : Boolean.FALSE ;
	}
	
	public Boolean getAddXForwardedForHeader(){
		Boolean addXForwardedForHeader = parser.getBooleanValue("addXForwardedForHeader");
		return addXForwardedForHeader!=null ? addXForwardedForHeader : Boolean.FALSE ;
	}
	
	/**
	 * First counts the enabled versions to size the array, then fills it from the end, starting
	 * with the highest version, so the result is in ascending order. With 1.1 and 1.3 enabled and
	 * 1.2 always on, count is 3 and the array becomes TLSv1.1, TLSv1.2, TLSv1.3.
	 */
	public String[] getEnabledSSLProtocols(){
		int count = 0;
		count = getTLSV1_0() ? ++count : count;
		count = getTLSV1_1() ? ++count : count;
		count = getTLSV1_2() ? ++count : count;
		count = getTLSV1_3() ? ++count : count;
		
		String[] ret=new String[count];
		if(getTLSV1_3()){
			ret[--count]="TLSv1.3";
	   }
		if(getTLSV1_2()){
			ret[--count]="TLSv1.2";
	   }
	   if(getTLSV1_1()){
		  ret[--count]="TLSv1.1";
	    }
	   if(getTLSV1_0()){
          ret[--count]="TLSv1";
	    }
	   return ret;
	}
	
	/**
	 * Appends a space after every entry, including the last, e.g. "TLSv1.2 TLSv1.3 ".
	 */
	public String getEnabledSSLProtocolsAsString(){
		String[] enabled=getEnabledSSLProtocols();
		String result="";
		for(int i=0;i<enabled.length;i++)
			result+=enabled[i]+" ";
		return result;
	}
	
	public Integer getMitm(){
		return parser.getIntValue("mitm");
	}
	
	public Boolean getTransparent(){
		Boolean transparent = parser.getBooleanValue("transparent");
		return transparent!=null ? transparent : Boolean.FALSE ;
	}

	public String getproxyType(){
		String proxyType = parser.getTextValue("proxy_Type");
	    return proxyType!=null ? proxyType : "";
	}

	public String getproxyValue(){
		String proxyValue = parser.getTextValue("proxyValue");
	    return proxyValue!=null ? proxyValue : "";
	}

	//Time Out - SSL connect
	public Long sslConnectTimeOut(){
	  Long sslConnectTimeOut = parser.getLongValue("ssl_connect_timeout");
	  // Falls back to a CasbConstant default when the node is absent, as the other timeout and
	  // payload getters below do.
	  return sslConnectTimeOut!=null ? sslConnectTimeOut : CasbConstant.SSL_CONNECT_TIME_OUT  ;
	}
	
	//Time Out - Web Socket connect
	public Long websocketConnectTimeOut(){
		Long websocketConnectTimeOut = parser.getLongValue("websocket_connect_timeout");
		return websocketConnectTimeOut!=null ? websocketConnectTimeOut : CasbConstant.WEBSOCKET_CONNECT_TIME_OUT  ;
	}
	
	public Integer websocketMaxFramePayload(){
		Integer websocketMaxFramePayLoad = parser.getIntValue("websocket_maxframe_payload");
		return websocketMaxFramePayLoad!=null ? websocketMaxFramePayLoad : CasbConstant.WEBSOCKET_MAX_FRAME_PAYLOAD ;
	}
	
	public Integer websocketMaxFramePayLoadInBytes(){
		// Multiplies the configured or default value by 1024, so 64 becomes 65536.
		return websocketMaxFramePayload() * 1024 ;
	}
	
	//min disk space required for auditing in GB
	public Long minDiskspaceForAuditing(){
		Long minDiskSpaceForAuditing = parser.getLongValue("min_diskspace_for_auditing");
		return minDiskSpaceForAuditing!=null ? minDiskSpaceForAuditing : 2 ;
	}
	
	//min disk space required in bytes
	public Long minDiskSpaceForAuditingInBytes(){
		// The Long is unboxed and the product is computed in long arithmetic, so the default of 2
		// gives 2147483648 without int overflow.
		return minDiskspaceForAuditing() * 1024 * 1024 * 1024 ;
	}
	
	//disk space monitor frequency in hours
	public Integer diskspaceMonitorScheduleFreq(){
		Integer diskSpaceMonitorScheduleFreq = parser.getIntValue("diskspace_monitor_freq");
		return diskSpaceMonitorScheduleFreq!=null ? diskSpaceMonitorScheduleFreq : 3 ;
	}
	
	public Integer diskSpaceMonitorScheduleFreqInMins(){
		// Converts hours to minutes, so the default 3 becomes 180.
		return diskspaceMonitorScheduleFreq() * 60 ;
	}

	public Long lastDataRcvdTime(){
		Long lastDataRcvdTime = parser.getLongValue("lastDataRcvdTime");
		return lastDataRcvdTime!=null ? lastDataRcvdTime : 0L ;
	}

	public void setIsAuditStarted(Boolean isAuditStarted){ this.isAuditStarted = isAuditStarted; }
	/**
	 * Audit counts as started when the stored last-data-received time is greater than 0. An absent
	 * node reads as 0, which means not started.
	 */
	private void setIsAuditStartedFromParser(){ setIsAuditStarted(0L < lastDataRcvdTime()); }

	/**
	 * Derived from the XML only while no value has been set; a value passed to setIsAuditStarted
	 * is returned instead.
	 */
	public Boolean isAuditStarted(){
		if(isAuditStarted == null){ setIsAuditStartedFromParser(); }
		return isAuditStarted;
	}

	public Long pacReloadInitDelay(){
		Long pacReloadInitDelay = parser.getLongValue("pac_reload_init_delay");
		return pacReloadInitDelay!=null ? pacReloadInitDelay : CasbConstant.PAC_RELOAD_INIT_DELAY;
	}
	
	public Long pacReloadFixedDelay(){
		Long pacReloadFixedDelay = parser.getLongValue("pac_reload_fixed_delay");
		return pacReloadFixedDelay!=null ? pacReloadFixedDelay : CasbConstant.PAC_RELOAD_FIXED_DELAY;
	}

	public Boolean cpDebugSkipEventLoop(){
		// Same read-once caching as isZcp, with an absent node stored as false.
		if(cpDebugSkipEventLoop == null){
			Boolean cpDebugSkipEventLoop = parser.getBooleanValue("debug_skip_eventloop");
			this.cpDebugSkipEventLoop = cpDebugSkipEventLoop!=null ? cpDebugSkipEventLoop : Boolean.FALSE;
		}
		return cpDebugSkipEventLoop;
	}

	/**
	 * True loads conf/policy_dev as well; absent counts as false.
	 */
	public Boolean loadDevPolicy(){
		return Boolean.TRUE.equals(parser.getBooleanValue("load_dev_policy"));
	}
	
	 /**
	  * Caches the first result of getProcessProxyProtocol, which itself re-reads the XML on each
	  * call. The three cached flags below follow the same pattern with their own getters.
	  */
	 public Boolean isProcessProxyProtocolEnabled() {
	    if(isProcessProxyProtocolEnabled == null) {
	        isProcessProxyProtocolEnabled = getProcessProxyProtocol();
	    }
	    return isProcessProxyProtocolEnabled;
      }
	 
	 public String strFileUploadBlockServices() {
		 return parser.getTextValue("BLOCKED_FILE_UPLOADS");
	 }
	 
	 /**
	  * Reads the same node as strFileUploadBlockServices and splits it with StringEx. The cast
	  * needs that helper to return an ArrayList at runtime.
	  */
	 public ArrayList<String> fileUploadBlockedServices() {
		 String blockedPolicies=parser.getTextValue("BLOCKED_FILE_UPLOADS");
		 return (ArrayList) StringEx.convertStringToArrayList(blockedPolicies);
	 }
	   
	 public Boolean isSendProxyProtocolEnabled() {
	    if(isSendProxyProtocolEnabled == null) {
	        isSendProxyProtocolEnabled = getSendProxyProtocol();
	    }
	    return isSendProxyProtocolEnabled;
     }
	 
	 public Boolean processXForwardedForHeader() {
	    if(processXForwardedForHeader == null) {
	        processXForwardedForHeader = getProcessXForwardedForHeader();
	    }
	    return processXForwardedForHeader;
     }
	 
	 public Boolean addXForwardedForHeader() {
	    if(addXForwardedForHeader == null) {
	        addXForwardedForHeader = getAddXForwardedForHeader();
	    }
	    return addXForwardedForHeader;
    }
	 
	public String getThreatFeedsType(){
		return parser.getTextValue("feed_type");
	}
	
	public String getThreatFeedsVersion()
	{
		return parser.getTextValue("feed_version");
	}
	
	public String getThreatFeedscurrentFullVersion()
	{
		return parser.getTextValue("feed_current_full_version");
	}
	
	public String getProxyHost(){
		// Reads the node only while the shared value is the empty string. After any instance
		// stores a non-empty host, every instance returns it. If the XML read gives null, the null
		// check keeps that null and stops further reads.
		if (null != agentServerCommProxyServer && agentServerCommProxyServer.equals("")) {
			agentServerCommProxyServer = parser.getTextValue("agentServerCommProxyServer");
		}
		return agentServerCommProxyServer ;
	}
	
	public Integer getProxyPort(){
		// The node is re-read only while the shared port is 0 or null. Once a non-zero port is
		// stored, it is kept for all instances.
		if (agentServerCommProxyPort == null || agentServerCommProxyPort == 0) {
			agentServerCommProxyPort = parser.getIntValue("agentServerCommProxyServerPort");
		}
		return agentServerCommProxyPort;
	}
	
	public String getProxyUname(){
		 return  parser.getTextValue("agentServerCommProxyServerUserName");
	 }
	 
	public String getProxyPwd(){
		 return parser.getTextValue("agentServerCommProxyServerPassword");
	}
	 
	 /**
	  * Returns null when no password node exists; otherwise the value is decrypted once and cached
	  * under the node name.
	  */
	 public String getDecryptedProxyPwd() throws Exception{
		 if (getProxyPwd() != null) {
			 return getDecryptedValue("agentServerCommProxyServerPassword", getProxyPwd(), EncDecType.STATIC_ENC,Boolean.TRUE);
		 }
		 return null;
	 } 
	 
	public Boolean isLoadBalancerEnabled(){
		// Cached after the first read, with an absent node stored as false. setLoadBalancerEnabled
		// replaces the cached value, and setting null makes the next call read the XML again.
		if(isLoadBalancerEnabled == null){
			Boolean isLoadBalancerEnabled = parser.getBooleanValue("enableLoadBalancer");
			this.isLoadBalancerEnabled = isLoadBalancerEnabled!=null ? isLoadBalancerEnabled : Boolean.FALSE;
		}
		return isLoadBalancerEnabled;
	}
	 
	public void setLoadBalancerEnabled(Boolean isEnabled){
		this.isLoadBalancerEnabled = isEnabled;
	}

	public boolean isAdvancedThreatPurchased(){
		// Same caching as isLoadBalancerEnabled. The return type is primitive, so the cached
		// Boolean is unboxed on return.
		if(isAdvancedThreatPurchased == null){
			Boolean isAdvancedThreatPurchased = parser.getBooleanValue("ata");
			this.isAdvancedThreatPurchased = isAdvancedThreatPurchased!=null ? isAdvancedThreatPurchased : Boolean.FALSE;
		}
		  return isAdvancedThreatPurchased;
	}
	
	public void setAdvancedThreatPurchased(Boolean isPurchased){
		isAdvancedThreatPurchased = isPurchased;
	}
	 
	//comma separated classification labels and the values that restrict uploads
	public String getFileClassificationLabels(){
		String labels = parser.getTextValue("file_classification_labels");
		return labels!=null ? labels : "";
	}

	public String getFileClassificationValues(){
		String values = parser.getTextValue("file_classification_values");
		return values!=null ? values : "";
	}

	 public Boolean isWSTrafficInterceptEnabled() {
		 Boolean isInterceptEnabled = parser.getBooleanValue("intercept_ws_traffic");
		 return isInterceptEnabled!=null ? isInterceptEnabled : Boolean.FALSE ;
	 }
	
	/**
	 * Logs one line per node under each node name. Values of names in SECRET_KEYS are replaced
	 * with asterisks, so key material and the proxy password never reach the log.
	 */
	public void logProperties(){
		Map<String, List<EnumMap<XmlParser.XMLParserKey,Object>>> xmlParser=parser.xmlAsMap();
		Set<String> keySet=xmlParser.keySet();
		LOGGER.log(Level.INFO, "========== AGENT-PROPERTY from 'agent-config.xml' ==========");
		for(String key:keySet){
			List<EnumMap<XmlParser.XMLParserKey,Object>> nodeList=xmlParser.get(key);
			for(EnumMap<XmlParser.XMLParserKey,Object> nodeMap:nodeList){
				Object nodeValue = SECRET_KEYS.contains(key) ? "******" : nodeMap.get(XmlParser.XMLParserKey.NODE_VALUE);
				LOGGER.log(Level.INFO, "AGENT-PROPERTY -> {0} :: {1}", new Object[]{key,nodeValue});
			}
		}
		LOGGER.log(Level.INFO, "========== AGENT-PROPERTY done ==========");
	}
}
