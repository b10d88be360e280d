/*
 * Names the fields of a gateway traffic record and writes them into JSON under a key chosen by
 * AgentProperty.isZcp(): the cloud name when it is true, the onPrem name otherwise. Constants
 * declared without arguments use their own constant name for both keys, filled in lazily.
 * putInToJsn skips null and blank values and, in isZcp() mode, lowercases fields flagged with
 * setIsStrField. The key is cached on the first toString() call, so the mode must be settled
 * before any field is first written.
 */
package com.calvodex.dsp.casb.gateway.db;

import com.calvodex.dsp.casb.conf.AgentProperty;

import org.json.JSONObject;

public enum GatewayData {

	CHANNEL_ID, CLIENT_HOST_IP, CLIENT_HOST_NAME, WS_HOST, IS_SSL, IS_SSL_INTERCEPTED, REQUEST_URI, REQUEST_PROTOCOL_VERSION, REQUEST_HEADERS,
	REQUEST_HEADERS_HOST, REQUEST_HEADERS_CONTENT_RANGE, RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_AS_TEXT, RESPONSE_PROTOCOL_VERSION, RESPONSE_HEADERS,
	RESPONSE_HEADERS_CON_DIS, RESPONSE_HEADERS_CONTENT_TYPE, TIME_REQUEST_IN, TIME_REQUEST_OUT, TIME_RESPONSE_IN, TIME_RESPONSE_OUT, UPLOAD_SIZE,
	DOWNLOAD_SIZE, TOTAL_SIZE, CONNECT_URI, CONNECT_TIME_REQUEST_IN, TIME_LOGGED, SERVER_FAILURE_REASON, IS_AUTHORIZED, IS_BANNED,
	REQUEST_HEADERS_USER_AGENT_PARSED, DOMAIN_REPUTATION, DOMAIN_PRIMARY_CATEGORY, DOMAIN_CATEGORIES, TAGGEDFILTER, HOSTID, TIME, HOSTTYPE, _zl_timestamp,
	MESSAGE, LOG_UUID, SOURCE, VENDOR, CLOUD_APP,
	ALIAS("ALIAS", "hostname".toUpperCase()),
	CLIENT_FAILURE_REASON("CLIENT_FAILURE_REASON", "failurereason".toUpperCase()),
	DOMAIN_HASH("DOMAIN_HASH", "application_hash".toUpperCase()),
	REQUEST_HEADERS_CONTENT_TYPE("REQUEST_HEADERS_CONTENT_TYPE", "content_type".toUpperCase()),
	REQUEST_HEADERS_USER_AGENT("REQUEST_HEADERS_USER_AGENT", "user_agent".toUpperCase()),
	REQUEST_METHOD("REQUEST_METHOD", "httpmethod".toUpperCase()),
	TIME_GENERATED("OriginatingTime", "time_generated".toUpperCase()),
	TIME_LOGGING_END("TIME_LOGGING_END", "endtime".toUpperCase()),
	TIME_LOGGING_START("TIME_LOGGING_START", "starttime".toUpperCase()),
	UPLOADED_FILENAME("UPLOADED_FILENAME", "filename".toUpperCase()),;

	/**
	 * Both stay null for constants declared without arguments until onPrem() or cloud() first
	 * replaces them with name().
	 */
	String onPrem, cloud;

	/**
	 * Read only when isZcp() is true; enum constants are shared, so setting it changes the
	 * behaviour for every caller of that field.
	 */
	boolean isStrField = false;

	String finalized;

	GatewayData () {
	}

	GatewayData (String onPrem, String cloud) {
		this.onPrem = onPrem;
		this.cloud = cloud;
	}
	public String onPrem(){
		if(onPrem==null){
			onPrem = super.name();
		}
		return onPrem;
	}

	public String cloud() {
		if (cloud == null) {
			cloud = super.name();
		}
		return cloud;
	}

	public void setIsStrField(boolean isStrField) {
		this.isStrField = isStrField;
	}

	public JSONObject putInToJsn(JSONObject json, Object inputVal) {
		if (inputVal == null) {
			return json;
		}
		// In isZcp() mode a flagged field is treated as text whatever its type, so Integer 42 is
		// stored as the string "42"; in the other mode only String values are checked. For
		// example, "  " is dropped in both modes, while "ABC" becomes "abc" only in isZcp() mode.
		if ( (AgentProperty.isZcp() && isStrField) || (!AgentProperty.isZcp() && inputVal instanceof String) ) {
			String strVal = inputVal.toString();
			if (strVal.trim().isEmpty()) {
				return json;
			}
			if (AgentProperty.isZcp()) {
				inputVal = strVal.toLowerCase();
			}
		}
		json.put(this.toString(), inputVal);
		return json;
	}

	/**
	 * For example, TIME_GENERATED gives "TIME_GENERATED" for true and "OriginatingTime" for false,
	 * and ALIAS gives "HOSTNAME" for true and "ALIAS" for false.
	 */
	public String toString(boolean isZcp) {
		if (isZcp) {
			return cloud();
		} else {
			return onPrem();
		}
	}

	@Override
	public String toString() {
		// Once this is cached, a later change in isZcp() no longer affects the key that toString()
		// and putInToJsn use.
		if(finalized==null){
			finalized = toString(AgentProperty.isZcp());
		}
		return finalized;
	}
}
