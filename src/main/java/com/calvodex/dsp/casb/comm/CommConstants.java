/*
 * Holds the string keys shared by the agent's messaging code, grouped by the section comments:
 * field names for JSON messages, plus two HTTP header names. It has no state and cannot be
 * instantiated, so callers such as TcpRequestProcessor read its fields to get and put values in
 * JSONObject messages. Each field is a compile-time constant, so its value is copied into every
 * class that uses it, and changing a value means recompiling those classes too.
 */
package com.calvodex.dsp.casb.comm;

public class CommConstants {

    /**
     * Private so that no instance is ever created and the class serves only as a holder of static
     * keys.
     */
    private CommConstants() {
    }

    public static final String URL = "URL";

    // Heart Beat
    public static final String ENC_API_KEY = "encapiKey", ZAPI_KEY = "zapikey";
    /**
     * From here on, most keys use their own field name as their value, so the text sent matches
     * the identifier. The two keys on the line above use lowercase text instead and do not follow
     * that rule.
     */
    public static final String AGENT_ALIAS = "AGENT_ALIAS", SERVER_PROTOCOL = "SERVER_PROTOCOL", SERVER_PORT = "SERVER_PORT";
    /**
     * Values are case-sensitive JSON keys, so changing the case of any value here changes what the
     * other side must send or read.
     */
    public static final String AGENT_TCP_PORT = "AGENT_TCP_PORT", SERVER_TCP_PORT = "SERVER_TCP_PORT";
    public static final String IS_DELETED = "IS_DELETED";
    public static final String ERROR = "ERROR";
    /**
     * IS_ENABLED is the key TcpRequestProcessor writes as false when it handles a matching delete
     * request, before it saves and reloads the config.
     */
    public static final String IS_ENABLED = "IS_ENABLED", PROXY_PORT = "PROXY_PORT", MITM = "MITM", PROXY_TYPE = "PROXY_TYPE", PROXY_VALUE = "PROXY_VALUE";
    public static final String DATA = "DATA";
    /**
     * AGENT_UID is read with getLong in TcpRequestProcessor and compared with the configured UID.
     * A non-numeric value there makes the request fail with a JSON exception.
     */
    public static final String AGENT_UID = "AGENT_UID", HOST_NAME = "HOST_NAME", AGENT_VERSION = "AGENT_VERSION";

    //Report
    public static final String REPORT_DATA = "REPORT_DATA";

    //    *** Headers ***
    public static final String CONTENT_TYPE = "Content-Type", CONTENT_LANG = "Content-Language";

    //    *** Response ***
    public static final String RESPONSE_HEADERS = "RESPONSE_HEADERS", RESPONSE_CODE = "RESPONSE_CODE", RESPONSE_CONTENT = "RESPONSE_CONTENT";

    //    *** Agent Heart beat ***
    public static final String IS_HTTP_PING_NEEDED = "IS_HTTP_PING_NEEDED", IS_TCP_PING_NEEDED = "IS_TCP_PING_NEEDED", PING_KEY = "PING_KEY";
    /**
     * Kept apart from IS_HTTP_PING_NEEDED and PING_KEY above. Those two are the keys a ping
     * request carries, and PING_KEY is also echoed back in the reply.
     */
    public static final String HTTP_PING = "HTTP_PING";
    /**
     * These keys name the fields of a memory report; the value units come from the code that fills
     * them, not from these names.
     */
    public static final String MEMORY_USAGE = "MEMORY_USAGE", RECORDED_TIME = "RECORDED_TIME";
    public static final String HEAP_MEM = "HEAP_MEM", NON_HEAP_MEM = "NON_HEAP_MEM", DIRECT_MEM = "DIRECT_MEM";
    public static final String AVAILABLE_MEM_KB = "AVAILABLE_MEM_KB", USED_MEM_KB = "USED_MEM_KB", FREE_MEM_KB = "FREE_MEM_KB", TOTAL_MEM = "TOTAL_MEM";

