/*
 * Dispatches requests that arrive over the agent's TCP channel to a handler, chosen by an exact
 * match on the URL string. Each handler writes into a fresh JSONObject that execute returns. Sync
 * and HTTP ping work runs on a new background thread, so the reply goes out before that work ends,
 * while a delete request runs on the caller's thread. Handlers read their parameters with
 * CommConstants keys and act through AgentProperty, SyncManager and AgentServerCommunicator.
 */
package com.calvodex.dsp.casb.comm.conf;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.comm.CommConstants;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.sync.SyncManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpRequestProcessor {

	private TcpRequestProcessor() {
	}

	private static final Logger LOGGER = Logger.getLogger("CommLogger");

	/**
	 * An unknown URL is only logged, so the caller gets an empty object back; JSON errors from a
	 * handler propagate to the caller.
	 */
	public static JSONObject execute(String URL, JSONObject reqJsn, String remoteAddress) throws Exception {
		JSONObject rspnJsn = new JSONObject();
		switch (URL) {
		case "api/agent/webgateway/requestSync":
			requestSync(reqJsn, rspnJsn);
			break;
		case "api/agent/webgateway/ping":
			ping(reqJsn, rspnJsn);
			break;
		case "api/agent/webgateway/deleteServer":
			deleteServer(remoteAddress, reqJsn, rspnJsn);
			break;
		default:
			unKnownURL(URL, remoteAddress);
			break;
		}
		return rspnJsn;
	}

	private static void requestSync(JSONObject reqJsn, JSONObject rspnJsn) throws JSONException {
		// Both fields are read before the length check, so a missing one fails first. Any request
		// with keys beyond these two is then rejected.
		Integer testPort = reqJsn.getInt(CommConstants.SERVER_PORT);
		String testProtocol = reqJsn.get(CommConstants.SERVER_PROTOCOL).toString();
		if (reqJsn.length() != 2) {
			throw new JSONException("Extra Param Found");
		}
		try {
			Thread httpPingThread = new Thread(new Runnable() {
				public void run() {
					try {
						// The new port and protocol are tested, and saved if the test passes, only
						// when they differ from the current config; the protocol is compared
						// ignoring case. The sync is interrupted either way, unless something
						// throws.
						if (AgentProperty.conf().getServerPort().intValue() != testPort.intValue() || !testProtocol.equalsIgnoreCase(AgentProperty.conf().getServerProtocol())) {
							boolean status = AgentServerCommunicator.testNewPortAndProtocol(testPort, testProtocol);
							if (status) {
								SyncManager.saveNreload(reqJsn);
							}
						}
						SyncManager.interruptSync();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, "TestPing_" + Thread.currentThread().getId());
			httpPingThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void ping(JSONObject reqJsn, JSONObject rspnJsn) throws JSONException {
		// Only the text "true", ignoring case, turns the ping on; a value such as "yes" yields
		// false.
		Boolean isHttpPing = Boolean.parseBoolean(reqJsn.get(CommConstants.IS_HTTP_PING_NEEDED).toString());
		String pingPongUniqueKey = reqJsn.get(CommConstants.PING_KEY).toString();
		// Echoed before any thread starts, so every reply carries the key.
		rspnJsn.put(CommConstants.PING_KEY, pingPongUniqueKey);

		if (isHttpPing) {
			try {
				Thread httpPingThread = new Thread(new Runnable() {
					public void run() {
						try {
							// If httpPing throws, memoryDetail is skipped.
							AgentServerCommunicator.httpPing(false, pingPongUniqueKey);
							AgentServerCommunicator.memoryDetail();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, "PingPong_" + Thread.currentThread().getId());
				httpPingThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void deleteServer(String remoteAddress, JSONObject reqJsn, JSONObject rspnJsn) throws Exception {
		Long agentUid = reqJsn.getLong(CommConstants.AGENT_UID);
		LOGGER.log(Level.INFO, "Delete Server Request from {0}", remoteAddress);
		// Only a UID that matches this agent's own UID acts; any other UID is just logged.
		if (agentUid.longValue() == AgentProperty.conf().getAgentUID().longValue()) {
			if (AgentProperty.conf().isZcp()) {
				AgentProperty.deleteGateway();
			} else {
				JSONObject jsn = new JSONObject();
				jsn.put(CommConstants.IS_ENABLED, false);
				SyncManager.saveNreload(jsn);
				LOGGER.log(Level.INFO, "Verifying delete req via http");
				SyncManager.interruptSync();
			}
		} else {
			LOGGER.log(Level.INFO, "Invalid Delete Server Request from {0} with UID = {1}", new Object[]{remoteAddress, agentUid});
		}
	}

	private static void unKnownURL(String URL, String remoteAddress) {
		LOGGER.log(Level.INFO, "Request from {0} with invalid URL : {1}", new Object[]{remoteAddress, URL});
	}
}
