/*
 * Maps monitoring page routes to static MonitorChannelPageBuilder handlers, which CpPortal invokes
 * by reflection when a URI ends with a route. Each constant's handler is resolved once, at enum
 * initialization. The cp.gateway.netty.channel.monitor level at that moment decides whether real
 * pages or the disabled page are served.
 */
package com.calvodex.dsp.casb.gateway.portal;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum MonitorChannelEnum
{
    MONITOR_CHANNEL("/monitorChannel", intitializeRouteMethod("loadMonitorChannel")),
    FETCH_CHANNEL_DATA("/getChannelChartData", intitializeRouteMethod("getChannelMonitorData")),
    LOAD_CHART_OUTLET("/getChartOutlet", intitializeRouteMethod("loadChartFrames")),
    STYLES_FILE("/cpstyles.css", intitializeRouteMethod("monitorChannelCss")),
    MONITOR_CHANNEL_JS("/monitorChannel.js", intitializeRouteMethod("monitorChannelJs"));

    /**
     * Compared with endsWith in CpPortal.handleChannelMonitor, case-sensitively, in declaration
     * order.
     */
    String route;
    /**
     * Null when resolution failed; CpPortal then moves on to its other routes.
     */
    Method method;
    private static final Logger LOGGER = Logger.getLogger(MonitorChannelPageBuilder.class.getName());


    MonitorChannelEnum(String route, Method method)
    {
        this.route=route;
        this.method=method;
    }

    public static int getMonitorLevel()
    {
        // Read from the system property on every call. A missing or non-numeric value yields 0,
        // which disables both features. Level 1 enables channel monitoring, and 2 or more also
        // enables execution flow.
        return Integer.getInteger("cp.gateway.netty.channel.monitor", 0);
    }

    public static boolean isMonitorChannelEnabled()
    {
        int monitorLevel=getMonitorLevel();
        return (monitorLevel>=1);
    }

    public static boolean isExecutionFlowEnabled()
    {
        int monitorLevel=getMonitorLevel();
        return (monitorLevel>=2);
    }

    // Resolves the page handler for a route; every route maps to the disabled page when monitoring is off
    public static Method intitializeRouteMethod(String methodName)
    {
        Method method=null;
        try
        {
            if (!isMonitorChannelEnabled())
            {
                method=MonitorChannelPageBuilder.class.getMethod("moniterChannelDisabled", HttpRequest.class, ServerPipeLineCache.class, ChannelHandlerContext.class);
            }
            else
            {
                // The named method must be public and take exactly (HttpRequest,
                // ServerPipeLineCache, ChannelHandlerContext); otherwise getMethod throws and null
                // is returned.
                method=MonitorChannelPageBuilder.class.getMethod(methodName, HttpRequest.class, ServerPipeLineCache.class, ChannelHandlerContext.class);
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.INFO, "Exception occured in monitorChannelEnum ", ex);
        }

        return method;
    }
}