    //    *** Common ***
    public static final String CA_ALIAS = "CA_ALIAS", CA_KEYSIZE = "CA_KEYSIZE", CA_SIGNATURE_ALGO = "CA_SIGNATURE_ALGO", CA_EXPIRY_DATE_MONTHCOUNT = "CA_EXPIRY_DATE_MONTHCOUNT", CA_NAME = "CA_NAME";
    /**
     * These certificate settings use the same pattern as the CA_ settings on the line above, with
     * a CERT_ prefix in place of CA_.
     */
    public static final String CERT_KEYSIZE = "CERT_KEYSIZE", CERT_SIGNATURE_ALGO = "CERT_SIGNATURE_ALGO", CERT_EXPIRY_DATE_MONTHCOUNT = "CERT_EXPIRY_DATE_MONTHCOUNT";
    public static final String CERTIFICATE = "CERTIFICATE";
    public static final String CA_UPDATE_TIME = "CA_UPDATE_TIME", CA_UPLOAD_TYPE = "CA_UPLOAD_TYPE";
    public static final String TLSV1_0 = "TLSV1_0", TLSV1_1 = "TLSV1_1", TLSV1_3 = "TLSV1_3";
    public static final String TRUST_CA = "TRUST_CA", TRUST_CERT_EXPIRY = "TRUST_CERT_EXPIRY", TRUST_HOSTNAME = "TRUST_HOSTNAME", KEYSTORE = "KEYSTORE";
    /**
     * Several update-time keys sit in this group. Each is a separate key, so adding another needs
     * a new, distinct value.
     */
    public static final String CLIENT_KEYSTORE = "CLIENT_KEYSTORE", CK_UPDATE_TIME = "CK_UPDATE_TIME", CA_CERT_NAME = "CA_CERT_NAME";
    public static final String AA_UPDATE_TIME = "AA_UPDATE_TIME";
    public static final String AB_UPDATE_TIME = "AB_UPDATE_TIME";
    public static final String CA_KEY = "CA_KEY";
    public static final String CK_KEY = "CK_KEY";
    public static final String IS_FILE = "IS_FILE";

    //    *** Gateway Sync ***
    public static final String MODIFIED_CONF_LIST = "MODIFIED_CONF_LIST", SYNC_TYPE = "SYNC_TYPE", ANALYSIS_DATA_TYPE = "ANALYSIS_DATA_TYPE";
    /**
     * The keys from here down to the next group are read and written by the sync code; their
     * values must stay unique so they do not collide inside one JSON object.
     */
    public static final String RESTART_SYNC = "RESTART_SYNC";
    public static final String LOG_TYPE = "LOG_TYPE";
    public static final String LAST_DATA_RCVD_TIME = "LAST_DATA_RCVD_TIME";
    public static final String GENERAL_CONF_UPDATE_TIME = "GENERAL_CONF_UPDATE_TIME";
    public static final String PROXY_STATUS = "PROXY_STATUS", AGENT_STATUS = "AGENT_STATUS", DISK_SPACE_LOW_STATUS = "DISK_SPACE_LOW_STATUS";
    public static final String IS_ENC_API_KEY_VALID = "IS_ENC_API_KEY_VALID";
    public static final String SYNC_STATUS = "SYNC_STATUS";
    public static final String ATA = "ATA", THREAT_FEED_VERSION = "THREAT_FEED_VERSION";
    public static final String CLUSTER_NAME = "CLUSTER_NAME", HOST_OS = "HOST_OS", DROPBOX_CLIENT = "DROPBOX_CLIENT";

