/*
 * Base for switching a channel's event loop group. It holds whether the flow is the server or the
 * client side and builds a log prefix from that and the channel ID. It also attaches the first
 * switch listener to a channel future. SwitcherState names the stages that the de-register and
 * re-register listeners report through toggleSwitch, and subclasses supply the channel ID, the
 * current group and checkAndAddFirstListener.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GroupSwitcher {

    private static final Logger PERF_LOG = Logger.getLogger("PerfLogger");

    public enum SwitcherState {
        NOT_NEEDED, NEEDED, IN_PROGRESS, UNKNOWN_FAIL, DE_REGISTER, DE_REGISTER_FAIL, RE_REGISTER, RE_REGISTER_FAIL, COMPLETED;
    }

    public enum ProcessFlow {
        SERVER, CLIENT;
    }

    /**
     * Set only by the constructor here. A null value prints as "null" in the log prefix.
     */
    ProcessFlow processFlow = null;

    public GroupSwitcher(ProcessFlow processFlow) {
        this.processFlow = processFlow;
    }

    public abstract ChannelFuture checkAndAddFirstListener(ChannelFuture channelFuture, ServerPipeLineCache serverPipeLineCache);

    public abstract EventLoopGroup currentEventloopGroup(ServerPipeLineCache serverPipeLineCache);

    public abstract String getChannelID(ServerPipeLineCache serverPipeLineCache);

    /**
     * Builds a new prefix on each call, for example "ProcessFlow: SERVER, Chnl ID: 42".
     */
    public StringBuilder logPrefix(ServerPipeLineCache serverPipeLineCache) {
        StringBuilder strBldr = new StringBuilder();
        strBldr.append("ProcessFlow: ").append(processFlow);
        strBldr.append(", Chnl ID: ").append(getChannelID(serverPipeLineCache));
        return strBldr;
    }

    /**
     * Logs the target host and request URI before attaching the listener. Netty's addListener
     * returns the same future, so the caller gets back the future it passed in. The listener runs
     * when that future completes, or immediately if it already has.
     */
    public ChannelFuture addFirstListener(ChannelFuture channelFuture, ServerPipeLineCache serverPipeLineCache, ChannelFutureListener groupSwitchListener) {
        PERF_LOG.log(Level.WARNING, "{0} - Going to switch channel to separate workergroup, Domain: {1} , URI : {2}",
                new Object[]{logPrefix(serverPipeLineCache), serverPipeLineCache.getHostAndPort(), serverPipeLineCache.session().get_request_uri()});
        channelFuture = channelFuture.addListener(groupSwitchListener);
        return channelFuture;
    }
}
