/*
 * Records one HTTP exchange that passes through the gateway and turns it into an audit JSON
 * record. As the exchange moves, the handlers call requestReceived, requestSent, responseReceived
 * and responseSent, which stamp times and keep the URI, method, version, status and headers.
 * Content policies registered through addReqConPolicy or addRespConPolicy create HttpContentCache
 * buffers and raise reader counts. Only then are body chunks captured, and each request chunk also
 * runs PolicyManager.requestContentPolicy. getDataJson combines these fields with state on the
 * shared Session. commitToDB then runs once: it drops the buffers and hands the object to
 * FlowRequestManager.
 */
package com.calvodex.dsp.casb.gateway.db;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.constants.CasbDefaultAuditFields;
import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.filter.domaingroup.DomainGroupManager;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager.PolicyType;
import com.calvodex.dsp.casb.gateway.userAgent.UserAgentParser;
import com.calvodex.dsp.casb.threat.ThreatManagementAPI;
import com.calvodex.dsp.casb.threat.enumaration.ThreatAnlyticsEnum;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.wgdata.FlowRequestManager;

import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.AsciiString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Per-exchange state that is filled in by the gateway handlers and read by policies through
 * get(String) and by the audit logger through getDataJson.
 */
public class FlowRequest {



	/**
	 * If the session already holds a flow request, its failure reason and error page carry over
	 * into this one. Otherwise they keep their defaults: an empty reason and UNKNOWN_ERROR.
	 */
	public FlowRequest(Session session) {
		this.session = session;
		if(session.getFlowRequest() != null) {
			this.failureReason = session.getFlowRequest().failureReason();
			this.errorPage = session.getFlowRequest().getErrorPageDetails();
		}

	}

	/**
	 * These are the only header names copied into the REQUEST_HEADERS and RESPONSE_HEADERS
	 * objects, so at present just Content-Length is audited.
	 */
	private static final List<AsciiString> REQ_HEADERS_AUDIT= Arrays.asList(HttpHeaderNames.CONTENT_LENGTH);


	UploadedFileDetails uploadedFileDetails;
	String request_uri, request_method;
	HttpVersion request_protocolversion;
	HttpHeaders request_headers;
	HttpContentCache request_content;
	int response_status_code;
	String response_status_codeAsText;
	HttpVersion response_protocolversion;
	HttpHeaders response_headers;
	HttpContentCache response_content;
	long time_request_in, time_request_out, time_response_in, time_response_out;
	long upload = 0, download = 0;
	/**
	 * Number of registered request-content policies. requestReceived(HttpContent) captures body
	 * chunks and runs policies only while this is above zero.
	 */
	int reqConReaders = 0;
	/**
	 * Two slots indexed by PolicyType ordinal, each lazily holding a List<Integer> of policy ids.
	 * An ordinal above 1 would fall outside the array.
	 */
	Object[] reqConPolicyIds = {null,null};
	int respReaders = 0;
	List<Integer> respPolicyIds;
	int respConReaders = 0 ;
	Object[] respConPolicyIds = {null,null};
	List<String> taggedFilters;
	String failureReason = "";
	CPErrorPageDetails errorPage = CPErrorPageDetails.UNKNOWN_ERROR;

	/**
	 * Set once by markAsCompleted. commitToDB checks it so that its cleanup and notify happen a
	 * single time.
	 */
	boolean isProcessed = false;
	Session session;
	public void isFileUpload(boolean isFileUpload) {
		this.isFileUpload = isFileUpload;
	}
	public boolean isFileUpload() {
		return isFileUpload;
	}
	boolean isFileUpload = false;

