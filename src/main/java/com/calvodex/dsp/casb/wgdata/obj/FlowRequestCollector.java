/*
 * Buffers flow requests in a synchronized list that notify appends to and getFlowRequestASArray
 * drains from the head, so requests come out oldest first. A FlowRequestToFile worker is created
 * only by initFlowRequestToFile and reads this collector's list and log type.
 */
package com.calvodex.dsp.casb.wgdata.obj;

import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.constants.enumeration.CasbLogType;
import com.calvodex.dsp.casb.gateway.db.FlowRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowRequestCollector {
	private CasbLogType logType;
	private List<FlowRequest> flowRequestList = Collections.synchronizedList(new ArrayList<>());
	private FlowRequestToFile flowRequestToFile = null;

	public FlowRequestCollector(CasbLogType logType) {
		this.logType = logType;
	}

	public FlowRequestCollector initFlowRequestToFile() {
		flowRequestToFile = new FlowRequestToFile(this);
		return this;
	}

	public FlowRequestToFile flowRequestToFile() {
		return flowRequestToFile;
	}

	public CasbLogType logType() {
		return logType;
	}

	public void logType(CasbLogType logType) {
		this.logType = logType;
	}

	public boolean isEmpty() {
		return flowRequestList.isEmpty();
	}

	public boolean isNotEmpty() {
		return !flowRequestList.isEmpty();
	}

	public int size() {
		return flowRequestList.size();
	}

	public JSONArray getFlowRequestASArray(int size) {
		JSONArray proxyDataArray = new JSONArray();
		// Counts down from size to 0 inclusive, so up to size + 1 requests are taken: size 2 takes
		// at most three, and a negative size takes none. The loop also stops as soon as the list
		// is empty.
		for (; 0 <= size && isNotEmpty(); size--) {
			FlowRequest request = flowRequestList.remove(0);
			JSONObject flowRequestJson = request.getDataJson();
			proxyDataArray.put(flowRequestJson);
		}
		return proxyDataArray;
	}

	/**
	 * Requests are dropped while CasbConstant.skipAudit() is true, and any exception is printed
	 * rather than thrown to the caller.
	 */
	public void notify(FlowRequest request) {
		try {
			if (!CasbConstant.skipAudit()) {
				flowRequestList.add(request);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
