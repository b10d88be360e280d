/*
 * Serves the request-flow page and its script from the assets directory, and returns the
 * ExecutionFlowEngine's execution flow map as text. In all three handlers a failure is only logged
 * at INFO; the catch blocks write no response of their own.
 */
package com.calvodex.dsp.casb.gateway.portal;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.portal.helper.PortalPageBuilder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestFlowPageBuilder extends PortalPageBuilder{

	private static final Logger LOGGER = Logger.getLogger(RequestFlowPageBuilder.class.getName());
	
	public static void handleRequestFlow(HttpRequest httpRequest,ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx) {
		try {
			String fileName = CasbPath.assetsDir+"requestFlow.html";
			sendFileResponse(httpRequest, serverPipeLineCache, ctx, fileName);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"RequestFlowPageBuilder :: handleRequestFlow :: Exception while sending reuestFlow.html file");
		}
		
	}
	
	public static void sendRequestFlowJs(HttpRequest httpRequest,ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx) {
		try {
			String fileName = CasbPath.assetsDir+"requestFlow.js";
			sendFileResponse(httpRequest, serverPipeLineCache, ctx, fileName);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"RequestFlowPageBuilder :: handleRequestFlow :: Exception while send requestFlow.js file");
		}
	}
	
	/**
	 * The map is sent as the string form of the object ExecutionFlowEngine.getExecutionFlowMap
	 * returns, with status 200.
	 */
	public static void getRequestFlowData(HttpRequest httpRequest,ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx) {
		try {
			sendResponse(ExecutionFlowEngine.getExecutionFlowMap().toString(),ctx, HttpResponseStatus.OK);				
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"RequestFlowPageBuilder :: getRequestFlowData :: Exception while fetching Execution data");
		}
	}
}
