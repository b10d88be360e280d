/*
 * Routes each request that reaches the gateway's own portal to a handler and reports whether it
 * was handled. CONNECT requests are tested first; they get a placeholder client and the TLS setup
 * step, and that client stays in the ServerPipeLineCache for later requests on the pipeline. Other
 * requests are matched by URI suffix. MonitorChannelEnum routes are tried first, then "/comm"
 * operations, then the fixed pages in else-if order. Anything unmatched gets a bad-gateway
 * response.
 */
package com.calvodex.dsp.casb.gateway.portal;

import com.calvodex.dsp.casb.gateway.ProxyClient;
import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.ssl.trust.TrustWarningHandler;
import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

import java.lang.reflect.Method;

public class CpPortal
{
    public static final String DOMAIN = "portal.gatewayservice.example";

    /**
     * Marks a command URI of the form .../<operation>/comm, where the operation is the path
     * segment just before this suffix.
     */
    public static final String ENDSWITH = "/comm";
    public static final String PORTAL = "/portal";
    public static final String THREAD_DUMP = "/threaddump";
    public static final String HEAP_DUMP = "/heapdump";
    public static final String CA_CERT = "/downloadcacert";
    public static final String INSTALL_CERT = "/installcacert";
    public static final String REQUEST_FLOW = "/requestFlow";
    public static final String REQUEST_FLOW_DATA = "/fetchflowData";
    public static final String REQUEST_FLOW_JS = "/requestFlow.js";
    public static final String OP_ADDTOALLOWINGCLIENTS = "addToAllowingClients";

    /**
     * Returns true when a portal branch took the request, including an unknown "/comm" operation
     * that does nothing. Returns false only after an unmatched URI was answered with bad gateway.
     * Handler exceptions, including reflective ones from monitor routes, propagate to the caller.
     */
    public static Boolean handleRequest(HttpRequest httpRequest, ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx) throws Exception
    {
        // CONNECT is checked before any suffix match because its target is host:port rather than a
        // path.
        if (httpRequest.method().equals(HttpMethod.CONNECT))
        {
            handleConnect(httpRequest, serverPipeLineCache, ctx);
            return true;
        }

        String uri = httpRequest.uri();

        // Monitor routes take priority over every suffix below. A null result means no route
        // matched or its handler could not be resolved.
        Method m=handleChannelMonitor(uri);

        if (m!=null) 
        { 
            // The handlers are static, so the invoke target is null and the three arguments match
            // the signature resolved in MonitorChannelEnum.
            m.invoke(null, httpRequest, serverPipeLineCache, ctx); 
            return true; 
        } 
        else if (uri.endsWith(ENDSWITH))
        {
            if(uri.contains(DOMAIN))
            {
                // Example: an absolute URI ending in DOMAIN + "/addToAllowingClients/comm" is cut
                // to "/addToAllowingClients/comm". A path-only URI skips this step and already has
                // that form.
                uri = uri.substring(uri.indexOf(DOMAIN) + DOMAIN.length());
            }
            uri = uri.substring(1);
            // Dropping the leading slash gives "addToAllowingClients/comm", and the text before
            // its first slash is the operation, "addToAllowingClients".
            String operation = uri.substring(0, uri.indexOf("/"));
            switch(operation)
            {
                case CpPortal.OP_ADDTOALLOWINGCLIENTS :
                    // Uses the client stored on the cache, which handleConnect sets. The host is
                    // added to the allowed set before the connection-established reply is sent.
                    String client_host_name = serverPipeLineCache.getClient().getBootstrap().session().getClientHostName();
                    TrustWarningHandler.addToCurrentlyAllowedClients(client_host_name);
                    ProxyUtils.sendConnectionEstablished(ctx).sync();
                    break;
                default:

            }

            return true;
        }
        else if (uri.endsWith(PORTAL))
        {
            CpPortalPageBuilder.getHomePageData(httpRequest, serverPipeLineCache, ctx);
            return true;
        }
        else if (uri.endsWith(THREAD_DUMP))
        {
            CpPortalPageBuilder.getThreadDumpData(httpRequest, serverPipeLineCache, ctx);
            return true;
        }
        else if (uri.endsWith(HEAP_DUMP))
        {
            CpPortalPageBuilder.getHeapDumpData(httpRequest, serverPipeLineCache, ctx);
            return true;
        }
        else if (uri.toLowerCase().endsWith(CA_CERT))
        {
            DownloadCAPortal.handleDownloadCACert(httpRequest, serverPipeLineCache, ctx);
            return true;
        }
        else if (uri.toLowerCase().endsWith(INSTALL_CERT))
        {
            DownloadCAPortal.handleInstallCACert(httpRequest, serverPipeLineCache, ctx);
            return true;
        }
        else if (uri.endsWith(REQUEST_FLOW))
        {
            RequestFlowPageBuilder.handleRequestFlow(httpRequest, serverPipeLineCache, ctx);
            return true;
        }
        else if (uri.endsWith(REQUEST_FLOW_DATA))
        {

            RequestFlowPageBuilder.getRequestFlowData(httpRequest, serverPipeLineCache, ctx);
            return true;
        }
        else if (uri.endsWith(REQUEST_FLOW_JS))
        {

            RequestFlowPageBuilder.sendRequestFlowJs(httpRequest, serverPipeLineCache, ctx);
            return true;
        }
        else
        {
            ProxyUtils.sendBadGatewayResponse(ctx);
        }

        return false;
    }

    public static Method handleChannelMonitor(String uri)
    {
        for(MonitorChannelEnum routes:MonitorChannelEnum.values())
        {
            if(uri.endsWith(routes.route))
                return routes.method;
            
        }
        return null;
    }

    /**
     * Builds a client with dummyBuild from the cached channel id, host and port, server bootstrap
     * and session. It stores the client and the CONNECT target on the cache, and only then hands
     * the cache to the established-reply and TLS step.
     */
    public static void handleConnect(HttpRequest httpRequest, ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx) throws Exception
    {
        ProxyClientBootstrap clientBootStrap = ProxyClient.bootstrap();

        clientBootStrap.withID(serverPipeLineCache.getServerChannelId());
        clientBootStrap.withHostAndPort(serverPipeLineCache.getHostAndPort());
        clientBootStrap.withMethod(httpRequest.method());

        clientBootStrap.withServer(serverPipeLineCache.getServerBootstrap());
        clientBootStrap.withServerCtx(ctx);
        clientBootStrap.withServerPipeLineCache(serverPipeLineCache);
        clientBootStrap.withSession(serverPipeLineCache.session());

        ProxyClient client = clientBootStrap.dummyBuild();
        serverPipeLineCache.setClient(client);
        serverPipeLineCache.setURI(httpRequest.uri());

        ProxyUtils.sendConnectEstablishedAndHandleSSL(serverPipeLineCache);
    }
}
