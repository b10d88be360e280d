/*
 * Starts and stops the gateway's proxy listener, keeping one ProxyServer per numeric id in a
 * static map, each paired with the ProxyServerBootstrap that holds its settings. startGateway
 * works only on id 1. It checks the required files through canStart, copies settings from
 * AgentProperty into the bootstrap and calls start, which loads policy and app data, creates four
 * event loop groups and binds the port. silentStopGateway stops every running or starting server
 * and empties the map, and stopGateway also reports the stopped status. State moves from STOPPED
 * to STARTING, STARTED, STOPPING and back to STOPPED.
 */
package com.calvodex.dsp.casb.gateway;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.gateway.chain.ProxyChain;
import com.calvodex.dsp.casb.gateway.dlp.DLPManager;
import com.calvodex.dsp.casb.gateway.filter.domaingroup.DomainGroupManager;
import com.calvodex.dsp.casb.gateway.policy.AppAuthorizedManager;
import com.calvodex.dsp.casb.gateway.policy.AppBannedManager;
import com.calvodex.dsp.casb.gateway.policy.PolicyManager;
import com.calvodex.dsp.casb.gateway.ssl.trust.TrustWarningHandler;
import com.calvodex.dsp.casb.gateway.utils.ProxyServerStates;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller Class which starts/stops the Calvodex gateway
 */
public class ProxyServer {

    //<editor-fold defaultstate="collapsed" desc="static proxy holder">
    private static final Logger LOGGER = Logger.getLogger("ProxyLogger");
    private static Map<Integer, ProxyServerBootstrap> proxyList = new HashMap<>();

    /**
     * Creates the pair lazily on first lookup, so repeated calls with the same id return the same
     * bootstrap until silentStopGateway removes it. A new pair starts in STOPPED.
     */
    public static ProxyServerBootstrap bootstrap(int id) {
        ProxyServerBootstrap ret = proxyList.get(id);
        if (ret == null) {
            ret = bootstrap();
            proxyList.put(id, ret);
        }
        return ret;
    }
    //</editor-fold>

    public static void startGateway() throws Exception {
        // Does nothing while id 1 is STARTING, STARTED or STOPPING, so a second call cannot bind
        // the port twice.
        if (bootstrap(1).server().state() == ProxyServerStates.STOPPED) {
            ProxyChain proxyChain = ProxyChain.getNewChainObj();
            // canStart runs first and throws when a file is missing or a keystore will not load,
            // so the server stays STOPPED and nothing after it runs. build returns the same
            // ProxyServer, whose start is then called.
            bootstrap(1).canStart()
                    .withPort(AgentProperty.conf().getAgentProxyPort())
                    .withAlias(AgentProperty.conf().getAgentAlias())
                    .withTransparent(AgentProperty.conf().getTransparent())
                    .withProxyChain(proxyChain)
                    .setSSLProviders()
                    .withSslConnectTimeOut(AgentProperty.conf().sslConnectTimeOut())
                    .withWebsocketConnectTimeOut(AgentProperty.conf().websocketConnectTimeOut())
                    .withWebsocketMaxFramePayLoad(AgentProperty.conf().websocketMaxFramePayLoadInBytes())
                    .build().start();
        }
    }

    public static void silentStopGateway() {
        // copy of the keys, entries are removed while iterating
        Set<Integer> proxyIds = new HashSet<>(proxyList.keySet());
        for (Integer id : proxyIds) {
            ProxyServerBootstrap bootstrap = proxyList.get(id);
            // Servers in STOPPED or STOPPING are not stopped again, but they are still removed
            // from the map.
            if (bootstrap.server().state() == ProxyServerStates.STARTED
                    || bootstrap.server().state() == ProxyServerStates.STARTING) {
                bootstrap.server().stop();
            }
            // The two-argument remove drops the entry only if it still maps to this bootstrap.
            // Afterwards, bootstrap(1) builds a fresh pair.
            proxyList.remove(id, bootstrap);
        }
    }

