/*
 * Tracks one client connection through the proxy gateway: connection-wide facts such as the client
 * address, CONNECT tunnel details, authorization and ban flags and threat data stay here, while
 * each request/response exchange is held in a FlowRequest that is replaced for every new request.
 * Pipeline handlers report objects through the received/sent dispatchers. Header events set the
 * flow's stage and then run PolicyManager request or response policy against this session. Byte
 * sizes are differences between Netty TrafficCounter cumulative totals and the totals saved when
 * the previous flow was closed out. Most accessors reach into flowRequest without a null check, so
 * initializeNewFlowRequest must run before them.
 */
package com.calvodex.dsp.casb.gateway.db;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.gateway.db.FlowRequest.CurrentSessionStage;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileUploadActionParams;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.obj.ShadowFile;
import com.calvodex.dsp.casb.gateway.policy.AppAuthorizedManager;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager.PolicyType;
import com.calvodex.dsp.casb.gateway.policy.obj.Policy;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;
import com.calvodex.dsp.casb.threat.ThreatManagementAPI;
import com.calvodex.dsp.casb.threat.enumaration.ThreatAnlyticsEnum;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Session
{

	private static final Logger LOGGER = Logger.getLogger(Session.class.getSimpleName());

	/**
	 * Supplies the target host used for threat lookup and authorization, and the server channel
	 * context read by the debug toString.
	 */
	public ServerPipeLineCache serverPipeLineCache;

	/**
	 * Null until the first initializeNewFlowRequest call; afterwards always the exchange currently
	 * in progress on this connection.
	 */
	FlowRequest flowRequest;

	public Session(ServerPipeLineCache serverPipeLineCache)
	{
		this.serverPipeLineCache = serverPipeLineCache;
	}

	public ServerPipeLineCache serverPipeLineCache()
	{
		return serverPipeLineCache;
	}

	/**
	 * Returns this so it can be chained with the withRemoteAddress builders; a flow already
	 * processed is replaced without being committed again.
	 */
	public Session initializeNewFlowRequest()
	{
		if ((flowRequest != null) && !flowRequest.isProcessed())
		{
			/* The current flow request is not yet processed while a new flow request is initialized, so the
			 * current flow is committed to DB before it is replaced. */
			commitCurrentFlowToDB(false);

		}
		// The new flow gets a back reference to this session, so it can read connection-level
		// data.
		flowRequest = new FlowRequest(this);
		return this;
	}

	public FlowRequest getFlowRequest()
	{
		return flowRequest;
	}

	/**
	 * Set once when the session is constructed and never changed.
	 */
	final long time_logging_start_millis = System.currentTimeMillis();

	long time_logging_end_millis = 0L;

	String client_host_ip;

	String client_host_name;
	Policy policy;
	JSONObject threatData;

	int client_host_port;

	String xForwardedFor_client_host_ip;

	String xForwardedFor_client_host_name;

	boolean is_ssl;

	/**
	 * Becomes true only after a non-CONNECT request arrives on a channel that has seen a CONNECT.
	 */
	boolean is_ssl_intercepted;

	long time_connect_request_in;

	String connect_uri;

	HttpHeaders connect_headers;

	HttpVersion connect_protocolversion;

	/**
	 * getHostName may trigger a reverse lookup. A loopback address listed in HostAndPort.LOCALHOST
	 * is replaced by this machine's own address and name; if that lookup fails, the loopback
	 * values stay.
	 */
	public Session withRemoteAddress(InetAddress inetaddress, int port)
	{

		client_host_ip = inetaddress.getHostAddress();
		client_host_name = inetaddress.getHostName();
		client_host_port = port;
		if (HostAndPort.LOCALHOST.contains(client_host_ip))
		{
			try
			{
				InetAddress ip = InetAddress.getLocalHost();
				client_host_ip = ip.getHostAddress();
				client_host_name = ip.getHostName();
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}
		}
		return this;
	}

	/**
	 * The cast throws ClassCastException for any SocketAddress that is not an InetSocketAddress.
	 */
	public Session withRemoteAddress(SocketAddress addr)
	{
		InetSocketAddress inetSocketAddress = (InetSocketAddress) addr;
		return withRemoteAddress(inetSocketAddress.getAddress(),inetSocketAddress.getPort());
	}

	/**
	 * Same loopback substitution as withRemoteAddress, applied to the address taken from the
	 * X-Forwarded-For header; no port is kept.
	 */
	public Session withXForwardedForHeaderAddress(InetAddress inetaddress)
	{

		xForwardedFor_client_host_ip = inetaddress.getHostAddress();
		xForwardedFor_client_host_name = inetaddress.getHostName();
		if (HostAndPort.LOCALHOST.contains(xForwardedFor_client_host_ip))
		{
			try
			{
				InetAddress ip = InetAddress.getLocalHost();
				xForwardedFor_client_host_ip = ip.getHostAddress();
				xForwardedFor_client_host_name = ip.getHostName();
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}
		}
		return this;
	}

	/**
	 * prevUpload and prevDownload hold the cumulative byte totals at the point the last flow was
	 * closed out; currentChunkSize is the size of the chunk in hand, left out of the closing
	 * flow's upload.
	 */
	long upload = 0L, download = 0L, prevUpload = 0L, prevDownload = 0L, currentChunkSize = 0L;

	/**
	 * Unboxing throws NullPointerException when size is null.
	 */
	public void setCurrentChunkSize(Long size)
	{
		currentChunkSize = size;
	}

	public Long getCurrentChunkSize()
	{
		return currentChunkSize;
	}

	private TrafficCounter serverTrafficCounter = null;

	public void setServerTrafficCounter(TrafficCounter counter)
	{
		serverTrafficCounter = counter;
	}

	private TrafficCounter clientTrafficCounter = null;

	public void setClientTrafficCounter(TrafficCounter counter)
	{
		clientTrafficCounter = counter;
	}

	/**
	 * While the flow is still open the size is live: cumulative server reads minus prevUpload,
	 * e.g. 5000 read with prevUpload 3200 gives 1800. A zero or negative difference keeps the
	 * flow's stored size. serverTrafficCounter must already be set.
	 */
	public Long getRequestSize()
	{
		Long requestSize = flowRequest.requestSize;
		if (!flowRequest.isProcessed())
		{
			Long totalReadBytes = serverTrafficCounter.cumulativeReadBytes();
			Long currentFlowReqSize = totalReadBytes - prevUpload;
			if(currentFlowReqSize > 0) {
				requestSize = currentFlowReqSize;
			}
		}
		return requestSize;
	}

	/**
	 * Same live calculation as getRequestSize, but skipped when no client-side counter has been
	 * set, leaving the stored size.
	 */
	public Long getResponseSize()
	{
		Long responseSize = flowRequest.responseSize;
		if ((clientTrafficCounter != null) && !flowRequest.isProcessed())
		{
			Long readBytes = clientTrafficCounter.cumulativeReadBytes();
			readBytes = readBytes - prevDownload;
			if(readBytes > 0) {
				responseSize = readBytes;
			}
		}
		return responseSize;
	}

	/**
	 * Closes out byte accounting for the current flow. On an open connection the chunk in hand is
	 * excluded, e.g. cumulative 10000, chunk 600, prevUpload 4000 gives a request size of 5400 and
	 * moves prevUpload to 9400, so those 600 bytes count toward the next flow. On close, every
	 * byte read is counted.
	 */
	public void handleRequestBandwidth(Boolean isConnectionClosed)
	{
		long uploadBytes = serverTrafficCounter.cumulativeReadBytes();
		// A null isConnectionClosed throws NullPointerException on unboxing.
		uploadBytes = isConnectionClosed ? uploadBytes : (uploadBytes - currentChunkSize);

		flowRequest.requestSize(uploadBytes - prevUpload);
		prevUpload = uploadBytes;

		if (clientTrafficCounter != null)
		{
			long downloadBytes = clientTrafficCounter.cumulativeReadBytes();

			flowRequest.responseSize(downloadBytes - prevDownload);
			prevDownload = downloadBytes;
		}
	}

	/**
	 * Connection-level flags that outlive individual flows.
	 */
	Boolean isAuthorized = false, isBanned = false;

	/**
	 * True if either the request or the response asked for the connection to close.
	 */
	public boolean isConnectionClose()
	{
		return flowRequest.isReqConnectionClose() || flowRequest.isRespConnectionClose();
	}

	public String failureReason()
	{
		return flowRequest.failureReason();
	}

	public CPErrorPageDetails getErrorPageDetails()
	{
		return flowRequest.getErrorPageDetails();
	}

	public void failureReason(CPErrorPageDetails errorPage, String msg)
	{
		failureReason(errorPage, msg, null);
	}

	public void failureReason(CPErrorPageDetails errorPage, String msg, Throwable e)
	{
		flowRequest.failureReason(errorPage, msg, e);
	}

	public String getClientHostName()
	{
		return client_host_name;
	}

	public void setThreatData(JSONObject threatData)
	{
		this.threatData = threatData;
	}

	/**
	 * Threat data is cached only while advanced threat is purchased; otherwise each call fetches
	 * fresh data for the target host and returns it uncached. If a cached value exists but the
	 * feature is no longer purchased, the cache is cleared and the recursive call takes the
	 * uncached path, so it recurses only once.
	 */
	public JSONObject getThreatData()
	{
		if (threatData == null)
		{
			JSONObject tempThreatData = ThreatManagementAPI.getThreatDataFor(serverPipeLineCache.getHostAndPort().host());
			if (!AgentProperty.conf().isAdvancedThreatPurchased())
			{
				return tempThreatData;
			}
			setThreatData(tempThreatData);
		}
		else if (!AgentProperty.conf().isAdvancedThreatPurchased())
		{
			setThreatData(null);
			return getThreatData();
		}
		return threatData;
	}

	/**
	 * Returns null when the key is absent and throws ClassCastException if the stored value is not
	 * a HashSet.
	 */
	public Set<Integer> getDomainCategories()
	{
		Object domainCatSet = getThreatData().opt(ThreatAnlyticsEnum.DOMAIN_CATEGORY_AS_SET.name());
		return (HashSet<Integer>) domainCatSet;
	}

	/**
	 * optLong yields 0 when the key is absent or not numeric.
	 */
	public Long getDomainReputation()
	{
		return getThreatData().optLong(ThreatAnlyticsEnum.DOMAIN_REPUTATION.name());
	}

	public Object get(String key)
	{
		return flowRequest.get(key);
	}

	public String get_request_uri()
	{
		return flowRequest.request_uri;
	}

	/**
	 * Throws NullPointerException when the flow has no request content; opt_request_content
	 * returns null in that case.
	 */
	public String get_request_content()
	{
		return flowRequest.request_content.get();
	}

	public HttpContentCache get_request_content_obj()
	{
		return flowRequest.request_content;
	}

	public HttpContentCache get_response_content_obj()
	{
		return flowRequest.response_content;
	}

	public String opt_request_content()
	{
		return (flowRequest.request_content == null) ? null : flowRequest.request_content.get();
	}

	public byte[] get_request_content_bytes()
	{
		return flowRequest.request_content.getBytesArray();
	}

	public String get_request_header(String header)
	{
		return flowRequest.request_headers.get(header);
	}

	public String get_response_header(String header)
	{
		return flowRequest.response_headers.get(header);
	}

	public Integer get_response_status_code()
	{
		return flowRequest.response_status_code;
	}

	public CurrentSessionStage get_current_session_stage()
	{
		return flowRequest.currentSessionStage;
	}

	/**
	 * Starts a TLS tunnel: interception is reset to false until a request arrives from inside the
	 * tunnel. A second CONNECT on the same channel is logged and overwrites the earlier details.
	 */
	public void connectReceived(HttpRequest httpRequest)
	{
		if (connect_uri != null)
		{
			LOGGER.log(Level.INFO, "Received multiple connects in a channel {0} :: {1}", new Object[]{connect_uri,
					httpRequest.uri()});
		}
		is_ssl = true;
		is_ssl_intercepted = false;
		connect_uri = httpRequest.uri();
		connect_protocolversion = httpRequest.protocolVersion();
		connect_headers = httpRequest.headers();
		time_connect_request_in = System.currentTimeMillis();
	}

	/**
	 * HttpRequest is tested before HttpContent, so a full request that is both goes only to the
	 * header handler. Objects of any other type are ignored.
	 */
	public void requestReceived(Object obj)
	{
		if (obj instanceof HttpRequest)
		{
			requestReceived((HttpRequest) obj);
		}
		else if (obj instanceof HttpContent)
		{
			requestReceived((HttpContent) obj);
		}
		else if (obj instanceof ByteBuf)
		{
			requestReceived((ByteBuf) obj);
		}
		else if (obj instanceof WebSocketFrame)
		{
			requestReceived((WebSocketFrame) obj);
		}

	}

	public void requestReceived(HttpRequest httpRequest)
	{
		boolean is_connect = (httpRequest.method().equals(HttpMethod.CONNECT));
		// A request read after the CONNECT comes from inside the tunnel, so its TLS was intercepted.
		is_ssl_intercepted = is_ssl_intercepted || (is_ssl && !is_connect);
		// The flow records the request before the stage is set and policy runs, so policy sees the
		// new headers at the REQUEST_HEADER stage.
		flowRequest.requestReceived(httpRequest);
		flowRequest.currentSessionStage = CurrentSessionStage.REQUEST_HEADER;
		PolicyManager.requestPolicy(this);
	}

	public List<String> tagFilter()
	{
		return flowRequest.tagFilter();
	}

	/**
	 * Tagging a flow also marks its data for long-term keeping.
	 */
	public void tagFilter(String filterName)
	{
		flowRequest.tagFilter(filterName);
		setIsLongTermData(TRUE);
	}

	public void addReqConPolicy(Integer reqConPolicyId, PolicyType policyType)
	{
		flowRequest.addReqConPolicy(reqConPolicyId, policyType);
	}

	public void removeReqConPolicy(Integer reqConPolicyId)
	{
		flowRequest.removeReqConPolicy(reqConPolicyId);
	}

	public void removeRespConPolicy(int respConPolicyId)
	{
		flowRequest.removeRespConPolicy(respConPolicyId);
	}

	public Map<Integer, Boolean> getReqConPolicies(PolicyType policyType)
	{
		return flowRequest.getReqConPolicies(policyType);
	}

	public void requestReceived(HttpContent httpContent)
	{
		flowRequest.requestReceived(httpContent);
	}

	public void requestReceived(ByteBuf byteBuf)
	{

	}

	public void requestReceived(WebSocketFrame byteBuf)
	{

	}

	public void badRequestReceived()
	{

	}

	/**
	 * Integer division truncates, so a time_request_in of 12999 gives 12.
	 */
	public long getTimeGenerated()
	{
		return flowRequest.time_request_in / 1000;
	}

	/**
	 * Only the HttpRequest branch updates the flow; the other branches end in empty handlers.
	 */
	public void requestSent(Object obj)
	{
		if (obj instanceof HttpRequest)
		{
			requestSent((HttpRequest) obj);
		}
		else if (obj instanceof HttpContent)
		{
			requestSent((HttpContent) obj);
		}
		else if (obj instanceof ByteBuf)
		{
			requestSent((ByteBuf) obj);
		}
		else if (obj instanceof WebSocketFrame)
		{
			requestSent((WebSocketFrame) obj);
		}
	}

	public void requestSent(HttpRequest httpRequest)
	{
		flowRequest.requestSent(httpRequest);
	}

	public void requestSent(HttpContent httpContent)
	{
	}

	public void requestSent(ByteBuf byteBuf)
	{

	}

	public void requestSent(WebSocketFrame byteBuf)
	{

	}

	/**
	 * HttpResponse is tested first, so a full response is handled as headers only.
	 */
	public void responseReceived(Object obj)
	{
		if (obj instanceof HttpResponse)
		{
			responseReceived((HttpResponse) obj);
		}
		else if (obj instanceof HttpContent)
		{
			responseReceived((HttpContent) obj);
		}
		else if (obj instanceof ByteBuf)
		{
			responseReceived((ByteBuf) obj);
		}
		else if (obj instanceof WebSocketFrame)
		{
			responseReceived((WebSocketFrame) obj);
		}
	}

	public void responseReceived(HttpResponse response)
	{
		flowRequest.responseReceived(response);
		flowRequest.currentSessionStage = CurrentSessionStage.RESPONSE_HEADER;
		// Response policy runs after the flow has the response and the stage is RESPONSE_HEADER.
		PolicyManager.responsePolicy(this);
	}

	public void responseReceived(HttpContent httpContent)
	{
		flowRequest.responseReceived(httpContent);
	}

	public void responseReceived(ByteBuf byteBuf)
	{

	}

	public void responseReceived(WebSocketFrame byteBuf)
	{

	}

	public void addRespPolicy(Integer respPolicyId)
	{
		flowRequest.addRespPolicy(respPolicyId);
	}

	public List<Integer> getRespPolicies()
	{
		// Returns the flow's own list, so changes made by a caller show up in the flow.
		return flowRequest.respPolicyIds;
	}

	public void increaseRespConReaderCount()
	{
		flowRequest.increaseRespConReaderCount();
	}

	public void decreaseRespConReaderCount()
	{
		flowRequest.decreaseRespConReaderCount();
	}

	public void addRespConPolicy(Integer respConPolicyId, PolicyType policyType)
	{
		flowRequest.addRespConPolicy(respConPolicyId, policyType);
	}

	public Map<Integer, Boolean> getRespConPolicies(PolicyType policyType)
	{
		// Reads the flow's per-type array directly by ordinal with an unchecked cast, so the array
		// needs a slot for every PolicyType.
		return (Map<Integer, Boolean>) flowRequest.respConPolicyIds[policyType.ordinal()];
	}

	public String get_response_content()
	{
		return flowRequest.response_content.get();
	}

	public void responseSent(Object obj)
	{
		if (obj instanceof HttpResponse)
		{
			responseSent((HttpResponse) obj);
		}
		else if (obj instanceof HttpContent)
		{
			responseSent((HttpContent) obj);
		}
		else if (obj instanceof ByteBuf)
		{
			responseSent((ByteBuf) obj);
		}
		else if (obj instanceof WebSocketFrame)
		{
			responseSent((WebSocketFrame) obj);
		}
	}

	public void responseSent(HttpResponse response)
	{
		flowRequest.responseSent(response);
	}

	public long responseSent()
	{
		// Returns the flow's response-out time rather than sending anything.
		return flowRequest.time_response_out;
	}

	public void responseSent(HttpContent httpContent)
	{
	}

	public void responseSent(ByteBuf byteBuf)
	{

	}

	public void responseSent(WebSocketFrame byteBuf)
	{

	}

	/**
	 * Does nothing before the first flow exists; initializeNewFlowRequest passes false here when
	 * it replaces an unprocessed flow.
	 */
	public void commitCurrentFlowToDB(Boolean isConnectionClosed)
	{
		if(flowRequest != null)
		{
			flowRequest.commitToDB(isConnectionClosed);
		}
	}

	/**
	 * The session's audit rows: the one flow request it holds, or none before the first flow.
	 */
	public JSONArray formDataArray()
	{
		JSONArray dataArray = new JSONArray();
		if (flowRequest != null)
		{
			dataArray.put(flowRequest.getDataJson());
		}
		return dataArray;
	}

	public UploadedFileDetails uploadedFileDetails()
	{
		return flowRequest.uploadedFileDetails();
	}

	public void setPolicy(Policy policy)
	{
		this.policy = policy;
	}

	public Policy policy()
	{
		return policy;
	}

	public Boolean isBanned()
	{
		return isBanned;
	}

	public void setIsBanned()
	{
		// One-way: nothing in this class clears the ban once it is set.
		this.isBanned = true;
	}

	public Boolean isAuthorized()
	{
		return isAuthorized;
	}

	public void setIsAuthorized()
	{
		// Queries AppAuthorizedManager for the current target host on every call; the result stays
		// until the next call.
		this.isAuthorized = AppAuthorizedManager.isAuthorized(this.serverPipeLineCache.getHostAndPort().host());
	}

	public void setIsLongTermData(boolean isLongTermData)
	{
		flowRequest.setIsLongTermData(isLongTermData);
	}

	boolean isFileDownload = FALSE;

	public void isFileDownload(Boolean isFileDownload)
	{
		flowRequest.isFileDownload(isFileDownload);
	}

	public boolean getIsFileDownload()
	{
		return flowRequest.getIsFileDownload();
	}

	public void setResponseStatusCode(int statusCode)
	{
		flowRequest.setResponseStatusCode(statusCode);
	}

	public void setPolicyCategory(String policyCategory)
	{
		flowRequest.setPolicyCategory(policyCategory);
	}

	public void setCanRemoveResponseEncoding(Boolean yesOrNo)
	{
		flowRequest.setCanRemoveResponseEncoding(yesOrNo);
	}

	public boolean canRemoveResponseEncoding()
	{
		return flowRequest.canRemoveResponseEncoding();
	}

	public void initShadowFile(ShadowFileUploadActionParams shadowActionParams)
	{
		flowRequest.initShadowFile(shadowActionParams);
	}

	public ShadowFile getShadowFile()
	{
		return flowRequest.getShadowFile();
	}

	public void setShadowFile(ShadowFile shadowFile)
	{
		flowRequest.setShadowFile(shadowFile);
	}

	@Override
	public String toString()
	{
		// Throws NullPointerException before the first flow is initialized.
		return flowRequest.toString();
	}

	public String toString(boolean debug)
	{
		// if it is normal log, then just send default logs
		if (!debug)
		{
			return toString();
		}
		else
		{
			// The cast assumes the server channel's remote address is an InetSocketAddress.
			InetSocketAddress addr = (InetSocketAddress) serverPipeLineCache.getServerCtx().channel().remoteAddress();
			InetAddress inetaddress = addr.getAddress();
			StringBuilder logMsg = new StringBuilder();

			// Prefixes the flow text with client address:port, the target host and the proxy-chain
			// host.
			logMsg.append(inetaddress.getHostAddress()).append(':').append(addr.getPort()).append(" :: ").append("Host :: ")
					.append(serverPipeLineCache.getHostAndPort()).append(" :: ").append("ProxyChain Host :: ")
					.append(serverPipeLineCache.getClient().proxyChainHostAndPort).append(" :: ").append(toString());
			return logMsg.toString();
		}
	}

}
