/*
 * Keeps a static, size-bounded map from execution id to ExecutionFlowData and records flow events
 * into it only while tracing is on, either for all hosts or for a list of enabled hosts.
 * createFlow starts the flow for an id and has to come first, since record and endFlow do nothing
 * for an unknown id. record also checks the host against the enabled list, while createFlow and
 * endFlow do not. getExecutionFlowMap snapshots the map and renders each flow as JSON; exceptions
 * inside the entry points are printed and yield a null result.
 */
package com.calvodex.dsp.casb.debugengine.executionflow;

import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState.DataFor;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState.RecordFor;
import com.calvodex.dsp.casb.gateway.portal.CpPortal;
import com.calvodex.dsp.casb.gateway.utils.HostAndPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class ExecutionFlowEngine {
	
	private static final List<String> DEBUG_ENABLED_HOST = new CopyOnWriteArrayList<>();
	
	/**
	 * Bounded cache, drops the oldest inserted flow beyond 100 entries
	 */
	private static final Map<String, ExecutionFlowData> EXECUTION_FLOW_MAP = Collections.synchronizedMap(new LinkedHashMap<String, ExecutionFlowData>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ExecutionFlowData> eldest) {
			if(size() > 100)
			{
				return true;
			}
			return false;
		};		
	});
	
	/**
	 * Set while at least one host is in DEBUG_ENABLED_HOST; enableAll is a separate switch, and
	 * either one turns tracing on.
	 */
	private static boolean enable = false;
	
	private static boolean enableAll = false;
	
	private static final ReentrantLock LOCK_OBJ = new ReentrantLock(true);

	public static final void cleanUp() {
		try {

			DEBUG_ENABLED_HOST.clear();
			EXECUTION_FLOW_MAP.clear();
			enableAll = false;
			enable = false;

		} catch ( Exception e ) {

			e.printStackTrace();

		}
	}

	private static String getHostFromURL( String url ) throws Exception {

		String host = url;

		String[] splitStr = host.split( "://" );

		if( splitStr.length > 1 ) {

			host = splitStr[ 1 ];

		}

		splitStr = host.split( "/" );

		host = splitStr[ 0 ];

		return host;

	}

	public static final void enableAll()
	{
		enableAll = true;
	}

	public static final void disableAll()
	{
		enableAll = false;
	}
	
	public static final void enableHost(String host) {
		try {

			enable = true;

			host = getHostFromURL( host );

			if( DEBUG_ENABLED_HOST.contains( host ) ) {

				return;

			}

			DEBUG_ENABLED_HOST.add( host );

		} catch ( Exception e ) {

			e.printStackTrace();
		}
	}

	public static final void disableHost(String host) {
		try {

			host = getHostFromURL( host );

			DEBUG_ENABLED_HOST.remove( host );

			// Host-based tracing stays on only while some host remains in the list.
			enable = !DEBUG_ENABLED_HOST.isEmpty();

		} catch ( Exception e ) {

			e.printStackTrace();
		}
	}

	public static boolean isEnabled()
	{
		return enableAll || enable;
	}
	
	static boolean isLoggable( String host ) throws Exception {

		// A record without a host is kept whatever the enabled list holds.
		if(host == null || host.trim().isEmpty())
		{
			return true;
		}
		
		if(enableAll)
		{
			return true;
		}
		
		Iterator<String> itr = DEBUG_ENABLED_HOST.iterator();

		while( itr.hasNext() ) {

			String enabledHost = itr.next();

			// Matching is by substring, so an enabled entry also matches any longer host name that
			// contains it.
			if( host.contains( enabledHost ) ) {

				return true;

			}

		}

		return false;

	}
	
	/*
	 * 
	 * id per Request-Execution Id
	 * 
	 */
	public static ExecutionFlowData createFlow(String id, DataFor dataFor, RecordFor recordFor, String host,String uri, String msg) {
		
		ExecutionFlowData executionFlowData = null;
		
		try
		{
			if( !isEnabled() ){

				return executionFlowData;

			}
			
			executionFlowData = new ExecutionFlowData(id, dataFor, recordFor, host,uri, msg);
			
			// Reusing an id replaces its earlier flow; beyond 100 ids the eldest is dropped, after
			// which record calls for that id do nothing.
			EXECUTION_FLOW_MAP.put(id, executionFlowData);

		}
		catch (Exception  e)
		{
			
			e.printStackTrace();
		}

		return executionFlowData;
	}

	public static ExecutionFlowData.Data record(String id, DataFor dataFor, RecordFor recordFor, String host,String uri, String msg,
			boolean mergePrevious) {
		
		ExecutionFlowData.Data data = null;
		
		try
		{
			if( !isEnabled() ){

				return data;

			}
			
			ExecutionFlowData executionFlowData = EXECUTION_FLOW_MAP.get(id);

			// An unknown id and a host outside the enabled list both leave the flow unchanged and
			// return null.
			if( executionFlowData == null || !isLoggable( host ) ){

				return data;

			}
			
			data = executionFlowData.record(dataFor, recordFor, host,uri, msg, mergePrevious);
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		return data;
	}

	public static ExecutionFlowData.Data record(String id, DataFor dataFor, RecordFor recordFor, String host,String uri, String msg) {
		
		ExecutionFlowData.Data data = null;
		
		try
		{
			if( !isEnabled() ){

				return data;

			}
			
			data = record(id, dataFor, recordFor, host,uri, msg, false);
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		return data;
	}
	
	
	public static ExecutionFlowData.Data record(String id, DataFor dataFor, RecordFor recordFor, HostAndPort hostAndPort,String uri, String msg) {
		
		ExecutionFlowData.Data data = null;
		
		try
		{
			if( !isEnabled() ){

				return data;

			}
			
			// Only the host part of hostAndPort is used, and a null HostAndPort becomes a null
			// host, which isLoggable accepts.
			String host = (hostAndPort == null) ? null : hostAndPort.host();
			data =  record(id, dataFor, recordFor,host, uri, msg, false);
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		return data;
	}

	public static ExecutionFlowData.Data record(String id, DataFor dataFor, RecordFor recordFor, HostAndPort hostAndPort,String uri, String msg, boolean mergePrevious) {
		
		ExecutionFlowData.Data data = null;
		
		try
		{
			if( !isEnabled() ){

				return data;

			}
			
			String host = (hostAndPort == null) ? null : hostAndPort.host();
			data =  record(id, dataFor, recordFor,host, uri, msg, mergePrevious);
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		return data;
	}


	public static ExecutionFlowData endFlow(String id, DataFor dataFor, RecordFor recordFor, String host,String uri, String msg) {
	
		ExecutionFlowData executionFlowData = null;
		
		try
		{
			if( !isEnabled() ){

				return executionFlowData;

			}
			
			executionFlowData = EXECUTION_FLOW_MAP.get(id);

			if(executionFlowData != null)
			{
				// endFlow never merges and appends even when the host is outside the enabled list,
				// then returns the whole flow rather than the new record.
				executionFlowData.record(dataFor, recordFor, host,uri,msg, false);
			}
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		return executionFlowData;
	}
	
	
	public static JSONObject getExecutionFlowMap()
	{
		Map<String, ExecutionFlowData> cacheCopy;

		// The copy is made under the map's own monitor, which iterating a synchronized map
		// requires; the JSON is then built from the copy outside both locks.
		LOCK_OBJ.lock();

		try
		{
			synchronized (EXECUTION_FLOW_MAP)
			{
				cacheCopy = new LinkedHashMap<>(EXECUTION_FLOW_MAP);
			}
		}
		finally
		{
			LOCK_OBJ.unlock();
		}

		JSONObject result = new JSONObject();

		Set<String> keySet = cacheCopy.keySet();

		for (String key : keySet)
		{
			ExecutionFlowData data = cacheCopy.get(key);
			// Flows with a null uri, or whose uri is the portal domain on port 443, are left out
			// of the result.
			if(data.uri != null && !(data.uri.equals(CpPortal.DOMAIN + ":443"))){
				result.put(key, data.getDataAsJSON());
			}
		}

		return result;
	}
	
	

	
}
