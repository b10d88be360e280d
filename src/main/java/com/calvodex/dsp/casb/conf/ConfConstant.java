/*
 * Names of the XML elements in the agent conf file, plus a few keys such as BUILD that
 * AgentProperty uses only in its version map. Code reads and writes the conf by these exact
 * strings, for example through XmlModifier's node-name methods.
 */
package com.calvodex.dsp.casb.conf;

/**
 * This class contains xml Tags used in agentconf
 */
public class ConfConstant {
    /**
     * Root element of the conf document. XmlModifier works only on direct children of the root, so
     * each tag below is expected one level under this element.
     */
    public static final String ROOT_TAG = "agent";
    /**
     * Not a stored setting: AgentProperty uses it as the map key for the version from
     * CasbGatewayVersion.
     */
    public static final String BUILD = "build";
    
    public static final String AGENT_KEY = "agentkey";
    /**
     * The tag strings follow no single convention: they mix snake_case, camelCase and, for
     * BLOCKED_FILE_UPLOADS, upper case. A new constant must copy the exact spelling in the file,
     * because XML element names are case-sensitive.
     */
    public static final String IS_ZCP = "isZcp";
    public static final String ENC_API_KEY = "enc_api_key";
    public static final String SERVER_PROTOCOL = "server_protocol";
    public static final String SERVER_NAME = "server_name";
    public static final String SERVER_PORT = "server_port";
    public static final String AGENT_TCP_PORT = "agent_tcp_port";
    public static final String AGENT_ALIAS = "agent_alias";
    public static final String AGENT_UID = "agent_uid";
    public static final String CA_KEY = "caKey";
	public static final String CK_KEY = "ckKey";
    
    public static final String AGENT_PROXY_PORT = "agent_proxy_port";
    /**
     * The stored tag is "enable_status", which differs from the constant's name, so look tags up
     * by their values and not by the field names.
     */
    public static final String ENABLED_STATUS = "enable_status";
    public static final String MITM = "mitm";
    /**
     * "proxy_Type" mixes cases, and the element must be written with this exact capital T.
     */
    public static final String PROXY_TYPE = "proxy_Type";
    public static final String PROXY_VALUE = "proxyValue";
    
    public static final String CA_UPLOAD_TYPE = "caUpload_type";
    public static final String CA_ALIAS = "caAlias";
    public static final String CA_KEYSIZE = "caKeySize";
    public static final String CA_SIGNATURE_ALGO = "caSignatureAlgo";
    public static final String CA_EXPIRY_DATE_MONTHCOUNT = "caExpiryDate";
    public static final String CA_NAME = "caName";
    public static final String CERT_KEYSIZE = "certKeySize";
    public static final String CERT_SIGNATURE_ALGO = "certSignatureAlgo";
    public static final String CERT_EXPIRY_DATE_MONTHCOUNT = "certExpiryDate";
    
    /**
     * The *_UPDATE_TIME tags store per-sync timestamps. AgentProperty.getCurrentConfVersionList
     * reports them under CasbSyncType names rather than under these tag strings.
     */
    public static final String CA_UPDATE_TIME = "caUpdateTime";
    public static final String GENERAL_CONF_UPDATE_TIME = "generalConfUpdateTime";
    
    public static final String TLSV1_0 = "tlsv1_0";
    public static final String TLSV1_1 = "tlsv1_1";
    public static final String TLSV1_2 = "tlsv1_2";
    public static final String TLSV1_3 = "tlsv1_3";
    
    public static final String TRUST_CA = "trustCA";
    public static final String TRUST_CERT_EXPIRY = "trustCertExpiry";
    public static final String TRUST_HOSTNAME = "trustHostname";
    
    public static final String CA_CERT_NAME ="caCertName";
    
    public static final String CK_UPDATE_TIME = "ckUpdateTime";
    public static final String AA_UPDATE_TIME = "aaUpdateTime";
    public static final String AB_UPDATE_TIME = "abUpdateTime";
    public static final String LAST_DATA_RCVD_TIME = "lastDataRcvdTime";
    public static final String IS_AUDIT_STARTED = "isAuditStarted";
    
    /**
     * The feed version is reported as the THREAT entry of the version map, and only for ZCP
     * agents.
     */
    public static final String THREATFEEDS_TYPE = "feed_type";
    public static final String THREATFEEDS_VERSION = "feed_version";
    public static final String THREATFEEDS_CURRENT_FULL_VERSION = "feed_current_full_version";
    
    /**
     * Settings for an intermediate proxy between agent and server, stored as four separate
     * elements.
     */
    public static final String AGENT_SERVER_COMM_PROXY_SERVER = "agentServerCommProxyServer";
    public static final String AGENT_SERVER_COMM_PROXY_SERVER_PORT = "agentServerCommProxyServerPort";
    public static final String AGENT_SERVER_COMM_PROXY_SERVER_USERNAME = "agentServerCommProxyServerUserName";
    public static final String AGENT_SERVER_COMM_PROXY_SERVER_PASSWORD = "agentServerCommProxyServerPassword";
    
    public static final String ENABLE_LOAD_BALANCER = "enableLoadBalancer";
    
    public static final String ATA = "ata";
    
    public static final String CLUSTER_ID = "cluster_id";
    public static final String CLUSTER_NAME = "cluster_name";
    
    public static final String DROPBOX_CLIENT = "dropbox_client";
    
    public static final String TRANSPARENT = "transparent";
    
    /**
     * These share names with CasbConstant fields but hold element names, while the CasbConstant
     * fields of the same names hold numbers.
     */
    public static final String SSL_CONNECT_TIME_OUT = "ssl_connect_timeout";
    public static final String WEBSOCKET_CONNECT_TIME_OUT = "websocket_connect_timeout";
    public static final String WEBSOCKET_MAX_FRAME_PAYLOAD = "websocket_maxframe_payload";
    
    public static final String MIN_DISK_SPACE_FOR_AUDITING = "min_diskspace_for_auditing";
    public static final String DISK_SPACE_MONITOR_SCHEDULE_FREQ = "diskspace_monitor_freq";
    
    /**
     * Element names for the PAC reload delays, which are distinct from the numeric CasbConstant
     * fields of the same names.
     */
    public static final String PAC_RELOAD_INIT_DELAY = "pac_reload_init_delay";
    public static final String PAC_RELOAD_FIXED_DELAY = "pac_reload_fixed_delay";
    
    public static final String CP_DEBUG_SKIP_EVENTLOOP = "debug_skip_eventloop";
    
    public static final String AGENT_PROXY_HOSTNAME = "agent_proxy_hostname";
    public static final String BLOCKED_FILE_UPLOADS = "BLOCKED_FILE_UPLOADS";
    
    public static final String POLICY_1_UPDATE_TIME = "policy1UpdateTime";
    public static final String POLICY_2_UPDATE_TIME = "policy2UpdateTime";
    
    public static final String PROCESS_PROXY_PROTOCOL = "processProxyProtocol";
    public static final String SEND_PROXY_PROTOCOL = "sendProxyProtocol";
    
    public static final String PROCESS_X_FORWARDED_FOR_HEADER_SERVER = "processXForwardedForHeader";
    public static final String ADD_X_FORWARDED_FOR_HEADER_CLIENT = "addXForwardedForHeader";
    
    public static final String INTERCEPT_WS_TRAFFIC = "intercept_ws_traffic";
    
    
    /**
     * Only constants are used, so the class is never instantiated.
     */
    private ConfConstant() {
        
    }
}
