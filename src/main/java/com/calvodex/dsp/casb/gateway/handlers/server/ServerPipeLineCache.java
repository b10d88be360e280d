/*
 * Holds the per-connection state shared by the browser-side handlers and the upstream client: the
 * ids, the current ProxyServerState, the origin set by the first request, the session, the client,
 * failure messages and the event-loop group-switch states. Handlers write and read it through
 * plain getters and setters with no synchronization, so it relies on being used from the
 * connection's own event loop. The SSL-interception answer is worked out once and then cached.
 */
package com.calvodex.dsp.casb.gateway.handlers.server;

import com.calvodex.dsp.casb.gateway.ProxyClient;
import com.calvodex.dsp.casb.gateway.ProxyServerBootstrap;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import io.netty.channel.ChannelHandlerContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerPipeLineCache {

    private static final Logger PROXY_LOG = Logger.getLogger("ProxyLogger");
    private static final Logger PERF_LOG = Logger.getLogger("PerfLogger");

    private ProxyClient client;
    /**
     * Null until channelActive sets AWAITING_HEADER. While it is null, checkAndSetState rejects
     * every message.
     */
    private ProxyServerState currentState;
    /**
     * Null until the first request on the connection sets it, and it stays null when that
     * request's host cannot be parsed.
     */
    private HostAndPort hostAndPort;
    private ProxyServerBootstrap serverBootstrap;
    private String serverChannelId;
    private ChannelHandlerContext serverCtx;
    /**
     * Set through setSessionObject. The handlers use it without null checks.
     */
    private Session sessionObject;

    public ServerPipeLineCache(ProxyServerBootstrap serverBootstrap) {
        this.serverBootstrap = serverBootstrap;
    }

    public ProxyClient getClient() {
        return client;
    }

    public ProxyServerState getCurrentState() {
        return currentState;
    }

    public HostAndPort getHostAndPort() {
        return hostAndPort;
    }

    public ProxyServerBootstrap getServerBootstrap() {
        return serverBootstrap;
    }

    public String getServerChannelId() {
        return serverChannelId;
    }

    public ChannelHandlerContext getServerCtx() {
        return serverCtx;
    }

    public Session session() {
        return sessionObject;
    }

    public void setClient(ProxyClient client) {
        this.client = client;
    }

    public void setCurrentState(ProxyServerState state) {
        PROXY_LOG.log(Level.FINEST, "Server changing to {0}", state);
        currentState = state;
    }

    public void setHostAndPort(HostAndPort hostAndPort) {
        this.hostAndPort = hostAndPort;
    }

    public void setServerChannelId(String serverChannelId) {
        this.serverChannelId = serverChannelId;
    }

    public void setServerCtx(ChannelHandlerContext serverCtx) {
        this.serverCtx = serverCtx;
    }

    public void setSessionObject(Session sessionObject) {
        this.sessionObject = sessionObject;
    }

    private String serverFailureReason = "";

    public String getServerFailureReason() {
        return serverFailureReason;
    }

    public void setServerFailureReason(String msg) {
        setServerFailureReason(msg, null);
    }

    /**
     * The one-argument form passes null as the throwable, and the exception text is appended
     * straight after msg.
     */
    public void setServerFailureReason(String msg, Throwable e) {
        serverFailureReason = msg + CasbCommonUtils.getExceptionLogMessage(e);
    }

    /**
     * The setter takes a Boolean that is unboxed into this field, so passing null throws
     * NullPointerException.
     */
    boolean isFileUpload = Boolean.FALSE;
    private Boolean interceptSSL;

    public void isFileUpload(Boolean isFileUpload) {
        this.isFileUpload = isFileUpload;
    }

    public boolean isFileUpload() {
        return isFileUpload;
    }

    /**
     * Only the first call asks the bootstrap. Later calls return the cached answer even if they
     * pass a different host and port.
     */
    public boolean interceptSSL(HostAndPort hostAndPort) {
        if (interceptSSL == null)
            interceptSSL = getServerBootstrap().interceptSSL(hostAndPort);
        return interceptSSL;
    }

    /**
     * Before the first request has set the origin, this passes null to the bootstrap.
     */
    public boolean interceptSSL() {
        return interceptSSL(getHostAndPort());
    }

    private String uri;

    public void setURI(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    private boolean firstByteReceived;

    public boolean isFirstByteReceived() {
        return firstByteReceived;
    }

    public void updateFirstByteReceived(boolean firstByteReceived) {
        this.firstByteReceived = firstByteReceived;
    }

    /**
     * No code shown here sets AWAITING_BYTES. Once it is set, channelRead tunnels bytes straight
     * to the client.
     */
    public static enum ProxyServerState {

        AWAITING_BODY,
        AWAITING_BYTES,
        AWAITING_HEADER;

    }
    /**
     * Defaults to NOT_NEEDED, which keeps ServerBaseHandler's switch warnings silent. Each change
     * is logged at INFO.
     */
    private GroupSwitcher.SwitcherState serverSwitcherState = GroupSwitcher.SwitcherState.NOT_NEEDED;

    public void serverSwitcherState(GroupSwitcher.SwitcherState serverSwitcherState) {
        this.serverSwitcherState = serverSwitcherState;
        PERF_LOG.log(Level.INFO, "ProcessFlow: {0}, Chnl ID: {1} - ServerGroupState: {2}", new Object[]{GroupSwitcher.ProcessFlow.SERVER, getServerChannelId(), serverSwitcherState});
    }

    public GroupSwitcher.SwitcherState serverSwitcherState() {
        return serverSwitcherState;
    }
    private GroupSwitcher.SwitcherState clientSwitcherState = GroupSwitcher.SwitcherState.NOT_NEEDED;

    public void clientSwitcherState(GroupSwitcher.SwitcherState clientSwitcherState) {
        this.clientSwitcherState = clientSwitcherState;
        // The log line shows the client channel id, which is null until setClientChannelId is
        // called.
        PERF_LOG.log(Level.INFO, "ProcessFlow: {0}, Chnl ID: {1} - ClientGroupState: {2}", new Object[]{GroupSwitcher.ProcessFlow.CLIENT, getClientChannelId(), clientSwitcherState});
    }

    public GroupSwitcher.SwitcherState clientSwitcherState() {
        return clientSwitcherState;
    }

    private String clientChannelId = null;

    public void setClientChannelId(String clientChannelId) {
        this.clientChannelId = clientChannelId;
    }

    public String getClientChannelId() {
        return this.clientChannelId;
    }
    
    /**
     * A non-null value here is what ProxyUtils checks to close the connection after a failed
     * handshake.
     */
    private String serverMutualAuthHandshakeError = null;
    public void setServerMutualAuthHandshakeError(String error){
        this.serverMutualAuthHandshakeError=error;
    }
    public String getServerMutualAuthHandshakeError(){
        return this.serverMutualAuthHandshakeError;
    }
    

}
