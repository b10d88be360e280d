/*
 * Holds the settings of one ProxyServer and the resources it creates. Settings are filled in by
 * chained with* calls that each return this and are read back through accessors of the same name.
 * Before start, canStart checks that the keystores, app map files and policy files are present;
 * when any is missing it triggers a configuration sync and throws. start then stores four event
 * loop groups and the bind future here. Per-host MITM decisions, timeouts and WebSocket settings
 * are read from this object, and bandwidth samples collect in a rolling buffer of at most 300
 * entries, which getNClearBandwidthData hands off and resets.
 */
package com.calvodex.dsp.casb.gateway;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.conf.sync.SyncManager;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;
import com.calvodex.dsp.casb.gateway.chain.ProxyChain;
import com.calvodex.dsp.casb.gateway.ssl.ClientSslProvider;
import com.calvodex.dsp.casb.gateway.ssl.ServerSSLProvider;
import com.calvodex.dsp.casb.gateway.utils.GatewayConstants;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.FileMissingOrCorruptException;

import io.netty.channel.ChannelFuture;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.traffic.TrafficCounter;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProxyServerBootstrap {

    private static final Logger LOGGER = Logger.getLogger(ProxyServerBootstrap.class.getSimpleName());

    /**
     * Static, so every instance shares it: it counts consecutive failed canStart calls and resets
     * to 0 on success.
     */
    public static int confSyncRetryCount = 0;

    //<editor-fold defaultstate="collapsed" desc="Server instance logic">
    private ProxyServer proxyServer;

    /**
     * The default port and alias hold until withPort and withAlias replace them, as startGateway
     * does.
     */
    public ProxyServerBootstrap(ProxyServer proxyServer) {
        this.proxyServer = proxyServer;
        this.port = GatewayConstants.PROXY_DEFAULT_PORT;
        this.alias = "CalvoDex Proxy";
    }

    /**
     * Returns the same server as server(); nothing new is constructed.
     */
    public ProxyServer build() {
        return proxyServer;
    }

    public ProxyServer server() {
        return proxyServer;
    }

    private int port;

    public ProxyServerBootstrap withPort(int port) {
        this.port = port;
        return this;
    }

    public int port() {
        return port;
    }

    private String alias;

    public ProxyServerBootstrap withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public String alias() {
        return alias;
    }

    /**
     * DefaultThreadFactory names the threads from name. The log records the name, the count and
     * the group.
     */
    public NioEventLoopGroup newEventLoopGroup(int count, String name) {
        ThreadFactory threadFactory = new DefaultThreadFactory(name);
        NioEventLoopGroup nioEventLoopGroup = new NioEventLoopGroup(count, threadFactory);
        LOGGER.log(Level.INFO, "Creating {0} with {1} thread count = {2}", new Object[]{name, count, nioEventLoopGroup});
        return nioEventLoopGroup;
    }

    private NioEventLoopGroup serverPrimaryEventGroup;

    /**
     * Each call builds a new group and replaces the stored one. start calls each of the four
     * setters once per start.
     */
    public ProxyServerBootstrap serverPrimaryEventGroup(int count) {
        this.serverPrimaryEventGroup = newEventLoopGroup(count, "Server_Primary-Worker_group");
        return this;
    }

    public NioEventLoopGroup serverPrimaryEventGroup() {
        return serverPrimaryEventGroup;
    }

    private NioEventLoopGroup serverSecodaryEventGroup;

    public ProxyServerBootstrap serverSecodaryEventGroup(int count) {
        this.serverSecodaryEventGroup = newEventLoopGroup(count, "Server_Secondary-Worker_group");
        return this;
    }

    public NioEventLoopGroup serverSecodaryEventGroup() {
        return serverSecodaryEventGroup;
    }

    private NioEventLoopGroup clientPrimaryEventGroup;

    public ProxyServerBootstrap clientPrimaryEventGroup(int count) {
        this.clientPrimaryEventGroup = newEventLoopGroup(count, "Client_Primary-Worker_group");
        return this;
    }

    public NioEventLoopGroup clientPrimaryEventGroup() {
        return clientPrimaryEventGroup;
    }

    private NioEventLoopGroup clientSecodaryEventGroup;

    public ProxyServerBootstrap clientSecodaryEventGroup(int count) {
        this.clientSecodaryEventGroup = newEventLoopGroup(count, "Client_Secondary-Worker_group");
        return this;
    }

    public NioEventLoopGroup clientSecodaryEventGroup() {
        return clientSecodaryEventGroup;
    }

    private ChannelFuture channelFuture;

    /**
     * Set by ProxyServer.start after the bind succeeds. It is null before that, which
     * shutdownGracefully checks.
     */
    public ProxyServerBootstrap channelFuture(ChannelFuture channelFuture) {
        this.channelFuture = channelFuture;
        return this;
    }

    public ChannelFuture channelFuture() {
        return channelFuture;
    }

    private boolean isAggregatorEnabled;
    private int aggregatorMaxContentLength;

    /**
     * Uses GatewayConstants.PROXY_AGGREGATOR_DEFAULT_CONTENT_LENGTH as the limit, while the
     * two-argument form takes the limit explicitly. Until either is called, the aggregator is off
     * and the limit is 0.
     */
    public ProxyServerBootstrap enableAggregator(boolean enableAggregator) {
        this.isAggregatorEnabled = enableAggregator;
        this.aggregatorMaxContentLength = GatewayConstants.PROXY_AGGREGATOR_DEFAULT_CONTENT_LENGTH;
        return this;
    }

    public ProxyServerBootstrap enableAggregator(boolean enableAggregator, int maxContentLength) {
        this.isAggregatorEnabled = enableAggregator;
        this.aggregatorMaxContentLength = maxContentLength;
        return this;
    }

    public boolean isAggregatorEnabled() {
        return isAggregatorEnabled;
    }

    public int aggregatorMaxContentLength() {
        return aggregatorMaxContentLength;
    }

    /**
     * Whether to use SSL or not. True -> Do SSL, False-> Do Tunneling
     */
    private boolean interceptSSL = false;
    private ServerSSLProvider serverSslProvider;
    private ClientSslProvider clientSslProvider;

    /**
     * Reads the MITM mode on every call. In MIXED mode the host decides, and in ENABLE mode every
     * host is intercepted unless it is excepted. In DISABLE mode, or with any other value, the
     * interceptSSL field decides, and it is true only once withSSLProviders has received two
     * non-null providers.
     */
    public boolean interceptSSL(HostAndPort hostAndPort) {
        if(AgentProperty.conf().getMitm() == MITMTypes.MIXED.value){
            //Checking only for mixed mode
            return hostAndPort.mitmForMixedMode();
        } else if(AgentProperty.conf().getMitm() == MITMTypes.ENABLE.value){
            //checking exception for Enabled mode 
            return !hostAndPort.mitmDisableForHost();
        }
        // checking for nothing(i.e - disabled mode)
        return interceptSSL;
    }

    public ProxyServerBootstrap setSSLProviders() throws Exception {
        // Providers are fetched only when MITM is not DISABLE, so in DISABLE mode interceptSSL
        // stays false unless withSSLProviders is called directly.
        if(AgentProperty.conf().getMitm() != MITMTypes.DISABLE.value){
           return  withSSLProviders(ServerSSLProvider.getInstance(), ClientSslProvider.getInstance());
        }
        return this;
    }

    public ProxyServerBootstrap withSSLProviders(ServerSSLProvider serverSslProvider, ClientSslProvider clientSslProvider) {
        this.serverSslProvider = serverSslProvider;
        this.clientSslProvider = clientSslProvider;
        // Passing a null provider leaves interceptSSL unchanged, and nothing here sets it back to
        // false.
        if (this.serverSslProvider != null && this.clientSslProvider != null) {
            this.interceptSSL = true;
        }
        return this;
    }

    public ServerSSLProvider serverSslProvider() {
        return serverSslProvider;
    }

    public ClientSslProvider clientSslProvider() {
        return clientSslProvider;
    }

    private static final int MAX_ENTRIES = 300;

    /**
     * Caps the array at MAX_ENTRIES by dropping the oldest entry. At 300 entries, put removes
     * index 0 and then appends, so the length stays 300.
     */
    public class BandWidthDataArrHolder extends JSONArray {

        @Override
        public JSONArray put(Object value) {
            if (this.length() >= MAX_ENTRIES) {
                this.remove(0);
            }
            return super.put(value);
        }

    }

    /**
     * Replaced as a whole by getNClearBandwidthData, so a caller holding the old array keeps a
     * snapshot that no longer grows.
     */
    BandWidthDataArrHolder bandwidthArr = new BandWidthDataArrHolder();

    /**
     * Records one sample from the counter, with read counts under the upload keys and written
     * counts under the download keys. Speeds are bytes per second shifted right by 10, so 5120
     * becomes 5 and 1500 becomes 1, with the remainder dropped.
     */
    public void bandwidth(TrafficCounter counter) {
        JSONObject bandwidthData = new JSONObject();
        bandwidthData.put("time", System.currentTimeMillis());
        bandwidthData.put("checkInterval", counter.checkInterval());
        bandwidthData.put("unit", "KB/s");
        long read_bytes = counter.cumulativeReadBytes();//returns bytes
        bandwidthData.put("total_upload_bytes", read_bytes);
        long write_bytes = counter.cumulativeWrittenBytes();//returns bytes
        bandwidthData.put("total_download_bytes", write_bytes);
        bandwidthData.put("upload_speed", counter.lastReadThroughput() >> 10);
        bandwidthData.put("download_speed", counter.lastWriteThroughput() >> 10);
        LOGGER.log(CasbConstant.LOGLEVEL_BANDWIDTH, "{0} : ServerBandwidth : {1}", new Object[]{this.getClass().getSimpleName(), bandwidthData});
        bandwidthArr.put(bandwidthData);
    }

    /**
     * Returns the live buffer, which keeps receiving samples after the call.
     */
    public JSONArray getBandwidthData() {
        return bandwidthArr;
    }

    /**
     * Swaps in an empty buffer and returns the filled one, so samples handed out here are not
     * returned again by a later call.
     */
    public JSONArray getNClearBandwidthData() {
        BandWidthDataArrHolder ret = bandwidthArr;
        bandwidthArr = new BandWidthDataArrHolder();
        return ret;
    }

    private ProxyChain proxyChain = null;

    public ProxyServerBootstrap withProxyChain(ProxyChain proxyChain) {
        this.proxyChain = proxyChain;
        return this;
    }

    public ProxyChain proxyChain() {
        return proxyChain;
    }

    private boolean isTransparent = false;

    public boolean isTransparent() {
        return isTransparent;
    }

    public ProxyServerBootstrap withTransparent(boolean isTransparent) {
        this.isTransparent = isTransparent;
        return this;
    }

    /**
     * Every check runs even after one fails, so the JSON lists all missing items. For example, if
     * only the banned map and the policy directory are missing, it holds AB_UPDATE_TIME and
     * POLICY_2_UPDATE_TIME, both set to 0. The keystores are checked only when MITM is not
     * DISABLE.
     */
    public ProxyServerBootstrap canStart() throws Exception {
        Boolean status = true;
        File ckFile = new File(CasbPath.ck_file);
        File caFile = new File(CasbPath.ca_file);
        File mapAuthorizedFile = new File(CasbPath.mapdb_appauthorized);
        File mapBannedFile = new File(CasbPath.mapdb_appbanned);
        File policy1File = new File(CasbPath.policy1File);
        File policy2File = new File(CasbPath.policy2Dir);
        JSONObject returJson = new JSONObject();
        //CK File
        if (AgentProperty.conf().getMitm() != MITMTypes.DISABLE.value && (!ckFile.exists() || isKeyStoreCorrupted(CasbPath.ck_file, AgentProperty.conf().getDecryptedCKKey()))) {
            returJson.put("CK_UPDATE_TIME", "0");
            status = false;
        }
        //CA File
        if (AgentProperty.conf().getMitm() != MITMTypes.DISABLE.value && (!caFile.exists() || isKeyStoreCorrupted(CasbPath.ca_file, AgentProperty.conf().getDecryptedCAKey()))) {
            returJson.put("CA_UPDATE_TIME", "0");
            status = false;
        }
        //Authorized Map File
        if (!mapAuthorizedFile.exists()) {
            status = false;
            returJson.put("AA_UPDATE_TIME", "0");
        }
        //Banned Map File
        if (!mapBannedFile.exists()) {
            returJson.put("AB_UPDATE_TIME", "0");
            status = false;
        }
        //Policy File
        if (!policy1File.exists()) {
            returJson.put("POLICY_1_UPDATE_TIME", "0");
            status = false;
        }
        //Policy Directory
        if (!policy2File.exists() || policy2File.list().length == 0) {
            returJson.put("POLICY_2_UPDATE_TIME", "0");
            status = false;
        }
        //Sync will be kicked off, if any one file is not present
        if (!status) {
            // Once failures exceed CasbConstant.CONF_SYNC_RETRY_MAX_COUNT, the process exits with
            // status 0 before any sync starts. Otherwise the sync is saved and restarted, and the
            // exception stops the start.
            confSyncRetryCount++;
            if(confSyncRetryCount > CasbConstant.CONF_SYNC_RETRY_MAX_COUNT){
                System.exit(0);
            }
            SyncManager.saveNreload(returJson);
            SyncManager.restartSync();
            throw new FileMissingOrCorruptException("Conf Files Missing/Corrupted");
        }
        // A successful check resets the shared count.
        confSyncRetryCount = 0;
        return this;
    }

    /**
     * Any failure while opening the file or loading it as a JKS keystore with the password, such
     * as a missing file, a wrong password or a bad format, returns true. A null password throws
     * from toCharArray before the try block, so that exception reaches the caller instead.
     */
    public static boolean isKeyStoreCorrupted( String fileName, String passwordStr){
        char[] password = passwordStr.toCharArray();
        File file = new File(fileName);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, password);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Keystore - {0} - is corrupted : reason = {1}",new Object[]{file.getName(), CasbCommonUtils.getExceptionLogMessage(e)});
            return true;
        } finally {
            CasbCommonUtils.checkAndClose(in);
        }
        return false;
    }

    /**
     * Logged by ProxyServer.start. The SSL protocol and CA name lines appear only when
     * interceptSSL is true, and proxyChain is appended through its own toString, or as null.
     */
    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        toString.append("\n NettyHttpServer Params : ");
        toString.append("\n\t Port - ").append(port);
        toString.append("\n\t Alias - ").append(alias);
        toString.append("\n\t MITM - ").append(interceptSSL);
        if (interceptSSL) {
            toString.append("\n\t\t EnabledSSLProtocols - ").append(Arrays.asList(AgentProperty.conf().getEnabledSSLProtocols()));
            toString.append("\n\t\t CA Cert Name - ").append(AgentProperty.conf().getCACertName());
        }
        toString.append(proxyChain);
        return toString.toString();
    }

    /**
     * Both timeouts default to values from CasbConstant, and startGateway replaces them with the
     * configured values.
     */
    private long sslConnectTimeOut = CasbConstant.SSL_CONNECT_TIME_OUT;

    public long sslConnectTimeOut() {
        return sslConnectTimeOut;
    }

    public ProxyServerBootstrap withSslConnectTimeOut(long sslConnectTimeOut) {
        this.sslConnectTimeOut = sslConnectTimeOut;
        return this;
    }

    private long websocketConnectTimeOut = CasbConstant.WEBSOCKET_CONNECT_TIME_OUT;

    public long websocketConnectTimeOut() {
        return websocketConnectTimeOut;
    }

    public ProxyServerBootstrap withWebsocketConnectTimeOut(long websocketConnectTimeOut) {
        this.websocketConnectTimeOut = websocketConnectTimeOut;
        return this;
    }

    /**
     * 204800 bytes, which is 200 KiB, until withWebsocketMaxFramePayLoad replaces it; startGateway
     * passes a value in bytes.
     */
    private int websocketMaxFramePayLoad = 204800;

    /**
     * Null until isWebSocketTrafficTunneled first computes it.
     */
    private Boolean isWSTrafficTunneled;

    public int websocketMaxFramePayLoad() {
        return websocketMaxFramePayLoad;
    }

    public ProxyServerBootstrap withWebsocketMaxFramePayLoad(int websocketMaxFramePayLoad) {
        this.websocketMaxFramePayLoad = websocketMaxFramePayLoad;
        return this;
    }

    /**
     * Read from the configuration on every call, unlike isWebSocketTrafficTunneled, which caches
     * its result.
     */
    public Boolean isProcessProxyProtocolEnabled() {
        return AgentProperty.conf().isProcessProxyProtocolEnabled();
    }

    public Boolean isLoadBalancerEnabled() {
        return AgentProperty.conf().isLoadBalancerEnabled();
    }

    public Boolean isWebSocketTrafficTunneled() {
        // Computed once per instance as the inverse of the intercept setting, so later
        // configuration changes take effect only in a new bootstrap.
        if (isWSTrafficTunneled == null) {
            isWSTrafficTunneled = !AgentProperty.conf().isWSTrafficInterceptEnabled();
        }
        return isWSTrafficTunneled;
    }

    //</editor-fold>
}
