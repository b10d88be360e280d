/*
 * Buffers sessions handed in through notify in a synchronized list and returns them oldest first
 * as JSON batches through getSessionASArray. An optional SessionToFile worker, made by
 * initSessionToFile with this collector, drains that list. The log type held here names the
 * worker's thread and picks its temp file prefix.
 */
package com.calvodex.dsp.casb.wgdata.obj;

import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.constants.enumeration.CasbLogType;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.wgdata.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class SessionCollector {
	private CasbLogType logType;
	private List<Session> sessionList = Collections.synchronizedList(new ArrayList<>());
	private SessionToFile sessionToFile = null;

	public SessionCollector(CasbLogType logType) {
		super();
		this.logType = logType;
	}
	
	public SessionCollector initSessionToFile() {
		sessionToFile= new SessionToFile(this);
		return this;
	}
	
	public SessionToFile sessionToFile() {
		return sessionToFile;
	}
	
	public CasbLogType logType() {
		return logType;
	}
	public void logType(CasbLogType logType) {
		this.logType = logType;
	}
	public boolean isEmpty() {
		return sessionList.isEmpty();
	}
	public boolean isNotEmpty() {
		return !sessionList.isEmpty();
	}
	public int size() {
		return sessionList.size();
	}
	
	/**
	 * Each session is removed from the head, so it is returned only once. The loop test 0 <= size
	 * lets it take size+1 sessions, e.g. 101 for 100, and it stops early once the list is empty.
	 */
	public JSONArray getSessionASArray(int size) {
		JSONArray proxyDataArray = new JSONArray();
		for (; 0 <= size && isNotEmpty(); size--) {
			Session session = sessionList.remove(0);
			JSONArray sessionArray = session.formDataArray();
			JsonUtil.merge(proxyDataArray, sessionArray);
		}
		return proxyDataArray;
	}
	
	public void notify(Session session) {
		try {
			// While skipAudit() is true, sessions are dropped rather than queued.
			if (!CasbConstant.skipAudit()) {
				sessionList.add(session);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
