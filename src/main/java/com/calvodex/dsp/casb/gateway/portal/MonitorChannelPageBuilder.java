/*
 * Serves the static pages, stylesheet and script of the channel-monitor portal, and answers the
 * portal's two JSON requests. One request returns the chart layout; the other returns the latest
 * sample values. The layout is built by buildChannelMonitorPage, which declares each chart by an
 * id and its dataset keys. getChannelMonitorData pushes values into ChannelDetailExecutor under
 * those same ids and keys, so the two methods must stay in step when a chart or series is added or
 * renamed. Failures in either JSON handler are logged and answered with a 500 text response.
 */
package com.calvodex.dsp.casb.gateway.portal;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.debugengine.ChannelDetailExecutor;
import com.calvodex.dsp.casb.debugengine.channelcounter.ChannelCounterData;
import com.calvodex.dsp.casb.debugengine.channelcounter.ChannelCounterEngine;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.portal.helper.Chart;
import com.calvodex.dsp.casb.gateway.portal.helper.PortalPageBuilder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorChannelPageBuilder extends PortalPageBuilder{

	private static final Logger LOGGER = Logger.getLogger(MonitorChannelPageBuilder.class.getName());
	
	/**
	 * Sends the page shown when channel monitoring is turned off; the file is read from the assets
	 * directory.
	 */
	public static void moniterChannelDisabled(HttpRequest httpRequest,ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx) {
		String fileName = CasbPath.assetsDir + "disableMonitorChannel.html";
		sendFileResponse(httpRequest, serverPipeLineCache, ctx, fileName);
	}
	
	public static void loadMonitorChannel(HttpRequest httpRequest,ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx){
		String fileName = CasbPath.assetsDir+"monitorChannel.html";
		sendFileResponse(httpRequest, serverPipeLineCache, ctx, fileName);
	}
	
	public static void monitorChannelCss(HttpRequest httpRequest,ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx){
		String fileName = CasbPath.assetsDir+"styles.css";
		sendFileResponse(httpRequest, serverPipeLineCache, ctx, fileName);
	}
	
	public static void monitorChannelJs(HttpRequest httpRequest,ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx){
		String fileName = CasbPath.assetsDir+"monitorChannel.js";
		sendFileResponse(httpRequest, serverPipeLineCache, ctx, fileName);
	}
	
	/**
	 * Switches the channel counter engine on before returning the chart layout, so loading the
	 * chart frames also starts channel counting. Any exception, including from enable(), yields a
	 * 500 response instead of the layout.
	 */
	public static void loadChartFrames(HttpRequest httpRequest,ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx){
		try {
			ChannelCounterEngine.enable();
			String message = buildChannelMonitorPage().toString();	
			sendResponse(message,ctx,HttpResponseStatus.OK);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"MonitorChannelPageBuilder - getChannelMonitorChart - Exception {0}",new Object[] {e.getMessage()});
			sendResponse("Internal Error - Error occured while accessing Monitor Channel",ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Collects one sample per series and stores it in ChannelDetailExecutor. It then returns that
	 * executor's whole chartData object, so the response carries whatever the executor has
	 * accumulated, not just this call's values.
	 */
	public static void getChannelMonitorData(HttpRequest httpRequest,ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx){
		try {
			// getJSONObject throws if a memory section such as HEAP_MEM is absent, which ends in
			// the 500 branch; optLong instead yields 0 for a missing USED_MEM_KB.
			JSONObject memoryInfo = AgentProperty.getMemoryInfo();
			
			JSONArray dataHolder = serverPipeLineCache.getServerBootstrap().getBandwidthData();
			// Uses the newest bandwidth sample (last element); before the first sample the
			// bandwidth values are 0.
			JSONObject data = dataHolder.length() > 0 ? dataHolder.getJSONObject(dataHolder.length()-1) : new JSONObject();
			ChannelCounterData serverChannelDetails = ChannelCounterEngine.getServerChannelCounter();
			ChannelCounterData clientChannelDetails = ChannelCounterEngine.getClientChannelCounter();
			
			ChannelDetailExecutor.addChartData("HEAP_MEM", "HEAP_MEM", memoryInfo.getJSONObject("HEAP_MEM").optLong("USED_MEM_KB"));
			ChannelDetailExecutor.addChartData("NON_HEAP_MEM", "NON_HEAP_MEM", memoryInfo.getJSONObject("NON_HEAP_MEM").optLong("USED_MEM_KB"));
			ChannelDetailExecutor.addChartData("DIRECT_MEM", "DIRECT_MEM", memoryInfo.getJSONObject("DIRECT_MEM").optLong("USED_MEM_KB"));
			ChannelDetailExecutor.addChartData("TOTAL_MEM", "TOTAL_MEM", memoryInfo.getJSONObject("TOTAL_MEM").optLong("USED_MEM_KB"));
			// Byte totals are converted to KB by integer division to match the KB memory series;
			// for example 5,242,880 bytes becomes 5120, and 1500 bytes truncates to 1.
			ChannelDetailExecutor.addChartData("UPLOAD_BYTES", "UPLOAD_BYTES", data.optLong("total_upload_bytes")/1024);
			ChannelDetailExecutor.addChartData("DOWNLOAD_BYTES", "DOWNLOAD_BYTES", data.optLong("total_download_bytes")/1024);
			// Both speed series share the BANDWIDTH_SPEED chart id and differ only by dataset key,
			// matching the two add calls on bandWidthChart.
			ChannelDetailExecutor.addChartData("BANDWIDTH_SPEED", "UPLOAD_SPEED", data.optLong("upload_speed"));
			ChannelDetailExecutor.addChartData("BANDWIDTH_SPEED", "DOWNLOAD_SPEED", data.optLong("download_speed"));
			ChannelDetailExecutor.addChartData("ACTIVE_CHANNEL_GRAPH", "SERVER_CHANNEL_COUNTER", serverChannelDetails.getCurrentChannelSize());
			ChannelDetailExecutor.addChartData("ACTIVE_CHANNEL_GRAPH", "CLIENT_CHANNEL_COUNTER", clientChannelDetails.getCurrentChannelSize());
			
			// These texts fill the optional keys that activeChannel registers with addOptional,
			// and they report each counter's allTimeChannelCounter field.
			ChannelDetailExecutor.addAdditionalKey("OPTIONAL_KEYS", "MAX_SERVER_CHANNEL", "Total activated server channels - "+serverChannelDetails.allTimeChannelCounter);
			ChannelDetailExecutor.addAdditionalKey("OPTIONAL_KEYS", "MAX_CLIENT_CHANNEL", "Total activated client channels - "+clientChannelDetails.allTimeChannelCounter);
			
			// The URI entries go under CHANNEL_URI_TABLE, a key that none of the charts built
			// below declare.
			ChannelDetailExecutor.addAdditionalKey("CHANNEL_URI_TABLE", "ACTIVE_SERVER_CHANNEL_URI", serverChannelDetails.getServerBootstrapURI());
			ChannelDetailExecutor.addAdditionalKey("CHANNEL_URI_TABLE", "ACTIVE_CLIENT_CHANNEL_URI", clientChannelDetails.getClientBootstrapURI());

			String message = ChannelDetailExecutor.chartData.toString();	
			sendResponse(message,ctx,HttpResponseStatus.OK);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"MonitorChannelPageBuilder - getChannelMonitorData - Exception {0}",new Object[] {e});
			sendResponse("Internal Error - Error occured while accessing Monitor Channel",ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
		}
	}
	

	
	/**
	 * Builds the chart layout and nothing else; no sample values are read here. Each Chart pairs
	 * an id with dataset keys, labels and colours, and every id and key must match those used in
	 * getChannelMonitorData.
	 */
	public static JSONArray buildChannelMonitorPage(){
		String graphType = "line";
		
		JSONArray chartList = new JSONArray();
		
		Chart heapMem	= new Chart(graphType,"HEAP_MEM",true);
		heapMem.add("HEAP_MEM","Heap Memory","rgb(245, 0, 0)"); // kb
		Chart nonHeapMem = new Chart(graphType,"NON_HEAP_MEM",true);
		nonHeapMem.add("NON_HEAP_MEM","Non-Heap Memory","rgb(0, 255, 0)"); // kb
		Chart directMem = new Chart(graphType,"DIRECT_MEM",true);
		directMem.add("DIRECT_MEM","Direct Memory","rgb(218,54,235)"); // kb
		Chart totalMem = new Chart(graphType,"TOTAL_MEM",true);
		totalMem.add("TOTAL_MEM","Total Memory","rgb(255, 113, 73)"); // kb
		
		Chart totalUpload	= new Chart(graphType,"UPLOAD_BYTES",true);
		totalUpload.add("UPLOAD_BYTES","Total Upload","rgb(235, 218, 54)"); // kb
		Chart totalDownload = new Chart(graphType,"DOWNLOAD_BYTES",true);
		totalDownload.add("DOWNLOAD_BYTES","Total Download","rgb(54,162,235)"); // kb
		
		// This is the only chart created with false as the third argument, and the only one
		// carrying optional keys.
		Chart activeChannel  = new Chart(graphType,"ACTIVE_CHANNEL_GRAPH",false);
		activeChannel.add("SERVER_CHANNEL_COUNTER","Active Server Channels","rgb(51,0,0)");
		activeChannel.add("CLIENT_CHANNEL_COUNTER","Active Clinet Channels","rgb(255,153,153)");
		activeChannel.addOptional("MAX_SERVER_CHANNEL");
		activeChannel.addOptional("MAX_CLIENT_CHANNEL");
		
		Chart bandWidthChart  = new Chart(graphType,"BANDWIDTH_SPEED",true);
		bandWidthChart.add("UPLOAD_SPEED","Upload Speed","rgb(235, 218, 54)");
		bandWidthChart.add("DOWNLOAD_SPEED","Download Speed","rgb(54,162,235)");
			
		// Array order is set by these put calls, not by creation order. The memory charts go out
		// as heap, direct, total, then non-heap.
		chartList.put(activeChannel.getAsJSONObject());
		chartList.put(bandWidthChart.getAsJSONObject());
		chartList.put(totalUpload.getAsJSONObject());
		chartList.put(totalDownload.getAsJSONObject());
		chartList.put(heapMem.getAsJSONObject());
		chartList.put(directMem.getAsJSONObject());
		chartList.put(totalMem.getAsJSONObject());
		chartList.put(nonHeapMem.getAsJSONObject());
		
		return chartList;
	}

}
