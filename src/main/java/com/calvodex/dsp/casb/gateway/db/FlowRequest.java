/*
 * Records one HTTP request and response pair that passes through the gateway for its Session. It
 * holds timestamps, the request and response lines and headers, sizes, a failure reason, tagged
 * filters and the content policies that read each body. Callers feed it through requestReceived,
 * requestSent, responseReceived and responseSent. Body chunks are buffered and handed to
 * PolicyManager only while a reader count is above zero; addReqConPolicy, addRespConPolicy and
 * initShadowFile raise the counts and the remove methods lower them. getDataJson builds the audit
 * record from this state, the session and agent settings, and commitToDB finishes the flow once
 * and notifies FlowRequestManager.
 */
package com.calvodex.dsp.casb.gateway.db;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.constants.CasbDefaultAuditFields;
import com.calvodex.dsp.casb.constants.enumeration.CPErrorPageDetails;
import com.calvodex.dsp.casb.constants.enumeration.CasbCounterEnum;
import com.calvodex.dsp.casb.counter.CasbCounterUtil;
import com.calvodex.dsp.casb.gateway.filter.domaingroup.DomainGroupManager;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileUploadActionParams;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.obj.ShadowFile;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager;
import com.calvodex.dsp.casb.gateway.userAgent.UserAgentParser;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FlowRequest {

	/**
	 * getHeaders copies only these three headers into the audit JSON. It uses the same list for
	 * response headers as for request headers.
	 */
	private static final List<AsciiString> REQ_HEADERS_AUDIT = Arrays.asList(HttpHeaderNames.CONTENT_LENGTH, AsciiString.cached("sec-fetch-dest"), AsciiString.cached("sec-fetch-mode"));

	/**
	 * Owning session, which supplies client addresses, the server pipeline cache, threat data and
	 * bandwidth handling.
	 */
	Session session;

	boolean isLongTermData = false;
	boolean canRemoveResponseEncoding = false;
	ShadowFile shadowFile;
	/**
	 * Set to REQUEST_CONTENT or RESPONSE_CONTENT just before a content policy runs, so the policy
	 * can tell which body it is reading; no other stage is assigned in this class.
	 */
	CurrentSessionStage currentSessionStage;
	String request_uri;
	String request_method;
	HttpVersion request_protocolversion;
	HttpHeaders request_headers;
	/**
	 * Created only by addReqConPolicy, so it stays null when no request-content policy is
	 * registered; opt_request_content is the read that tolerates null.
	 */
	HttpContentCache request_content;
	int response_status_code;
	String response_status_codeAsText;
	HttpVersion response_protocolversion;
	HttpHeaders response_headers;
	HttpContentCache response_content;
	/**
	 * These four times are epoch milliseconds stamped by the lifecycle methods, and each stays 0
	 * until its method runs.
	 */
	long time_request_in;
	long time_request_out;
	long time_response_in;
	long time_response_out;
	/**
	 * Supplied from outside through requestSize(long) and responseSize(long), and summed into
	 * TOTAL_SIZE in getDataJson.
	 */
	long requestSize = 0;
	long responseSize = 0;
	/**
	 * Counts the parties that need request body chunks: one for each addReqConPolicy call and one
	 * for the shadow file. requestReceived(HttpContent) ignores chunks unless it is above zero.
	 */
	int reqConReaders = 0;
	/**
	 * Indexed by PolicyManager.PolicyType ordinal, so it holds only ordinals 0 and 1. Each slot
	 * lazily becomes a LinkedHashMap from policy id to true, which keeps ids unique and in the
	 * order they were added.
	 */
	Object[] reqConPolicyIds = { null, null };
	int respReaders = 0;
	/**
	 * Unlike the content-policy maps, this list keeps duplicates; it stays null until the first
	 * addRespPolicy.
	 */
	List<Integer> respPolicyIds;
	int respConReaders = 0;
	UploadedFileDetails uploadedFileDetails;
	Object[] respConPolicyIds = { null, null };
	/**
	 * Distinct filter names in the order they were first tagged; null until tagFilter is first
	 * called.
	 */
	List<String> taggedFilters;
	String policyCategory;

	boolean isBlackListedFileUpload = false;

	/**
	 * @param isLongTermData the isLongTermData to set
	 */
	public void setIsLongTermData(boolean isLongTermData) {
		this.isLongTermData = isLongTermData;
	}

	/**
	 * @return the isLongTermData
	 */
	public boolean isLongTermData() {
		return isLongTermData;
	}

	/**
	 * @param statusCode the status code to set
	 */
	public void setResponseStatusCode(int statusCode) {
		this.response_status_code = statusCode;
	}

	boolean isFileDownload = false;

	/**
	 * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing;
	 * setCanRemoveResponseEncoding behaves the same way.
	 */
	public void isFileDownload(Boolean isFileDownload) {
		this.isFileDownload = isFileDownload;
	}

	public boolean getIsFileDownload() {
		return isFileDownload;
	}

	public void setPolicyCategory(String policyCategory) {
		this.policyCategory = policyCategory;
	}

	/**
	 * @param yesOrNo the canRemoveResponseEncoding to set
	 */
	public void setCanRemoveResponseEncoding(Boolean yesOrNo) {
		this.canRemoveResponseEncoding = yesOrNo;
	}

	/**
	 * @return the canRemoveResponseEncoding
	 */
	public boolean canRemoveResponseEncoding() {
		return canRemoveResponseEncoding;
	}

	/**
	 * Once this is set, commitToDB does nothing, so a flow is committed at most once.
	 */
	public void markAsCompleted() {
		isProcessed = true;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Starts from the default audit fields and chains each putInToJsn result. Any exception is
	 * printed, and the partly filled JSON is returned with only the fields set before the failure.
	 * It also writes session.time_logging_end_millis, so every call moves that timestamp.
	 */
	public JSONObject getDataJson() {
		JSONObject json = CasbDefaultAuditFields.defaultDataJson();
		try {

			json = GatewayData.ALIAS.putInToJsn(json, AgentProperty.conf().getAgentAlias());
			json = GatewayData.CLUSTER.putInToJsn(json, AgentProperty.conf().getClusterName());
			json = GatewayData.CHANNEL_ID.putInToJsn(json, session.serverPipeLineCache().getServerChannelId());

			// Prefers the X-Forwarded-For address and name when the session has them, and falls
			// back to the socket peer otherwise.
			json = GatewayData.CLIENT_HOST_IP.putInToJsn(json, session.xForwardedFor_client_host_ip != null ? session.xForwardedFor_client_host_ip : session.client_host_ip);
			json = GatewayData.CLIENT_HOST_NAME.putInToJsn(json, session.xForwardedFor_client_host_name != null ? session.xForwardedFor_client_host_name : session.client_host_name);
			json = GatewayData.WS_HOST.putInToJsn(json, session.serverPipeLineCache().getHostAndPort().host());

			json = GatewayData.IS_SSL.putInToJsn(json, session.is_ssl);
			json = GatewayData.IS_SSL_INTERCEPTED.putInToJsn(json, session.is_ssl_intercepted);
			json = GatewayData.REQUEST_URI.putInToJsn(json, request_uri);
			json = GatewayData.REQUEST_METHOD.putInToJsn(json, request_method);

			if (request_protocolversion != null) {
				json = GatewayData.REQUEST_PROTOCOL_VERSION.putInToJsn(json, request_protocolversion.protocolName());
			}

			if (request_headers != null) {
				String referer = request_headers.get(HttpHeaderNames.REFERER);
				// Caps the referer at 475 characters plus "...". For example, a 600-character
				// referer is logged as 478 characters, and shorter or null values pass unchanged.
				referer = (referer != null && referer.length() > 475 ? referer.substring(0, 475) + "..." : referer);
				json = GatewayData.REQUEST_HEADERS.putInToJsn(json, getHeaders(request_headers));
				json = GatewayData.REQUEST_HEADERS_HOST.putInToJsn(json, request_headers.get(HttpHeaderNames.HOST));
				json = GatewayData.REQUEST_HEADERS_CONTENT_RANGE.putInToJsn(json, request_headers.get(HttpHeaderNames.CONTENT_RANGE));
				json = GatewayData.REQUEST_HEADERS_CONTENT_TYPE.putInToJsn(json, request_headers.get(HttpHeaderNames.CONTENT_TYPE));
				json = GatewayData.REQUEST_HEADERS_USER_AGENT.putInToJsn(json, request_headers.get(HttpHeaderNames.USER_AGENT));
				json = GatewayData.REQUEST_HEADERS_USER_AGENT_PARSED.putInToJsn(json, UserAgentParser.uaParserFunc(request_headers.get(HttpHeaderNames.USER_AGENT)));
				json = GatewayData.REQUEST_HEADERS_REFERER.putInToJsn(json, referer);
			}

			json = GatewayData.RESPONSE_STATUS_CODE.putInToJsn(json, response_status_code);
			json = GatewayData.RESPONSE_STATUS_CODE_AS_TEXT.putInToJsn(json, response_status_codeAsText);
			if (response_protocolversion != null) {
				json = GatewayData.RESPONSE_PROTOCOL_VERSION.putInToJsn(json, response_protocolversion.protocolName());
			}

			if (response_headers != null) {
				json = GatewayData.RESPONSE_HEADERS.putInToJsn(json, getHeaders(response_headers));
				json = GatewayData.RESPONSE_HEADERS_CONTENT_TYPE.putInToJsn(json, response_headers.get(HttpHeaderNames.CONTENT_TYPE));
				json = GatewayData.RESPONSE_HEADERS_CON_DIS.putInToJsn(json, response_headers.get(HttpHeaderNames.CONTENT_DISPOSITION));
			}

			// _zl_timestamp and TIME_REQUEST_IN both receive the same request-in milliseconds.
			json = GatewayData._zl_timestamp.putInToJsn(json, time_request_in);
			json = GatewayData.TIME_REQUEST_IN.putInToJsn(json, time_request_in);
			json = GatewayData.TIME_REQUEST_OUT.putInToJsn(json, time_request_out);
			json = GatewayData.TIME_RESPONSE_IN.putInToJsn(json, time_response_in);
			json = GatewayData.TIME_RESPONSE_OUT.putInToJsn(json, time_response_out);
			json = GatewayData.UPLOAD_SIZE.putInToJsn(json, requestSize);
			json = GatewayData.DOWNLOAD_SIZE.putInToJsn(json, responseSize);
			json = GatewayData.TOTAL_SIZE.putInToJsn(json, (requestSize + responseSize));

			json = GatewayData.CONNECT_URI.putInToJsn(json, session.connect_uri);
			json = GatewayData.CONNECT_TIME_REQUEST_IN.putInToJsn(json, session.time_connect_request_in);
			session.time_logging_end_millis = System.currentTimeMillis();
			// In ZCP mode the raw logging start and end milliseconds are left out, but TIME_LOGGED
			// is written in both modes.
			if (!AgentProperty.conf().isZcp()) {
				json = GatewayData.TIME_LOGGING_START.putInToJsn(json, session.time_logging_start_millis);
				json = GatewayData.TIME_LOGGING_END.putInToJsn(json, session.time_logging_end_millis);
			}
			// Integer division truncates to whole seconds, so 1234999 ms becomes 1234.
			json = GatewayData.TIME_LOGGED.putInToJsn(json, session.time_logging_end_millis / 1000);
			json = GatewayData.TIME_GENERATED.putInToJsn(json, time_request_in / 1000);

			String serverFailureReason = session.serverPipeLineCache().getServerFailureReason();
			// Caps each reason at 195 characters plus "...". A null server reason throws here, and
			// the caught exception ends the record at this point. The client reason is never null:
			// it starts empty and is only ever set by string concatenation.
			serverFailureReason = (serverFailureReason.length() <= 195 ? serverFailureReason : (serverFailureReason.substring(0, 195) + "..."));
			String clientFailureReason = failureReason;
			clientFailureReason = (clientFailureReason.length() <= 195 ? clientFailureReason : (clientFailureReason.substring(0, 195) + "..."));
			json = GatewayData.SERVER_FAILURE_REASON.putInToJsn(json, serverFailureReason);
			json = GatewayData.CLIENT_FAILURE_REASON.putInToJsn(json, clientFailureReason);

			json = GatewayData.IS_BANNED.putInToJsn(json, (session.isBanned() ? 1 : 0));
			// A banned session is logged as unauthorized even if it passed authorization.
			json = GatewayData.IS_AUTHORIZED.putInToJsn(json, (session.isAuthorized() && !session.isBanned()) ? 1 : 0);

			if (taggedFilters != null) {
				String taggedFilter = taggedFilters.toString();
				// turn the list's "[a, b]" form into ",a,b,"
				taggedFilter = taggedFilter.replaceAll("\\[|, |\\]", ",");
				// Uploads are marked with a prefix. For example, the list [x_cpaudit_cpupload_y]
				// becomes ",x_cpaudit_cpupload_y," and then
				// "casb_fileupload,x_cpaudit_cpupload_y,".
				if (taggedFilter.contains("_cpaudit_cpupload_")) {
					taggedFilter = ("casb_fileupload" + taggedFilter);
				}
				json = GatewayData.TAGGEDFILTER.putInToJsn(json, taggedFilter);
			}
			if (uploadedFileDetails != null) {

				if (uploadedFileDetails.getFileName() != null) {
					json = GatewayData.UPLOADED_FILENAME.putInToJsn(json, uploadedFileDetails.getFileName());
				}

				json = GatewayData.CP_FILE_SIZE.putInToJsn(json, uploadedFileDetails.getFileSize());
				json = GatewayData.FILE_TAGS.putInToJsn(json, uploadedFileDetails.getFileClassifications());
			}

			if (AgentProperty.conf().isZcp()) {
				json = GatewayData.SOURCE.putInToJsn(json, ZcpAgentProperty.getSource());
				json = GatewayData.HOSTID.putInToJsn(json, ZcpAgentProperty.getHostId());
				json = GatewayData.HOSTTYPE.putInToJsn(json, ZcpAgentProperty.getHostType());
				json = GatewayData.TIME.putInToJsn(json, time_request_in);
				// getMessage reads fields already placed in json, so this line must stay after
				// those fields are set. A field that is missing or not a string throws, and the
				// catch cuts the record short.
				json = GatewayData.MESSAGE.putInToJsn(json, getMessage(json));
				// The id joins the request-in millis, the current millis, the next counter value,
				// "_casbid" and the host id. For example, 1000, 2000, counter 7 and host h1 give
				// "100020007_casbidh1". The counter is reset once it passes 99995.
				StringBuilder log_uuid = new StringBuilder();
				log_uuid.append(time_request_in);
				log_uuid.append(System.currentTimeMillis());
				long value = CasbCounterUtil.count(CasbCounterEnum.LOGUUID_COUNTER);
				log_uuid.append(value);
				checkAndReset_UUID_Counter();
				log_uuid.append("_casbid").append(ZcpAgentProperty.getHostId());
				json = GatewayData.LOG_UUID.putInToJsn(json, log_uuid.toString());
			}

			json = GatewayData.THREAT.putInToJsn(json, AgentProperty.conf().isAdvancedThreatPurchased() ? "Advanced Threat Analytics Enabled" : "Advanced Threat Analytics Disabled");

			JSONObject threatData = session.getThreatData();
			// Reputation and primary category are logged only in ZCP mode or when the threat
			// lookup found data, while URL and domain categories are always read. JSONObject.get
			// throws on a missing key, which skips the remaining fields.
			if (AgentProperty.conf().isZcp() || threatData.optBoolean(ThreatAnlyticsEnum.IS_FOUND_DATA.name())) {
				json = GatewayData.DOMAIN_REPUTATION.putInToJsn(json, threatData.get(ThreatAnlyticsEnum.DOMAIN_REPUTATION.name()));
				json = GatewayData.DOMAIN_PRIMARY_CATEGORY.putInToJsn(json, threatData.get(ThreatAnlyticsEnum.DOMAIN_PRIMARY_CATEGORY.name()));
			}
			json = GatewayData.URL_CATEGORY.putInToJsn(json, threatData.get(ThreatAnlyticsEnum.URL_CATEGORY.name()));
			json = GatewayData.DOMAIN_CATEGORIES.putInToJsn(json, threatData.get(ThreatAnlyticsEnum.DOMAIN_CATEGORIES.name()));
			json = GatewayData.POLICY_CATEGORY.putInToJsn(json, policyCategory);

			Map<String, String> domainGroupInfo = DomainGroupManager.getDomainInfo(session);

			// Uses json.put directly. With org.json, putting a null value removes the key, so a
			// vendor or app missing from the domain-group map leaves no entry.
			json.put(GatewayData.VENDOR.name(), domainGroupInfo.get(GatewayData.VENDOR.name()));
			json.put(GatewayData.CLOUD_APP.name(), domainGroupInfo.get(GatewayData.CLOUD_APP.name()));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;

	}

	/**
	 * Looks up a field by name. Specific request-header prefixes are tested before the generic
	 * one, so "request_headers_referer..." returns the referer whatever follows it. The generic
	 * prefix is stripped to form the header name, so "request_headers_accept" reads "accept".
	 * Unknown keys, and any exception such as headers not yet received, return null. The size keys
	 * read the session, not this flow's requestSize and responseSize, and "download" is an alias
	 * for response size.
	 */
	public Object get(String key) {
		Object ret = null;

		try {
			if (key.equals("ws_host")) {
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
			} else if (key.equals("request_content")) {
				return get_request_content();
			} else if (key.equals("response_content")) {
				return get_response_content();
			} else if (key.equals("client_host_port")) {
				return session.client_host_port;
			} else if (key.equals("domain_primary_category")) {
				return session.getDomainCategories();
			} else if (key.equals("domain_reputation")) {
				return session.getDomainReputation();
			} else if (key.equals("request_size")) {
				return session.getRequestSize();
			} else if (key.equals("response_size") || key.equals("download")) {
				return session.getResponseSize();
			}
		} catch (Exception e) {
		}
		return ret;
	}

	public String get_request_content() {
		return request_content.get();

	}

	public String get_response_content() {
		return response_content.get();
	}

	public String get_request_uri() {
		String ret = null;
		ret = request_uri;
		return ret;
	}

	public HttpContentCache get_request_content_obj() {
		HttpContentCache ret = null;
		ret = request_content;
		return ret;
	}

	/**
	 * Returns null rather than throwing when no request-content buffer was created.
	 */
	public String opt_request_content() {
		String ret = null;
		if (request_content != null) {
			ret = request_content.get();
		}
		return ret;
	}

	public byte[] get_request_content_bytes() {
		return request_content.getBytesArray();
	}

	public String get_request_header(String header) {
		return request_headers.get(header);
	}

	public String get_response_header(String header) {
		return response_headers.get(header);
	}

	public Integer get_response_status_code() {
		return response_status_code;
	}

	public CurrentSessionStage get_current_session_stage() {
		return currentSessionStage;
	}

	/**
	 * Headers that are absent give null, and org.json drops keys put with null, so the result
	 * holds only the listed headers that are present.
	 */
	private static JSONObject getHeaders(HttpHeaders headers) {
		JSONObject headersJson = new JSONObject();
		for (AsciiString header : REQ_HEADERS_AUDIT) {
			headersJson.put(header.toString(), headers.get(header));
		}
		return headersJson;
	}

	/**
	 * Matches case-insensitively and by substring, so "Close" and "keep-alive, close" both count.
	 * The request headers must already be set by requestReceived.
	 */
	public boolean isReqConnectionClose() {
		String reqConnectionClose = get_request_header(HttpHeaderNames.CONNECTION.toString());
		if (reqConnectionClose != null && reqConnectionClose.toLowerCase().contains(HttpHeaderValues.CLOSE.toLowerCase())) {
			return true;
		}
		return false;
	}

	public boolean isRespConnectionClose() {
		String respConnectionClose = get_response_header(HttpHeaderNames.CONNECTION.toString());
		if (respConnectionClose != null && respConnectionClose.toLowerCase().contains(HttpHeaderValues.CLOSE.toLowerCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Creates the details on first use from this flow, and returns the same instance on later
	 * calls.
	 */
	public UploadedFileDetails uploadedFileDetails() {
		if (uploadedFileDetails == null) {
			uploadedFileDetails = UploadedFileDetails.getInstance(this);
		}
		return uploadedFileDetails;
	}

	/**
	 * The response argument is not read; this only stamps time_response_out.
	 */
	public void responseSent(HttpResponse response) {
		time_response_out = System.currentTimeMillis();
	}

	public long responseSent() {
		return time_response_out;
	}

	public void addRespPolicy(Integer respPolicyId) {
		if (respPolicyIds == null) {
			respPolicyIds = new ArrayList<>();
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
	 * Registers the id under its policy type, raises the response reader count and makes sure a
	 * response buffer exists. From then on responseReceived(HttpContent) captures body chunks.
	 * Adding an id twice keeps one map entry.
	 */
	public void addRespConPolicy(Integer respConPolicyId, PolicyManager.PolicyType policyType) {
		Map<Integer, Boolean> respConFilterIds = (Map<Integer, Boolean>) respConPolicyIds[policyType.ordinal()];
		if (respConFilterIds == null) {
			respConFilterIds = new LinkedHashMap<>();
			respConPolicyIds[policyType.ordinal()] = respConFilterIds;
		}
		increaseRespConReaderCount();
		if (response_content == null) {
			response_content = new HttpContentCache();
		}
		respConFilterIds.put(respConPolicyId, true);

	}

	/**
	 * Returns a fresh list of ids in the order they were added, or null when no policy of that
	 * type was added.
	 */
	public List<Integer> getRespConPolicies(PolicyManager.PolicyType policyType) {
		Map<Integer, Boolean> respConFilterIds = (Map<Integer, Boolean>) respConPolicyIds[policyType.ordinal()];
		return respConFilterIds == null ? null : new ArrayList<>(respConFilterIds.keySet());
	}

	public boolean isConnectionClose() {
		return isReqConnectionClose() || isRespConnectionClose();
	}

	/**
	 * Starts empty rather than null, because getDataJson measures its length; errorPage defaults
	 * to UNKNOWN_ERROR.
	 */
	String failureReason = "";
	CPErrorPageDetails errorPage = CPErrorPageDetails.UNKNOWN_ERROR;

	public String failureReason() {
		return failureReason;
	}

	public CPErrorPageDetails getErrorPageDetails() {
		return errorPage;
	}

	public void failureReason(CPErrorPageDetails errorPage, String msg) {
		failureReason(errorPage, msg, null);
	}

	/**
	 * Each call replaces the previous reason and page. The message is followed by the exception
	 * text that CasbCommonUtils builds from e, which may be null.
	 */
	public void failureReason(CPErrorPageDetails errorPage, String msg, Throwable e) {
		this.errorPage = errorPage;
		failureReason = msg + CasbCommonUtils.getExceptionLogMessage(e);
	}

	public void requestReceived(HttpRequest httpRequest) {
		time_request_in = System.currentTimeMillis();
		request_uri = httpRequest.uri();
		request_method = httpRequest.method().toString();
		request_protocolversion = httpRequest.protocolVersion();
		request_headers = httpRequest.headers();
	}

	/**
	 * For each response body chunk, it captures the chunk, sets the stage, runs the
	 * response-content policies on the session, and then trims the buffer. The stage must be set
	 * before the policy call so the policies can see it.
	 */
	public void responseReceived(HttpContent httpContent) {
		if (respConReaders > 0) {
			response_content.capture(httpContent);
			currentSessionStage = CurrentSessionStage.RESPONSE_CONTENT;
			PolicyManager.responseContentPolicy(session);
			response_content.trim();
		}

	}

	public int getRespConReaders() {
		return respConReaders;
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
	 * The buffer is checked for null because initShadowFile raises the reader count without
	 * creating one. The shadow-file parser receives every chunk whether or not a content policy is
	 * registered.
	 */
	public void requestReceived(HttpContent httpContent) {
		if (reqConReaders > 0) {
			if (request_content != null) {
				request_content.capture(httpContent);
				currentSessionStage = CurrentSessionStage.REQUEST_CONTENT;
				PolicyManager.requestContentPolicy(session);
				request_content.trim();
			}
			// The shadow file (a reader of its own) keeps a copy of each chunk of the upload.
			if (shadowFile != null) {
				shadowFile.getParser().parse(session, httpContent);
			}
		}
	}

	public void requestSize(long size) {
		this.requestSize = size;
	}

	public void responseSize(long size) {
		this.responseSize = size;
	}

	/**
	 * Ignores a name that is already tagged, so the audit tag string lists each filter once.
	 */
	public void tagFilter(String filterName) {
		if (taggedFilters == null) {
			taggedFilters = new ArrayList<>();
		}
		if (!taggedFilters.contains(filterName)) {
			taggedFilters.add(filterName);
		}

	}

	public void addReqConPolicy(Integer reqConPolicyId, PolicyManager.PolicyType policyType) {
		Map<Integer, Boolean> reqConPolicyIds = (Map<Integer, Boolean>) this.reqConPolicyIds[policyType.ordinal()];
		if (reqConPolicyIds == null) {
			reqConPolicyIds = new LinkedHashMap<>();
			this.reqConPolicyIds[policyType.ordinal()] = reqConPolicyIds;
		}
		increaseReqConReadersCount();
		if (request_content == null) {
			request_content = new HttpContentCache();
		}
		reqConPolicyIds.put(reqConPolicyId, true);

	}

	/**
	 * Searches the REQ_OR_RESP_ONLY map first and then REQ_AND_RESP_BOTH, removes the id from the
	 * first map that holds it, and lowers the reader count once. An id found in neither map
	 * changes nothing.
	 */
	public void removeReqConPolicy(Integer reqConPolicyId) {
		Map<Integer, Boolean> reqOrResConPolicyIds = (Map<Integer, Boolean>) reqConPolicyIds[PolicyManager.PolicyType.REQ_OR_RESP_ONLY.ordinal()];
		Map<Integer, Boolean> reqAndResConPolicyIds = (Map<Integer, Boolean>) reqConPolicyIds[PolicyManager.PolicyType.REQ_AND_RESP_BOTH.ordinal()];

		if ((reqOrResConPolicyIds != null) && (reqOrResConPolicyIds.containsKey(reqConPolicyId))) {
			reqOrResConPolicyIds.remove(reqConPolicyId);
			decreaseReqConReadersCount();
		} else if ((reqAndResConPolicyIds != null) && (reqAndResConPolicyIds.containsKey(reqConPolicyId))) {
			reqAndResConPolicyIds.remove(reqConPolicyId);
			decreaseReqConReadersCount();
		}

	}

	/**
	 * Mirrors removeReqConPolicy for the response maps and the response reader count.
	 */
	public void removeRespConPolicy(int respConPolicyId) {

		Map<Integer, Boolean> reqOrResConPolicyIds = (Map<Integer, Boolean>) respConPolicyIds[PolicyManager.PolicyType.REQ_OR_RESP_ONLY.ordinal()];
		Map<Integer, Boolean> reqAndResConPolicyIds = (Map<Integer, Boolean>) respConPolicyIds[PolicyManager.PolicyType.REQ_AND_RESP_BOTH.ordinal()];

		if ((reqOrResConPolicyIds != null) && (reqOrResConPolicyIds.containsKey(respConPolicyId))) {
			reqOrResConPolicyIds.remove(respConPolicyId);
			decreaseRespConReaderCount();
		} else if ((reqAndResConPolicyIds != null) && (reqAndResConPolicyIds.containsKey(respConPolicyId))) {
			reqAndResConPolicyIds.remove(respConPolicyId);
			decreaseRespConReaderCount();
		}

	}

	/**
	 * Returns the live list, or null if nothing was tagged.
	 */
	public List<String> tagFilter() {
		return taggedFilters;
	}

	/**
	 * Returns the live map for that type, or null if no policy of that type was added.
	 */
	public Map<Integer, Boolean> getReqConPolicies(PolicyManager.PolicyType policyType) {
		return (Map<Integer, Boolean>) reqConPolicyIds[policyType.ordinal()];
	}

	boolean isProcessed = false;


	public boolean isProcessed() {
		return isProcessed;
	}

	/**
	 * Runs only once. It releases the body buffers and policy maps, lets the session account
	 * bandwidth, and marks the flow processed before notifying FlowRequestManager. After this call
	 * the content buffers and policy arrays are null.
	 */
	public void commitToDB(Boolean isConnectionClosed) {
		if (!isProcessed()) {
			// set to null to flush the memory
			request_content = null;
			reqConPolicyIds = null;
			response_content = null;
			respConPolicyIds = null;

			session.handleRequestBandwidth(isConnectionClosed);
			markAsCompleted();

			FlowRequestManager.notify(FlowRequest.this);
		}
	}
	
	public static Object getMessage(JSONObject json) {
		String returnMsg = json.getString(GatewayData.CLIENT_HOST_NAME.toString()) + " : ";
		returnMsg += json.getString(GatewayData.REQUEST_METHOD.toString()) + " ";
		returnMsg += json.getString(GatewayData.WS_HOST.toString()) + " ";
		returnMsg += parseUriForMessageField(json.getString(GatewayData.REQUEST_URI.toString())) + " ";
		returnMsg += json.get(GatewayData.RESPONSE_STATUS_CODE.toString());
		return returnMsg;
	}

	private static String parseUriForMessageField(String uri) {
		if (uri.contains("://")) {
			uri = uri.substring(uri.indexOf("://") + 3);
			if (uri.contains("/")) {
				uri = uri.substring(uri.indexOf("/"));
			}
		}
		if (uri.isEmpty() || (!uri.startsWith("/") && uri.contains(":"))) {
			uri = "/";
		}
		return uri;
	}

	/**
	 * Synchronized so that concurrent callers do not both reset. Resetting after 99995 keeps the
	 * counter part of the log id short.
	 */
	public static synchronized void checkAndReset_UUID_Counter() {
		long value = CasbCounterUtil.getValue(CasbCounterEnum.LOGUUID_COUNTER);
		if (value > 99995) {
			CasbCounterUtil.reset(CasbCounterEnum.LOGUUID_COUNTER);
		}
	}

	/**
	 * Builds a one-line debug summary of the session and the request. The printed request index is
	 * always 0.
	 */
	@Override
	public String toString() {

		StringBuilder toStringBuilder = new StringBuilder("Session :: ")
				.append(session.serverPipeLineCache.getServerChannelId()).append(" :: ")
				.append(" :: ").append(session.time_connect_request_in);
		int index = 0;
		toStringBuilder.append(
		":::: Request ").append(index).append(" :: ")
				.append(request_uri).append(" :: ").append(request_method).append(" :: ")
				.append(time_request_in).append(" :: ").append(time_request_out).append(" :: ")
				.append(time_response_in).append(" :: ").append(time_response_out).append(" :: ")
				.append("Remote host ip - ").append(session.client_host_ip).append(" :: ")
				.append("Remote host name - ").append(session.client_host_name).append(" :: ")
				.append("XForwardedFor host ip - ").append(session.xForwardedFor_client_host_ip)
				.append(" :: ").append("xForwardedFor host name - ")
				.append(session.xForwardedFor_client_host_name);
				index++;
		
		return toStringBuilder.toString();
	}

	/**
	 * Only the two content stages are assigned in this class.
	 */
	public enum CurrentSessionStage {
		REQUEST_HEADER, REQUEST_CONTENT, RESPONSE_HEADER, RESPONSE_CONTENT;
	}

	/**
	 * Copies the failure reason and error page from the session's flow request at construction
	 * time, so that state carries over to the new flow.
	 */
	public FlowRequest(Session session) {
		this.session = session;
		if (session.getFlowRequest() != null) {
			this.failureReason = session.getFlowRequest().failureReason();
			this.errorPage = session.getFlowRequest().getErrorPageDetails();
		}
	}

	/**
	 * Only the first call creates the shadow file. It counts as one request-content reader, so
	 * body chunks keep reaching its parser.
	 */
	public void initShadowFile(ShadowFileUploadActionParams shadowActionParams)
	{
		if(shadowFile == null)
		{
			increaseReqConReadersCount();
			shadowFile = ShadowFile.getInstance(session,shadowActionParams);
		}
	}
	public ShadowFile getShadowFile()
	{
		return shadowFile;
	}
	/**
	 * Replacing the shadow file here leaves the reader count unchanged.
	 */
	public void setShadowFile(ShadowFile shadowFile)
	{
		this.shadowFile = shadowFile;
	}

	public boolean isBlackListedFileUpload() {
		return isBlackListedFileUpload;
	}

	public void setBlackListedFileUpload(boolean isBlackListedUpload) {
		isBlackListedFileUpload = isBlackListedUpload;
	}
}
