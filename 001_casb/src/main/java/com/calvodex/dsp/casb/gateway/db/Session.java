/*
 * Keeps per-channel state for a proxied client connection and passes each HTTP exchange to the
 * current FlowRequest. Channel handlers call initializeNewFlowRequest before per-message events.
 * The requestReceived, requestSent, responseReceived and responseSent dispatchers route each
 * message by type, update the FlowRequest, and for requests, response headers and watched response
 * content run the matching PolicyManager step between two ExecutionFlowEngine records. The client
 * address, CONNECT details, SSL flags and the ban and authorization flags live on the Session and
 * span every flow on the channel, while per-exchange data lives in the FlowRequest. Most accessors
 * dereference flowRequest, so calling them before the first initializeNewFlowRequest throws
 * NullPointerException.
 */
package com.calvodex.dsp.casb.gateway.db;

import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.policy.AppAuthorizedManager;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager;
import com.calvodex.dsp.casb.gateway.policy.obj.Policy;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.traffic.TrafficCounter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Session {
    private static final Logger LOGGER = Logger.getLogger(Session.class.getSimpleName());
    public ServerPipeLineCache serverPipeLineCache;
    FlowRequest flowRequest;
    public Session(ServerPipeLineCache serverPipeLineCache) {
        this.serverPipeLineCache = serverPipeLineCache;
    }

    public ServerPipeLineCache serverPipeLineCache() {
        return serverPipeLineCache;
    }

    /**
     * An unprocessed previous flow is committed before it is replaced, so its record is not
     * dropped. The new FlowRequest receives this session, and returning this allows chaining.
     */
    public Session initializeNewFlowRequest(){
        if(flowRequest != null && !flowRequest.isProcessed()){
            commitCurrentFlowToDB();
        }
        flowRequest = new FlowRequest(this);
        return this;
    }
    public FlowRequest getFlowRequest(){
        return flowRequest;
    }
    /**
     * Set once when the session is built, in epoch milliseconds. The end time stays 0 until
     * something else assigns it.
     */
    final long time_logging_start_millis = System.currentTimeMillis();
    long time_logging_end_millis = 0;

    ///
    /// client details
    ///
    String client_host_ip;
    String client_host_name;
    Policy policy;
    int client_host_port;
    /**
     * if the client has connected via proxy, this will hold a reference to the X-Forwarded-For header address
     */
    String xForwardedFor_client_host_ip;
    String xForwardedFor_client_host_name;

    /**
     * getHostName may do a reverse lookup. A loopback address listed in HostAndPort.LOCALHOST is
     * swapped for the machine's own address and name. If that lookup throws UnknownHostException,
     * the stack trace is printed and the loopback values are kept. The port is never replaced.
     */
    public Session withRemoteAddress(InetAddress inetaddress, int port) {
        this.client_host_ip = inetaddress.getHostAddress();
        this.client_host_name = inetaddress.getHostName();
        this.client_host_port = port;
        if (HostAndPort.LOCALHOST.contains(this.client_host_ip)) {
            try {
                InetAddress ip = InetAddress.getLocalHost();
                this.client_host_ip = ip.getHostAddress();
                this.client_host_name = ip.getHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * The cast assumes an InetSocketAddress; any other SocketAddress type throws
     * ClassCastException.
     */
    public Session withRemoteAddress(SocketAddress addr){
        InetSocketAddress inetSocketAddress = (InetSocketAddress) addr;
        return this.withRemoteAddress(inetSocketAddress.getAddress(), inetSocketAddress.getPort());
    }

    /**
     * Applies the same loopback substitution as withRemoteAddress, but fills the X-Forwarded-For
     * fields and records no port.
     */
    public Session withXForwardedForHeaderAddress(InetAddress inetaddress) {
        this.xForwardedFor_client_host_ip = inetaddress.getHostAddress();
        this.xForwardedFor_client_host_name = inetaddress.getHostName();
        if (HostAndPort.LOCALHOST.contains(this.xForwardedFor_client_host_ip)) {
            try {
                InetAddress ip = InetAddress.getLocalHost();
                this.xForwardedFor_client_host_ip = ip.getHostAddress();
                this.xForwardedFor_client_host_name = ip.getHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * prevUpload and prevDownload keep the counter totals seen at the last handleRequestBandwidth
     * call, so each flow receives only its own share.
     */
    long upload = 0, download = 0, prevUpload = 0, prevDownload = 0;
    TrafficCounter clientBandWidthCounter = null;
    public void setClientBandWidthCounter(TrafficCounter counter){
        clientBandWidthCounter = counter;
    }


    /**
     * Upload comes from the counter's written bytes and download from its read bytes. For example,
     * if the written totals are 1000 and then 1500 on two calls, uploadSize receives 1000 and then
     * 500. Nothing happens until setClientBandWidthCounter has supplied a counter.
     */
    public void handleRequestBandwidth(){
        if(clientBandWidthCounter != null){
            long uploadBytes = clientBandWidthCounter.cumulativeWrittenBytes();
            long downloadBytes = clientBandWidthCounter.cumulativeReadBytes();
            flowRequest.uploadSize(uploadBytes - prevUpload);
            flowRequest.downloadSize(downloadBytes - prevDownload);
            prevUpload = uploadBytes;
            prevDownload = downloadBytes;
        }
    }

    ///
    /// browsing info...
    /// 

    Boolean isAuthorized = Boolean.FALSE;
    Boolean isBanned = Boolean.FALSE;

    
    /**
     * True when either the request or the response of the current flow marked the connection as
     * closing.
     */
    public boolean isConnectionClose() {
        return flowRequest.isReqConnectionClose() || flowRequest.isRespConnectionClose();
    }

    public String failureReason(){
        return flowRequest.failureReason();
    }
    
    public CPErrorPageDetails getErrorPageDetails(){
        return flowRequest.getErrorPageDetails();
    }

    /**
     * Delegates to the three-argument overload with no cause attached.
     */
    public void failureReason(CPErrorPageDetails errorPage, String msg){
        failureReason(
            errorPage,
            msg,
            null
        );
    }
    
    public void failureReason(CPErrorPageDetails errorPage, String msg, Throwable e){
        flowRequest.failureReason(errorPage, msg, e);
    }

    public String getClientHostName(){
		return client_host_name;
	}

    public Object get(String key) {
        return flowRequest.get(key);
    }

    public String get_request_uri() {
        return flowRequest.request_uri;
    }

    public String get_request_content() {
        return flowRequest.request_content.get();
    }

    public String get_request_header(String header) {
        return flowRequest.request_headers.get(header);
    }

    public String get_response_header(String header) {
        return flowRequest.response_headers.get(header);
    }

    /**
     * A second CONNECT on the same channel is logged at INFO level and then overwrites the earlier
     * URI, version, headers and time. The tunnel is marked SSL but not yet intercepted.
     */
    public void connectReceived(HttpRequest httpRequest) {
        if (connect_uri != null)
            LOGGER.log(Level.INFO, "Received multiple connects in a channel {0} :: {1}",new Object[]{connect_uri, httpRequest.uri()});
        this.is_ssl = true;
        this.is_ssl_intercepted = false;
        this.connect_uri = httpRequest.uri();
        this.connect_protocolversion = httpRequest.protocolVersion();
        this.connect_headers = httpRequest.headers();
        this.time_connect_request_in = System.currentTimeMillis();
    }
    

    /**
     * The HttpRequest check comes first, so a Netty FullHttpRequest, which is also an HttpContent,
     * goes only to the request overload. Types that match no branch are ignored, and the ByteBuf
     * and WebSocketFrame overloads do nothing.
     */
    public void requestReceived(Object obj){
        if (obj instanceof HttpRequest)
            this.requestReceived((HttpRequest) obj);
        else if (obj instanceof HttpContent)
            this.requestReceived((HttpContent) obj);
        else if (obj instanceof ByteBuf)
            this.requestReceived((ByteBuf) obj);
            else if (obj instanceof WebSocketFrame)
            this.requestReceived((WebSocketFrame) obj);
    }

    /**
     * The FlowRequest is updated before PolicyManager.requestPolicy so the policies see this
     * request. The two records mark the start and end of policy evaluation, using the
     * CONNECT-specific states when the method is CONNECT.
     */
    public void requestReceived(HttpRequest httpRequest) {
        boolean isConnectRequest = httpRequest.method().equals(HttpMethod.CONNECT);
        flowRequest.requestReceived(httpRequest);
        ExecutionFlowEngine.record(this.serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER,isConnectRequest?ExecutionFlowState.RecordFor.CONNECT_POLICY_REQ:ExecutionFlowState.RecordFor.REQUEST_POLICY,"", null, null);
        PolicyManager.requestPolicy(this);
        ExecutionFlowEngine.record(this.serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER,isConnectRequest?ExecutionFlowState.RecordFor.CONNECT_POLICY_REQ_END:ExecutionFlowState.RecordFor.REQUEST_POLICY_END,"", null, null);
    }

    public List<String> tagFilter(){
        return flowRequest.tagFilter();
    }

    public void tagFilter(String filterName){
        flowRequest.tagFilter(filterName);
    }

    public void addReqConPolicy(Integer reqConPolicyId, PolicyManager.PolicyType policyType) {
        flowRequest.addReqConPolicy(reqConPolicyId, policyType);
    }

    public void removeReqConPolicy(Integer reqConPolicyId) {
        flowRequest.removeReqConPolicy(reqConPolicyId);
    }

    public void removeRespConPolicy(int respConPolicyId){
        flowRequest.removeRespConPolicy(respConPolicyId);
    }

    public List<Integer> getReqConPolicies(PolicyManager.PolicyType policyType) {
        return flowRequest.getReqConPolicies(policyType);
    }
    
    public void requestReceived(HttpContent httpContent) {
        flowRequest.requestReceived(httpContent);
    }

    public void requestReceived(ByteBuf byteBuf) {

    }

    public void requestReceived(WebSocketFrame byteBuf) {

    }

    public void badRequestReceived() {
        
    }

    /**
     * Only the HttpRequest branch has an effect; the content, ByteBuf and frame overloads are
     * empty.
     */
    public void requestSent(Object obj) {
        if (obj instanceof HttpRequest)
            this.requestSent((HttpRequest) obj);
        else if (obj instanceof HttpContent)
            this.requestSent((HttpContent) obj);
        else if (obj instanceof ByteBuf)
            this.requestSent((ByteBuf) obj);
        else if (obj instanceof WebSocketFrame)
        this.requestSent((WebSocketFrame) obj);
    }

    public void requestSent(HttpRequest httpRequest) {
        flowRequest.requestSent(httpRequest);
    }

    public void requestSent(HttpContent httpContent) {

    }

    public void requestSent(ByteBuf byteBuf) {
        
    }

    public void requestSent(WebSocketFrame byteBuf) {
        
    }
    
    /**
     * HttpResponse is tested first, so a FullHttpResponse takes the header path only and skips the
     * content-policy check in the HttpContent overload.
     */
    public void responseReceived(Object obj) {
        if (obj instanceof HttpResponse)
            this.responseReceived((HttpResponse) obj);
        else if (obj instanceof HttpContent)
            this.responseReceived((HttpContent) obj);
        else if (obj instanceof ByteBuf)
            this.responseReceived((ByteBuf) obj);
        else if (obj instanceof WebSocketFrame)
            this.responseReceived((WebSocketFrame) obj);
    }

    /**
     * Follows the same pattern as request handling: update the flow, then run the response policy
     * between a start record and an end record.
     */
    public void responseReceived(HttpResponse response) {
        flowRequest.responseReceived(response);
        ExecutionFlowEngine.record(this.serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER,ExecutionFlowState.RecordFor.RESPONSE_POLICY,"", null, null);
        PolicyManager.responsePolicy(this);
        ExecutionFlowEngine.record(this.serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER,ExecutionFlowState.RecordFor.RESPONSE_POLICY_END,"", null, null);
    }

    /**
     * Content is stored and content policies run only while at least one reader is registered
     * through increaseRespConReaderCount. Otherwise each chunk is passed by without being recorded
     * in the FlowRequest.
     */
    public void responseReceived(HttpContent httpContent) {
        if (flowRequest.getRespConReaders() > 0){
            flowRequest.responseReceived(httpContent);
            ExecutionFlowEngine.record(this.serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER,ExecutionFlowState.RecordFor.POLICY_RES_CON,"", null, null);
            PolicyManager.responseContentPolicy(this);
            ExecutionFlowEngine.record(this.serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER,ExecutionFlowState.RecordFor.POLICY_RES_CON_END,"", null, null);
        }
    }

    public void responseReceived(ByteBuf byteBuf) {

    }

    public void responseReceived(WebSocketFrame byteBuf) {

    }

    
    public void addRespPolicy(Integer respPolicyId) {
        flowRequest.addRespPolicy(respPolicyId);
    }

    public List<Integer> getRespPolicies() {
        return flowRequest.respPolicyIds;
    }
    
    public void increaseRespConReaderCount(){
        flowRequest.increaseRespConReaderCount();
    }

    public void decreaseRespConReaderCount(){
        flowRequest.decreaseRespConReaderCount();
    }

    public void addRespConPolicy(Integer respConPolicyId, PolicyManager.PolicyType policyType) {
        flowRequest.addRespConPolicy(respConPolicyId, policyType);
    }

    public List<Integer> getRespConPolicies(PolicyManager.PolicyType policyType) {
        // respConPolicyIds holds one entry per PolicyType, indexed by the enum ordinal, and it is
        // read directly rather than through a FlowRequest method.
        return (List<Integer>) flowRequest.respConPolicyIds[policyType.ordinal()];
    }

    public String get_response_content() {
        return flowRequest.response_content.get();
    }
    
    public void responseSent(Object obj) {
        if (obj instanceof HttpResponse)
            this.responseSent((HttpResponse) obj);
        else if (obj instanceof HttpContent)
            this.responseSent((HttpContent) obj);
        else if (obj instanceof ByteBuf)
            this.responseSent((ByteBuf) obj);
        else if (obj instanceof WebSocketFrame)
            this.responseSent((WebSocketFrame) obj);
    }

    public void responseSent(HttpResponse response) {
        flowRequest.responseSent(response);
    }

    /**
     * The no-argument overload returns the flow's response-out timestamp instead of recording an
     * event.
     */
    public long responseSent(){
        return flowRequest.time_response_out;
    }

    public void responseSent(HttpContent httpContent) {
    }
    
    public void responseSent(ByteBuf byteBuf) {
        
    }

    public void responseSent(WebSocketFrame byteBuf) {
        
    }

    /**
     * Does nothing when no flow has been started yet.
     */
    public void commitCurrentFlowToDB() {
        if (flowRequest != null) {
            flowRequest.commitToDB();
        }
    }

    public UploadedFileDetails uploadedFileDetails() {
        return flowRequest.uploadedFileDetails();
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public Policy policy() {
        return policy;
    }

    public Boolean isBanned(){
        return isBanned;
    }

    /**
     * This flag is one-way: nothing in this class sets it back to false.
     */
    public void setIsBanned(){
        isBanned = true;
    }

    
    public Boolean isAuthorized(){
        return isAuthorized;
    }

    /**
     * The result is computed at call time from the upstream host held in the pipeline cache, not
     * from the client address.
     */
    public void setIsAuthorized(){
        this.isAuthorized = AppAuthorizedManager.isAuthorized(this.serverPipeLineCache.getHostAndPort().host());
    }

    public boolean isFileUpload() {
        return flowRequest.isFileUpload();
    }

    public void setIsFileUpload(boolean isFileUpload) {
        flowRequest.isFileUpload(isFileUpload);
    }

    boolean isFileDownload = Boolean.FALSE;

    public void isFileDownload(Boolean isFileDownload) {
        flowRequest.isFileDownload(isFileDownload);
    }

     public boolean getIsFileDownload() {
        return  flowRequest.getIsFileDownload();
    }

    /**
     * Set by connectReceived; nothing in this class resets is_ssl once it is true.
     */
    boolean is_ssl, is_ssl_intercepted;
    String connect_uri;
    HttpVersion connect_protocolversion;
    HttpHeaders connect_headers;
    long time_connect_request_in;
    
    public String toString() {
        return flowRequest.toString();
    }

    /**
     * The debug form prefixes the client's ip:port, read from the server context's channel, then
     * the target host and the proxy-chain host, followed by the flow's own string. The layout is
     * "ip:port :: Host :: h :: ProxyChain Host :: p :: flow".
     */
    public String toString(boolean debug) {
        if (!debug)
            return this.toString();
        InetSocketAddress addr = (InetSocketAddress) this.serverPipeLineCache.getServerCtx().channel().remoteAddress();
        InetAddress inetaddress = addr.getAddress();
        StringBuilder logMsg = new StringBuilder();
        logMsg.append(inetaddress.getHostAddress()).append(':').append(addr.getPort()).append(" :: ");
        logMsg.append("Host :: ").append(this.serverPipeLineCache.getHostAndPort()).append(" :: ");
        logMsg.append("ProxyChain Host :: ").append(this.serverPipeLineCache.getClient().proxyChainHostAndPort).append(" :: ").append(this.toString());
        return logMsg.toString();
    }
}