	/**
	 * The argument must be non-null, because it is unboxed into the primitive field.
	 */
	public void isFileDownload(Boolean booleanIsFileDownload) {
		this.isFileDownload=booleanIsFileDownload;
	}
	public boolean getIsFileDownload(){
		return isFileDownload;
	}
	boolean isFileDownload = false;
	public void markAsCompleted() {
		isProcessed = true;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Starts from the default audit fields and adds each value through putInToJsn, which returns
	 * the object to keep using. Any exception is printed, and the fields added up to that point
	 * are returned. It also stamps the session's logging end time on each call.
	 */
	public JSONObject getDataJson(){
		JSONObject json = CasbDefaultAuditFields.defaultDataJson();
		try{
			json = GatewayData.ALIAS.putInToJsn(json, AgentProperty.conf().getAgentAlias());

			json = GatewayData.CLUSTER.putInToJsn(json, AgentProperty.conf().getClusterName());

			json = GatewayData.CHANNEL_ID.putInToJsn(json, session.serverPipeLineCache().getServerChannelId());

			// Prefers the client address taken from X-Forwarded-For when the session has one, and
			// falls back to the socket peer otherwise.
			json = GatewayData.CLIENT_HOST_IP.putInToJsn(json, session.xForwardedFor_client_host_ip != null ? session.xForwardedFor_client_host_ip : session.client_host_ip);

			json = GatewayData.CLIENT_HOST_NAME.putInToJsn(json, session.xForwardedFor_client_host_name != null ? session.xForwardedFor_client_host_name : session.client_host_name);

			json = GatewayData.WS_HOST.putInToJsn(json, session.serverPipeLineCache().getHostAndPort().host());

			json = GatewayData.IS_SSL.putInToJsn(json, session.is_ssl);

			json = GatewayData.IS_SSL_INTERCEPTED.putInToJsn(json, session.is_ssl_intercepted);

			json = GatewayData.REQUEST_URI.putInToJsn(json, request_uri);

			json = GatewayData.REQUEST_METHOD.putInToJsn(json, request_method);

			if(request_protocolversion != null) {
				json = GatewayData.REQUEST_PROTOCOL_VERSION.putInToJsn(json, request_protocolversion.protocolName());
			}
			// request_headers stays null when the request carried no headers, and then every
			// request-header field is left out.
			if(request_headers != null) {
				json = GatewayData.REQUEST_HEADERS.putInToJsn(json, getHeaders(request_headers));

				json = GatewayData.REQUEST_HEADERS_HOST.putInToJsn(json, request_headers.get(HttpHeaderNames.HOST));

				json = GatewayData.REQUEST_HEADERS_CONTENT_RANGE.putInToJsn(json, request_headers.get(HttpHeaderNames.CONTENT_RANGE));

				json = GatewayData.REQUEST_HEADERS_CONTENT_TYPE.putInToJsn(json, request_headers.get(HttpHeaderNames.CONTENT_TYPE));

				json = GatewayData.REQUEST_HEADERS_USER_AGENT.putInToJsn(json, request_headers.get(HttpHeaderNames.USER_AGENT));

				json = GatewayData.REQUEST_HEADERS_USER_AGENT_PARSED.putInToJsn(json, UserAgentParser.uaParserFunc(request_headers.get(HttpHeaderNames.USER_AGENT)));

			}


			json = GatewayData.RESPONSE_STATUS_CODE.putInToJsn(json, response_status_code);

			json = GatewayData.RESPONSE_STATUS_CODE_AS_TEXT.putInToJsn(json, response_status_codeAsText);

			if(response_protocolversion != null) {
				json = GatewayData.RESPONSE_PROTOCOL_VERSION.putInToJsn(json, response_protocolversion.protocolName());
			}
			if(response_headers != null) {
				json = GatewayData.RESPONSE_HEADERS.putInToJsn(json, getHeaders(response_headers));

				json = GatewayData.RESPONSE_HEADERS_CONTENT_TYPE.putInToJsn(json, response_headers.get(HttpHeaderNames.CONTENT_TYPE));

				json = GatewayData.RESPONSE_HEADERS_CON_DIS.putInToJsn(json, response_headers.get(HttpHeaderNames.CONTENT_DISPOSITION));

			}


			// The request arrival time is written twice, as _zl_timestamp and as TIME_REQUEST_IN.
			json = GatewayData._zl_timestamp.putInToJsn(json, time_request_in);

			json = GatewayData.TIME_REQUEST_IN.putInToJsn(json, time_request_in);

			json = GatewayData.TIME_REQUEST_OUT.putInToJsn(json, time_request_out);

			json = GatewayData.TIME_RESPONSE_IN.putInToJsn(json, time_response_in);

			json = GatewayData.TIME_RESPONSE_OUT.putInToJsn(json, time_response_out);

			json = GatewayData.UPLOAD_SIZE.putInToJsn(json, upload);

			json = GatewayData.DOWNLOAD_SIZE.putInToJsn(json, download);

			json = GatewayData.TOTAL_SIZE.putInToJsn(json, upload + download);

			json = GatewayData.CONNECT_URI.putInToJsn(json, session.connect_uri);
			json = GatewayData.CONNECT_TIME_REQUEST_IN.putInToJsn(json, session.time_connect_request_in);

			session.time_logging_end_millis = System.currentTimeMillis();
			if(!AgentProperty.conf().isZcp())
			{
				json = GatewayData.TIME_LOGGING_START.putInToJsn(json, session.time_logging_start_millis);
				json = GatewayData.TIME_LOGGING_END.putInToJsn(json, session.time_logging_end_millis);
			}
			// Integer division turns milliseconds into whole seconds, for example 1234567 ms
			// becomes 1234.
			json = GatewayData.TIME_LOGGED.putInToJsn(json, session.time_logging_end_millis/1000);
			json = GatewayData.TIME_GENERATED.putInToJsn(json, time_request_in/1000);



			String serverFailureReason = session.serverPipeLineCache().getServerFailureReason();
			// A reason longer than 195 characters is cut to its first 195 characters plus "...",
			// so the stored value never exceeds 198 characters.
			serverFailureReason=serverFailureReason.length()<=195?serverFailureReason: serverFailureReason.substring(0,195)+"...";
			String clientFailureReason = this.failureReason;
			clientFailureReason=clientFailureReason.length()<=195?clientFailureReason: clientFailureReason.substring(0, 195)+"...";
			json = GatewayData.SERVER_FAILURE_REASON.putInToJsn(json, serverFailureReason);
			json = GatewayData.CLIENT_FAILURE_REASON.putInToJsn(json, clientFailureReason);
			json = GatewayData.IS_BANNED.putInToJsn(json, session.isBanned() ? 1 : 0);

			// Authorized is 1 only when the session is authorized and also not banned, so a banned
			// session always logs 0 here.
			json = GatewayData.IS_AUTHORIZED.putInToJsn(json, (session.isAuthorized() && !session.isBanned()) ? 1 : 0);

			if(taggedFilters != null){
				String taggedFilter = taggedFilters.toString();

				// The list text has "[", "]" and ", " replaced by commas. For example,
				// [a_cpaudit_cpupload_b, c] becomes ",a_cpaudit_cpupload_b,c,", and the upload
				// marker then gives "casb_fileupload,a_cpaudit_cpupload_b,c,".
				taggedFilter= taggedFilter.replaceAll("\\[|, |\\]",",");
				if(taggedFilter.contains("_cpaudit_cpupload_")){
					taggedFilter = "casb_fileupload" + taggedFilter;
				}

				json = GatewayData.TAGGEDFILTER.putInToJsn(json,taggedFilter);
			}

			if(uploadedFileDetails !=null && uploadedFileDetails.getFileName()!=null){
				json = GatewayData.UPLOADED_FILENAME.putInToJsn(json,uploadedFileDetails.getFileName());
			}
			// Fields written only in ZCP mode. The logging start and end times above are written
			// only outside it.
			if(AgentProperty.conf().isZcp()){
				json = GatewayData.SOURCE.putInToJsn(json,ZcpAgentProperty.getSource());
				json = GatewayData.HOSTID.putInToJsn(json,ZcpAgentProperty.getHostId());
				json = GatewayData.HOSTTYPE.putInToJsn(json,ZcpAgentProperty.getHostType());
				json = GatewayData.TIME.putInToJsn(json, time_request_in);
				// getMessage reads the host name, method, WS host, URI and status back from this
				// json, so this line must stay after those puts. A missing string there throws,
				// and the catch below then skips the rest of the fields.
				json = GatewayData.MESSAGE.putInToJsn(json,getMessage(json));
				// The UUID is built as request-in millis, then current millis, then the counter
				// value, then "_casbid" and the host id. For example, 1000, 1005, counter 7 and
				// host 42 give "100010057_casbid42".
				StringBuilder log_uuid= new StringBuilder();
				log_uuid.append(time_request_in);
				log_uuid.append(System.currentTimeMillis());
				long value = CasbCounterUtil.count(CasbCounterEnum.LOGUUID_COUNTER);
				log_uuid.append(value);
				// Runs after the counter value has been read, so the value just used is kept even
				// if the counter is reset now.
				checkAndReset_UUID_Counter();
				log_uuid.append("_casbid").append(ZcpAgentProperty.getHostId());
				json = GatewayData.THREAT.putInToJsn(json, AgentProperty.conf().isAdvancedThreatPurchased() ? "Advanced Threat Analytics Enabled" : "Advanced Threat Analytics Disabled");
				json = GatewayData.LOG_UUID.putInToJsn(json,log_uuid.toString());
				// Threat data is looked up by the upstream host only, not by the full URI.
				JSONObject threatData = ThreatManagementAPI.getThreatDataFor(this.get("ws_host").toString());
				json = GatewayData.DOMAIN_REPUTATION.putInToJsn(json,threatData.get(ThreatAnlyticsEnum.DOMAIN_REPUTATION.name()));
				json = GatewayData.DOMAIN_PRIMARY_CATEGORY.putInToJsn(json,threatData.get(ThreatAnlyticsEnum.DOMAIN_PRIMARY_CATEGORY.name()));
				json = GatewayData.URL_CATEGORY.putInToJsn(json,threatData.get(ThreatAnlyticsEnum.URL_CATEGORY.name()));
				json = GatewayData.DOMAIN_CATEGORIES.putInToJsn(json,threatData.get(ThreatAnlyticsEnum.DOMAIN_CATEGORIES.name()));
			}

			// Vendor and cloud app are written in both modes with json.put, keyed by the enum name
			// and not through putInToJsn.
			Map<String, String> domainGroupInfo = DomainGroupManager.getDomainInfo(this.session);
			json.put(GatewayData.VENDOR.name(), domainGroupInfo.get("VENDOR"));
			json.put(GatewayData.CLOUD_APP.name(), domainGroupInfo.get("CLOUD_APP"));

		}catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * String-keyed lookup over this exchange and its session. Keys are tested in order, so the
	 * four named request headers are matched by prefix before the generic "request_headers_" case,
	 * which strips the prefix ("request_headers_accept" reads "accept"). An unknown key, or any
	 * exception such as absent headers or content, yields null. Client IP and name here are the
	 * socket values and not the X-Forwarded-For ones.
	 */
	public Object get(String key) {

		Object ret = null;
		try {
			if(key.equals("ws_host")) {
				return session.serverPipeLineCache.getHostAndPort().host();
			} else if (key.equals("client_host_ip")) {
				return session.client_host_ip;
			} else if (key.equals("client_host_name")) {
				return session.client_host_name;
			} else if (key.equals("request_uri")) {
				return request_uri;
			} else if (key.equals("request_method")) {
				return request_method;
			} else if (key.equals("request_protocolversion")) {
				return request_protocolversion;
			} else if (key.equals("response_status_code")) {
				return response_status_code;
			} else if (key.equals("response_status_codeAsText")) {
				return response_status_codeAsText;
			} else if (key.equals("response_protocolversion")) {
				return response_protocolversion;
			} else if (key.startsWith("request_headers_content-type")) {
				return request_headers.get("content-type");
			} else if (key.startsWith("request_headers_content-disposition")) {
				return request_headers.get("content-disposition");
			} else if (key.startsWith("request_headers_content-range")) {
				return request_headers.get("content-range");
			} else if (key.startsWith("request_headers_referer")) {
				return request_headers.get("referer");
			} else if (key.startsWith("request_headers_")) {
				return request_headers.get(key.replace("request_headers_", ""));
			} else if (key.startsWith("response_headers_")) {
				return response_headers.get(key.replace("response_headers_", ""));
			} else if(key.equals("request_content")) {
				return get_request_content();
			} else if (key.equals("response_content")) {
				return get_response_content();
			} else if (key.equals("client_host_port")) {
				return session.client_host_port;
			} else if (key.equals("download")) {
				return download;
			}
		} catch(Exception e) {
			//ignore exceptions
		}
		return ret;
	}

	/**
	 * request_content exists only after addReqConPolicy and is set to null by commitToDB, so there
	 * must be a registered request-content policy before commit.
	 */
	public String get_request_content() {
		return request_content.get();
	}

	public String get_response_content() {
		return response_content.get();
	}

	public String get_request_uri() {
		return request_uri;
	}

	public String get_request_header(String header) {
		return request_headers.get(header);
	}

	public String get_response_header(String header) {
		return response_headers.get(header);
	}

	/**
	 * Copies only the names in REQ_HEADERS_AUDIT. With org.json, putting a null value removes the
	 * key, so a missing Content-Length leaves an empty object.
	 */
	private static JSONObject getHeaders(HttpHeaders headers) {
		JSONObject headersJson = new JSONObject();
		for(AsciiString header: REQ_HEADERS_AUDIT) {
			headersJson.put(header.toString(), headers.get(header));
		}
		return headersJson;
	}


	/**
	 * Case-insensitive substring test, so a Connection value such as "keep-alive, Close" also
	 * counts as close.
	 */
	public boolean isReqConnectionClose() {
		String reqConnectionClose = get_request_header(HttpHeaderNames.CONNECTION.toString());
		if(reqConnectionClose != null && reqConnectionClose.toLowerCase().contains(HttpHeaderValues.CLOSE.toLowerCase())) {
			return true;
		}
		return false;
	}

	public boolean isRespConnectionClose() {
		String respConnectionClose = get_response_header(HttpHeaderNames.CONNECTION.toString());
		if(respConnectionClose != null && respConnectionClose.toLowerCase().contains(HttpHeaderValues.CLOSE.toLowerCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Created on first use from this request and reused afterwards.
	 */
	public UploadedFileDetails uploadedFileDetails(){
		if(uploadedFileDetails == null){
			uploadedFileDetails = UploadedFileDetails.getInstance(this);
		}

		return uploadedFileDetails;

	}

	/**
	 * Only stamps the send time. The response argument is not read.
	 */
	public void responseSent(HttpResponse response) {
		time_response_out = System.currentTimeMillis();
	}

	public long responseSent() {
		return time_response_out;
	}

	public void addRespPolicy(Integer respPolicyId) {
		if(respPolicyIds == null) {
			respPolicyIds = new ArrayList<Integer>();
		}
		respPolicyIds.add(respPolicyId);
	}

	public List<Integer> getRespPolicies() {
		return respPolicyIds;
	}

	public void increaseRespConReaderCount() {
		respConReaders++;
	}

	public void decreaseRespConReaderCount() {
		respConReaders--;
	}

	public void increaseReqConReadersCount() {
		reqConReaders++;
	}

	public void decreaseReqConReadersCount() {
		reqConReaders--;
	}

	/**
	 * Lazily creates the list for this policy type and the response buffer. The reader count rises
	 * on every call, duplicates included, so it matches the number of adds and not the number of
	 * distinct ids.
	 */
	public void addRespConPolicy(Integer respConPolicyId, PolicyType policyType) {
		List<Integer> respConFilterIds = (List<Integer>) respConPolicyIds[policyType.ordinal()];
		if (respConFilterIds == null) {
			respConFilterIds = new ArrayList<Integer>();
			respConPolicyIds[policyType.ordinal()] = respConFilterIds;
		}
		increaseRespConReaderCount();
		if(response_content == null) {
			response_content = new HttpContentCache();
		}
		// A duplicate id is added again here. Each removeRespConPolicy call removes one occurrence
		// and decrements once.
		respConFilterIds.add(respConPolicyId);
	}

	public List<Integer> getRespConPolicies(PolicyType policyType) {
		return (List<Integer>) respConPolicyIds[policyType.ordinal()];
	}

	/**
	 * True when either side asked to close. Both header sets must be present, since the lookups do
	 * not guard against null.
	 */
	public boolean isConnectionClose() {
		return isReqConnectionClose() || isRespConnectionClose();
	}

	public String failureReason() {
		return failureReason;
	}
	public CPErrorPageDetails getErrorPageDetails() {
		return errorPage;
	}

	public void failureReason(CPErrorPageDetails errorPage , String msg) {
		failureReason(errorPage,msg,null);
	}
	/**
	 * The stored reason is the message followed by CasbCommonUtils' text for the throwable. The
	 * two-argument form passes null for it.
	 */
	public void failureReason(CPErrorPageDetails errorPage, String msg, Throwable e) {
		this.errorPage = errorPage;
		failureReason = msg + CasbCommonUtils.getExceptionLogMessage(e);
	}


	/**
	 * Header fields stay null when the request has no headers, and getDataJson skips them.
	 */
	public void requestReceived(HttpRequest httpRequest) {
		time_request_in = System.currentTimeMillis();
		request_uri = httpRequest.uri();
		request_method = httpRequest.method().toString();
		request_protocolversion = httpRequest.protocolVersion();

		if(httpRequest.headers().size() > 0) {
			request_headers = httpRequest.headers();
		}
	}

	/**
	 * Needs response_content, which only addRespConPolicy creates. Unlike the request side, this
	 * capture checks no reader count and runs no policy.
	 */
	public void responseReceived(HttpContent httpContent) {
		response_content.capture(httpContent);
		response_content.trim();
	}

	public int getRespConReaders() {
		return this.respConReaders;
	}

	public void responseReceived(HttpResponse httpResponse) {
		time_response_in = System.currentTimeMillis();
		response_status_code = httpResponse.status().code();
		response_status_codeAsText = httpResponse.status().reasonPhrase();
		response_protocolversion = httpResponse.protocolVersion();
		response_headers = httpResponse.headers();
	}

	public void requestSent(HttpRequest httpRequest) {
		time_request_out = System.currentTimeMillis();
	}


	/**
	 * Order matters here. The chunk is captured before the policy runs so that the policy sees it,
	 * the flow-engine start and end records bracket the policy call, and trim runs only after the
	 * policy has read the buffer.
	 */
	public void requestReceived(HttpContent httpContent) {
		if(reqConReaders > 0) {
			request_content.capture(httpContent);
			ExecutionFlowEngine.record(session.serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.POLICY_REQ_CON, "", null, null);
			PolicyManager.requestContentPolicy(session);
			ExecutionFlowEngine.record(session.serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.POLICY_REQ_CON_END, "", null, null);
			request_content.trim();
		}
	}

	/**
	 * Replaces the earlier value rather than adding to it. getDataJson reports the upload plus
	 * download sum as the total.
	 */
	public void uploadSize(long size) {
		upload = size;
	}

	public void downloadSize(long size) {
		download = size;
	}

	/**
	 * Keeps the filter names in insertion order and ignores repeats, which keeps the comma list in
	 * getDataJson free of duplicates.
	 */
	public void tagFilter(String filterName) {
		if(taggedFilters == null) {
			taggedFilters = new ArrayList<String>();
		}
		if(!taggedFilters.contains(filterName)) {
			taggedFilters.add(filterName);
		}
	}

	public void addReqConPolicy(Integer reqConPolicyId, PolicyType policyType) {
		List<Integer> reqConPolicyIds = (List<Integer>) this.reqConPolicyIds[policyType.ordinal()];
		if(reqConPolicyIds == null) {
			reqConPolicyIds = new ArrayList<Integer>();
			this.reqConPolicyIds[policyType.ordinal()] = reqConPolicyIds;
		}
		increaseReqConReadersCount();
		if(request_content == null) {
			request_content = new HttpContentCache();
		}
		reqConPolicyIds.add(reqConPolicyId);
	}

	/**
	 * The REQ_OR_RESP_ONLY list is searched first, so an id present in both lists is removed only
	 * from that one. Because the parameter is an Integer, List.remove removes by value, and the
	 * count drops only when the id is found.
	 */
	public void removeReqConPolicy(Integer reqConPolicyId) {
		List<Integer> reqOrResConPolicyIds = (List<Integer>) reqConPolicyIds[PolicyType.REQ_OR_RESP_ONLY.ordinal()];
		List<Integer> reqAndResConPolicyIds = (List<Integer>) reqConPolicyIds[PolicyType.REQ_AND_RESP_BOTH.ordinal()];
		if(reqOrResConPolicyIds != null && reqOrResConPolicyIds.contains(reqConPolicyId)) {
			reqOrResConPolicyIds.remove(reqConPolicyId);
			decreaseReqConReadersCount();
		} else if(reqAndResConPolicyIds != null && reqAndResConPolicyIds.contains(reqConPolicyId)) {
			reqAndResConPolicyIds.remove(reqConPolicyId);
			decreaseReqConReadersCount();
		}
	}

	public void removeRespConPolicy(int respConPolicyId) {
		List<Integer> reqOrResConPolicyIds = (List<Integer>) respConPolicyIds[PolicyType.REQ_OR_RESP_ONLY.ordinal()];
		List<Integer> reqAndResConPolicyIds = (List<Integer>) respConPolicyIds[PolicyType.REQ_AND_RESP_BOTH.ordinal()];
		// boxed so the id is removed by value, not treated as a list index
		if(reqOrResConPolicyIds != null && reqOrResConPolicyIds.contains(respConPolicyId)) {
			reqOrResConPolicyIds.remove(Integer.valueOf(respConPolicyId));
			decreaseRespConReaderCount();
		} else if(reqAndResConPolicyIds != null && reqAndResConPolicyIds.contains(respConPolicyId)) {
			reqAndResConPolicyIds.remove(Integer.valueOf(respConPolicyId));
			decreaseRespConReaderCount();
		}
	}

	public List<String> tagFilter() {
		return taggedFilters;
	}

	public List<Integer> getReqConPolicies(PolicyType policyType) {
		return (List<Integer>) reqConPolicyIds[policyType.ordinal()];
	}

	public boolean isProcessed() {
		return isProcessed;
	}

	/**
	 * Buffers and policy id holders are cleared before notify, so any later content read or policy
	 * add or remove on this object fails. The isProcessed check makes repeat calls do nothing.
	 */
	public void commitToDB() {
		if(!isProcessed()) {

			request_content = null;
			reqConPolicyIds = null;
			response_content = null;
			respConPolicyIds = null;
			session.handleRequestBandwidth();
			markAsCompleted();
			FlowRequestManager.notify(this);


		}
	}
	public static Object getMessage(JSONObject json) {
		String returnMsg;
		returnMsg = json.getString(GatewayData.CLIENT_HOST_NAME.toString())+" : ";
		returnMsg+= json.getString(GatewayData.REQUEST_METHOD.toString()) + " ";
		returnMsg+=json.getString(GatewayData.WS_HOST.toString()) + " ";
		returnMsg+=parseUriForMessageField(json.getString(GatewayData.REQUEST_URI.toString())) + " ";
		returnMsg+=json.get(GatewayData.RESPONSE_STATUS_CODE.toString());

		return returnMsg;
	}
	private static String parseUriForMessageField(String uri) {
		if(uri.contains("://")){
			uri = uri.substring(uri.indexOf("://") + 3);
			if(uri.contains("/")){
				uri = uri.substring(uri.indexOf("/"));
			}
		}
		if(uri.isEmpty() || (!uri.startsWith("/") && uri.contains(":")))
		{
			return "/";
		}
		return uri;
	}

	/**
	 * Resets the shared counter once its stored value passes 99995, which keeps the counter
	 * segment of the log UUID to about five digits.
	 */
	public static synchronized void checkAndReset_UUID_Counter() {
		long value = CasbCounterUtil.getValue(CasbCounterEnum.LOGUUID_COUNTER);
		if(value > 99995)
		{
			CasbCounterUtil.reset(CasbCounterEnum.LOGUUID_COUNTER);
		}
	}
	@Override
	public String toString() {
		// The loop body runs exactly once, with index 0, so the text always shows a single
		// "Request 0" block.
		StringBuilder toStringBuilder = new StringBuilder("Session :: ").append(session.serverPipeLineCache.getServerChannelId()).append(" :: ").append(" :: ").append(session.time_connect_request_in);
		for (int index = 0; index < 1; index++) {
			toStringBuilder.append(":::: Request ").append(index).append(" :: ").append(request_uri).append(" :: ").append(request_method).append(" :: ").append(time_request_in).append(" :: ").append(time_request_out)
			.append(" :: ").append(time_response_in).append(" :: ").append(time_response_out).append(" :: Remote host ip - ").append(session.client_host_ip).append(" :: Remote host name - ").append(session.client_host_name)
			.append(" :: XForwardedFor host ip - ").append(session.xForwardedFor_client_host_ip).append(" :: xForwardedFor host name - ").append(session.xForwardedFor_client_host_name);

		}
		return toStringBuilder.toString();
	}
}
