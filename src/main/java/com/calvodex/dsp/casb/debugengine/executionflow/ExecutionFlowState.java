/*
 * Defines the two labels attached to every recorded flow event: RecordFor names the step, and
 * DataFor names the side, server or client, that produced it.
 */
package com.calvodex.dsp.casb.debugengine.executionflow;

public class ExecutionFlowState {

	public static enum RecordFor
	{
		
		CHANNEL_ACTIVE(true),
		
		CONNECT_REQUEST(true),
		
		CONNECT_POLICY_REQ(true),
		
		CONNECT_POLICY_REQ_END(true),

		BUILD_CLIENT(true),
		
		BUILD_CLIENT_END(true),

		TCP_CONNECT(true),
		
		TCP_CONNECT_END(true),
		
		TCP_CONNECT_FAILED(true),
		
		HANDLE_SSL(true),
		
		CERTIFICATE_REVOCATION(true),
		
		CERTIFICATE_REVOCATION_END(true),
		
		HANDLE_SSL_COMPLETE(true),
		
		HANDLE_SSL_FAILED(true),
		
		HANDLE_SSL_FAILED2(true),

		CERT_CHECK_AND_CREATION(true),
		
		CERT_CHECK_AND_CREATION_END(true),
		
		CHANNEL_INACTIVE(true),
		
		REQUEST_RECEIVED(false),

		REQUEST_POLICY(false),
		
		REQUEST_POLICY_END(false),

		REQUEST_CONTENT(false),
		
		REQUEST_HEADER_FILTER(false),
		
		REQUEST_HEADER_FILTER_END(false),
		
		REQUEST_SENT(false),
		
		RESPONSE_FIRSTBYTE_RECEIVED(false),
		
		RESPONSE_HEADER_FILTER(false),
		
		RESPONSE_HEADER_FILTER_END(false),
		
		RESPONSE_POLICY(false),
		
		RESPONSE_POLICY_END(false),
		
		RESPONSE_HANDLER(false),
		
		RESPONSE_HANDLER_END(false),
		
		RESPONSE_CONTENT(false),
		
		/**
		 * ExecutionFlowData closes a request group at this constant, so renaming or replacing it
		 * changes how requests are grouped.
		 */
		RESPONE_CONTENT_DOWNLOADED(false),
		
		HTTPS_CONNECT(false),
		
		HTTPS_CONNECT_END(false),
		
		WEBSOCKET_UPGRADE(false),
		
		WEBSOCKET_UPGRADE_END(false),
		

		DATA_TUNNELED(false),
		
		DATA_TUNNELED_END(false),
		
		
		GROUP_SWITCH(false),
		
		GROUP_SWITCH_END(false),
		
		
		POLICY_REQ_CON(false),

		POLICY_REQ_CON_END(false),
		
		POLICY_RES_CON(false),

		POLICY_RES_CON_END(false),
		
		REQUEST_END(false),

		RESPONSE_CONTENT_END(false),
		;

		
		/**
		 * True marks connection-level events such as channel activity, TCP connect and SSL
		 * handling, which ExecutionFlowData.getDataAsJSON lists under commonEvents; false marks
		 * per-request events that it groups into requests.
		 */
		public boolean isCommonEvent;
		

		RecordFor(boolean isCommonEvent)
		{
			this.isCommonEvent = isCommonEvent;
		}

	}

	

	public static enum DataFor
	{
		SERVER,
		CLIENT;
	}


}
