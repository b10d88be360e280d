/*
 * Applies Netty's global traffic shaping to the proxy server and, after each accounting pass, logs
 * the last upload and download throughput in KB/s, then passes the counter to the proxy bootstrap.
 */
package com.calvodex.dsp.casb.gateway.handlers.server;

import com.calvodex.dsp.casb.conf.CasbConstant;
import com.calvodex.dsp.casb.gateway.ProxyServerBootstrap;

import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.handler.traffic.TrafficCounter;

import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

public class ServerBandWidthHandler extends GlobalTrafficShapingHandler {

    private static final Logger LOGGER = Logger.getLogger(ServerBandWidthHandler.class.getName());
    /**
     * Assigned only by the three-argument constructor.
     */
    private ProxyServerBootstrap bootstrap;

    public ServerBandWidthHandler(ScheduledExecutorService executor, long checkInterval) {
        super(executor, checkInterval);
    }

    /**
     * The boxed checkInterval is unboxed when passed to the other constructor, so null throws
     * NullPointerException.
     */
    public ServerBandWidthHandler(ProxyServerBootstrap bootstrap, ScheduledExecutorService executor, Long checkInterval) {
        this(executor, checkInterval);
        this.bootstrap = bootstrap;
    }

    @Override
    protected void doAccounting(TrafficCounter counter) {
        super.doAccounting(counter);
        // Shifting right by 10 divides bytes per second by 1024 and truncates, e.g. 5120 B/s logs
        // as 5.
        LOGGER.log(CasbConstant.LOGLEVEL_BANDWIDTH, "{0} : upload_speed :{1}KB/s", new Object[]{getClass().getSimpleName(), counter.lastWriteThroughput() >> 10});
        LOGGER.log(CasbConstant.LOGLEVEL_BANDWIDTH, "{0} : download_speed :{1}KB/s", new Object[]{getClass().getSimpleName(), counter.lastReadThroughput() >> 10});
        bootstrap.bandwidth(counter);
    }
}