    public static void stopGateway() {
        // Only this path reports the stopped status to the server.
        silentStopGateway();
        AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.PROXY_SERVER_STOPPED, "PROXY_STATUS");
    }

    //<editor-fold defaultstate="collapsed" desc="Proxy server Instanciation">
    private static ProxyServerBootstrap bootstrap() {
        // The server and its bootstrap reference each other: the bootstrap's constructor receives
        // the server, and the server's field is set here.
        ProxyServer proxyServer = new ProxyServer();
        proxyServer.bootstrap = new ProxyServerBootstrap(proxyServer);
        return proxyServer.bootstrap;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Server Communication">
    private ProxyServerBootstrap bootstrap;

    /**
     * If any step of start throws after STARTING is set, the state stays STARTING, and
     * silentStopGateway still stops a server in that state.
     */
    private ProxyServerStates state = ProxyServerStates.STOPPED;

    public ProxyServerStates state() {
        return state;
    }

    public void start() throws Exception {
        state = ProxyServerStates.STARTING;
        LOGGER.log(Level.INFO, "Going to start new proxy server instance : {0}", bootstrap);
        // Policies, domain groups and app lists are loaded before the port is bound, so no
        // connection sees them unloaded.
        // The stored list of blocked upload services must be in place before the policies are
        // parsed, as the parser adds a block to each listed policy.
        DLPManager.loadFileUploadPolicies(AgentProperty.conf().fileUploadBlockedServices());
        PolicyManager.reLoadPolicies();
        DomainGroupManager.reLoadDomainGroup();
        AppBannedManager.loadFile(false);
        AppAuthorizedManager.loadFile(false);
        TrustWarningHandler.reset();
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // For example, 8 processors give 80 threads per group, or 320 across the four groups.
        int nThreads = availableProcessors * 10;
        bootstrap.serverPrimaryEventGroup(nThreads).serverSecodaryEventGroup(nThreads);
        bootstrap.clientPrimaryEventGroup(nThreads).clientSecodaryEventGroup(nThreads);
        ServerBootstrap nettyServerBootstrap = new ServerBootstrap();
        // With the single-argument group call, the primary server group both accepts connections
        // and serves the accepted channels. The secondary and client groups are only stored on the
        // bootstrap here.
        nettyServerBootstrap.group(bootstrap.serverPrimaryEventGroup());
        nettyServerBootstrap
                .channel(NioServerSocketChannel.class);
        nettyServerBootstrap
                .childHandler(new ProxyServerChannelInitializer(bootstrap.serverPrimaryEventGroup(), bootstrap));
        // sync blocks until the bind completes and rethrows a bind failure, such as a port already
        // in use. STARTED and the status report below therefore follow only a successful bind.
        ChannelFuture channelFuture = nettyServerBootstrap
                .bind(bootstrap.port()).sync();
        bootstrap.channelFuture(channelFuture);
        state = ProxyServerStates.STARTED;
        AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.PROXY_SERVER_STARTED, "PROXY_STATUS");
        LOGGER.log(Level.INFO, "Proxy Server Instance Started");
    }

    /**
     * A group is null when start failed before creating it. sync waits for the shutdown to finish.
     */
    private void shutdownEventLoop(NioEventLoopGroup eventLoopGroup) {
        if (eventLoopGroup != null) {
            try {
                LOGGER.log(Level.INFO, "Shutting down workerGroup :: {0}", eventLoopGroup);
                eventLoopGroup.shutdownGracefully().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void shutdownGracefully() {
        state = ProxyServerStates.STOPPING;
        // channelFuture is null if the bind never completed.
        if (bootstrap.channelFuture() != null) {
            try {
                // Closing the listening channel first stops new accepts before the event loops go
                // down.
                bootstrap.channelFuture().channel().close().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        shutdownEventLoop(bootstrap.serverPrimaryEventGroup());
        shutdownEventLoop(bootstrap.serverSecodaryEventGroup());
        shutdownEventLoop(bootstrap.clientPrimaryEventGroup());
        shutdownEventLoop(bootstrap.clientSecodaryEventGroup());
        // Releases the app lists that start loaded with loadFile.
        AppAuthorizedManager.unloadFile();
        AppBannedManager.unloadFile();
        state = ProxyServerStates.STOPPED;
        LOGGER.log(Level.INFO, "Proxy Server Instance Stopped");
    }

    public void stop() {
        LOGGER.log(Level.INFO, "Going to stop proxy server instance");
        try {
            // Exceptions are printed rather than thrown, so silentStopGateway carries on to the
            // next server.
            shutdownGracefully();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //</editor-fold>
}