    //    *** Bootup Properties ***
    public static final String TRANSPARENT = "TRANSPARENT";
    /**
     * The bootup keys that follow name timeouts, delays and limits; none of them carries a unit in
     * its value.
     */
    public static final String SSL_CONNECT_TIMEOUT = "SSL_CONNECT_TIMEOUT"; 
    public static final String WEBSOCKET_CONNECT_TIMEOUT = "WEBSOCKET_CONNECT_TIMEOUT";
    public static final String WEBSOCKET_MAXFRAME_PAYLOAD = "WEBSOCKET_MAXFRAME_PAYLOAD";
    public static final String MIN_DISKSPACE_FOR_AUDITING = "MIN_DISKSPACE_FOR_AUDITING";
    public static final String DISKSPACE_MONITOR_FREQUENCY = "DISKSPACE_MONITOR_FREQUENCY";
    public static final String PAC_RELOAD_INIT_DELAY = "PAC_RELOAD_INIT_DELAY";
    public static final String PAC_RELOAD_FIXED_DELAY = "PAC_RELOAD_FIXED_DELAY";
    public static final String DEBUG_SKIP_EVENTLOOP = "DEBUG_SKIP_EVENTLOOP";
    public static final String CLUSTER_ID = "CLUSTER_ID";
    public static final String THREAT_OAUTH_TOKEN = "THREAT_OAUTH_TOKEN";
    public static final String THREAT_FEED_URL = "THREAT_FEED_URL";
    public static final String FILE_UPLOAD_BLOCK_POLICIES = "FILE_UPLOAD_BLOCK_POLICIES";
    public static final String POLICY_1_UPDATE_TIME = "POLICY_1_UPDATE_TIME";
    public static final String POLICY_2_UPDATE_TIME = "POLICY_2_UPDATE_TIME";

    //    *** Channel Status ***
    public static final String PROCESS_PROXY_PROTOCOL = "PROCESS_PROXY_PROTOCOL";
    /**
     * Paired with PROCESS_PROXY_PROTOCOL on the line above: one key is for handling an incoming
     * proxy protocol, this one for sending it.
     */
    public static final String SEND_PROXY_PROTOCOL = "SEND_PROXY_PROTOCOL";
    public static final String PROCESS_X_FORWARDED_FOR_HEADER_SERVER = "PROCESS_X_FORWARDED_FOR_HEADER_SERVER";
    public static final String ADD_X_FORWARDED_FOR_HEADER_CLIENT = "ADD_X_FORWARDED_FOR_HEADER_CLIENT";
    /**
     * Upload and download keys come in pairs for byte counts and, on the next line, for speeds.
     */
    public static final String UPLOAD_BYTES = "UPLOAD_BYTES", DOWNLOAD_BYTES = "DOWNLOAD_BYTES";
    public static final String UPLOAD_SPEED = "UPLOAD_SPEED", DOWNLOAD_SPEED = "DOWNLOAD_SPEED";
    public static final String SERVER_CHANNEL_COUNTER = "SERVER_CHANNEL_COUNTER";
    public static final String MAX_SERVER_CHANNEL = "MAX_SERVER_CHANNEL";
    public static final String CLIENT_CHANNEL_COUNTER = "CLIENT_CHANNEL_COUNTER";
    public static final String MAX_CLIENT_CHANNEL = "MAX_CLIENT_CHANNEL";
    public static final String ACTIVE_SERVER_CHANNEL_URI = "ACTIVE_SERVER_CHANNEL_URI";
    public static final String ACTIVE_CLIENT_CHANNEL_URI = "ACTIVE_CLIENT_CHANNEL_URI";
    public static final String ACTIVE_CHANNEL_GRAPH = "ACTIVE_CHANNEL_GRAPH";
    public static final String BANDWIDTH_SPEED = "BANDWIDTH_SPEED";
    public static final String OPTIONAL_KEYS = "OPTIONAL_KEYS";
    /**
     * Last key of the channel status group; nothing in this class depends on the order in which
     * the fields are declared.
     */
    public static final String CHANNEL_URI_TABLE = "CHANNEL_URI_TABLE";

}
