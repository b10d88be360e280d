/*
 * Collects the timeline of one traced execution id as an ordered list of timestamped Data records,
 * each tagged with a side (server or client) and an event kind. record appends a record or, when
 * asked, updates the last one in place if it has the same side and event kind. getEventAsJSON
 * renders every record in order, while getDataAsJSON splits them into common events and
 * per-request groups; both give each record the milliseconds since the previous one and a total
 * span from first to last record.
 */
package com.calvodex.dsp.casb.debugengine.executionflow;

import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState.DataFor;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState.RecordFor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecutionFlowData {

	/**
	 * A copy-on-write list, so the JSON builders can iterate a stable snapshot while other threads
	 * append.
	 */
	List<Data> dataList = new CopyOnWriteArrayList<>();

	String id;

	String host; //raw host name used for debug purpose only

	String uri; //uri is used to describe the actual host name from client
	
	ExecutionFlowData(String id, DataFor dataFor, RecordFor recordFor, String host,String uri,String msg)
	{
		this.id = id;
		
		this.host = host;
		
		this.uri = uri;

		dataList.add(new Data(dataFor, recordFor, host,uri, msg));
	}

	Data record(DataFor dataFor, RecordFor recordFor,String host,String uri,String msg,boolean mergePrevious)
	{
		Data data = null;
		
		// The flow's host and uri are taken from the first call that supplies a non-blank value
		// and are not overwritten afterwards.
		if(this.host == null || this.host.trim().isEmpty())
		{
			this.host = host;
		}
		
		if(this.uri == null || this.uri.trim().isEmpty())
		{
			this.uri = uri;
		}

		// Merging touches only the last record and keeps its original recordTime; if its side or
		// event kind differs, a new record is appended instead.
		if(mergePrevious && !dataList.isEmpty())
		{
			data = dataList.get(dataList.size() - 1);
			if(data.merge(dataFor, recordFor, host,uri, msg))
			{
				return data;
			}
		}

		data = new Data(dataFor, recordFor,host,uri, msg);

		dataList.add(data);

		return data;
	}


	public JSONObject getEventAsJSON()
	{
		JSONObject dataObject = new JSONObject();

		dataObject.put("id", id);

		dataObject.put("host", host);

		dataObject.put("uri", uri);

		JSONArray eventList = new JSONArray();

		long previousTime = 0;
		long startTime = 0, endTime = 0;

		for (Data data : dataList) {

			if(startTime == 0)
			{
				startTime = data.recordTime;
			}

			JSONObject recordObject = new JSONObject();

			recordObject.put("event", data.recordFor);

			recordObject.put("recordTime", data.recordTime);

			recordObject.put("uri", data.uri);

			// The first record gets 0 and later ones get the gap from the previous record, e.g.
			// records at 1000, 1250 and 1600 give 0, 250 and 350, with totalTime 600.
			recordObject.put("timeTaken", previousTime > 0 ? data.recordTime - previousTime : 0);

			eventList.put(recordObject);

			endTime = previousTime = data.recordTime;
		}

		dataObject.put("eventList", eventList);

		//Total time taken for this id is the last record time minus the first record time
		dataObject.put("totalTime", endTime - startTime);

		return dataObject;
	}
	
	public JSONObject getDataAsJSON()
	{
		JSONObject dataObject = new JSONObject();

		dataObject.put("id", id);

		dataObject.put("host", host);

		JSONArray eventList = new JSONArray();
		
		JSONArray commonEvent = new JSONArray();

		JSONArray request = new JSONArray();
		
		long previousTime = 0;
		long startTime = 0, endTime = 0;

		for (Data data : dataList) {

			if(startTime == 0)
			{
				startTime = data.recordTime;
			}
			
			// A DATA_TUNNELED record discards the request group built so far and is left out of
			// the output; it also does not update previousTime or endTime, so the next record's
			// timeTaken spans back past it.
			if(data.recordFor == RecordFor.DATA_TUNNELED)
			{
				//Reset
				request = new JSONArray();
				continue;
			}

			if(data.recordFor.isCommonEvent)
			{
				commonEvent.put(data.getDataObject(previousTime));
			}
			else if(data.recordFor == RecordFor.RESPONE_CONTENT_DOWNLOADED)
			{
				// A downloaded-content event closes the current request group, so each group runs
				// from the event after the previous close up to and including this one.
				request.put(data.getDataObject(previousTime));
				eventList.put(request);

				//Reset Request
				request = new JSONArray();
			}
			else
			{
				request.put(data.getDataObject(previousTime));
			}
			
			endTime = previousTime = data.recordTime;

		}
		
		// Events after the last close form a trailing, still open group.
		if(!request.isEmpty())
		{
			eventList.put(request);
		}

		dataObject.put("commonEvents", commonEvent);
		dataObject.put("eventList", eventList);

		//Total time taken for this id is the last record time minus the first record time
		dataObject.put("totalTime", endTime - startTime);

		return dataObject;
	}

	public static class Data
	{
		long recordTime = System.currentTimeMillis();

		DataFor dataFor;

		RecordFor recordFor;

		String host;

		String uri;

		String msg;

		Data(DataFor dataFor,RecordFor recordFor,String host,String uri,String msg)
		{
			this.dataFor = dataFor;
			this.recordFor = recordFor;
			// Null or blank text is stored as an empty string, both here and in merge, so these
			// fields never hold null.
			this.host = host == null || host.trim().isEmpty() ? "" : host; 
			this.uri = uri == null || uri.trim().isEmpty() ? "" : uri;
			this.msg = msg == null || msg.trim().isEmpty() ? "" : msg; 
		}

		boolean merge(DataFor dataFor,RecordFor recordFor,String host,String uri,String msg)
		{
			if(this.dataFor.equals(dataFor) && this.recordFor.equals(recordFor))
			{
				this.host = host == null || host.trim().isEmpty() ? "" : host; 
				this.uri = uri == null || uri.trim().isEmpty() ? "" : uri;
				this.msg = msg == null || msg.trim().isEmpty() ? "" : msg; 

				
				return true;
			}
			return false;
		}


		JSONObject getDataObject(long previousTime)
		{
			JSONObject recordObject = new JSONObject();

			recordObject.put("event", recordFor);

			recordObject.put("recordTime", recordTime);
			
			if(recordFor == RecordFor.REQUEST_RECEIVED)
			{//Display only when RequestReceived.
				recordObject.put("uri", uri);
			}

			recordObject.put("timeTaken", previousTime > 0 ? recordTime - previousTime : 0);

			return recordObject;
		}
	}

}
