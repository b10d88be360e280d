/*
 * First step of moving a channel to another event loop group, run as a listener on an earlier
 * ChannelFuture. When that future succeeds, it records the DE_REGISTER stage and deregisters the
 * channel from its current event loop. It then hands the deregistration future to the listener
 * from nextSwitchListener, so the steps run one after another. Subclasses supply the channel, the
 * group, the log prefix and the state update.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;

import java.nio.channels.ClosedChannelException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GroupDeRegister implements ChannelFutureListener {

    private static final Logger PERF_LOG = Logger.getLogger("PerfLogger");

    /**
     * Kept for subclasses, which build the hooks below from the connection's cached state.
     */
    protected ServerPipeLineCache serverPipeLineCache;

    public GroupDeRegister(ServerPipeLineCache serverPipeLineCache) {
        this.serverPipeLineCache = serverPipeLineCache;
    }

    protected abstract StringBuilder logPrefix();

    protected abstract EventLoopGroup currentEventloopGroup();

    protected abstract Channel channel();

    protected abstract void toggleSwitch(GroupSwitcher.SwitcherState deRegisterState);

    protected abstract ChannelFutureListener nextSwitchListener();

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        if (future.isSuccess()) {
            toggleSwitch(GroupSwitcher.SwitcherState.DE_REGISTER);
            PERF_LOG.log(Level.WARNING, "{0} - Deregistering from current eventloopGroup({1})", new Object[]{logPrefix(), currentEventloopGroup()});
            // Deregistration completes asynchronously, so its success or failure is seen by the
            // next listener and not by this method.
            ChannelFuture deRegisterFuture = channel().deregister();
            deRegisterFuture.addListener(nextSwitchListener());
        } else {
            // The state is set before logging, so it shows the failure even when the rethrow below
            // ends the method.
            toggleSwitch(GroupSwitcher.SwitcherState.UNKNOWN_FAIL);
            PERF_LOG.log(Level.WARNING, "{0} - Given ChannelFuture for EventLoop changing is failed to complete previous promise, Reason - {1}", new Object[]{logPrefix(), CasbCommonUtils.getExceptionLogMessage(future.cause())});
            // A closed channel is only logged, and no further step is started. Any other cause is
            // rethrown wrapped in Exception, after the state has already become UNKNOWN_FAIL.
            if (future.cause() instanceof ClosedChannelException) {
                PERF_LOG.log(Level.WARNING, "{0} - channel already closed - current eventloopGroup({1})", new Object[]{logPrefix(), currentEventloopGroup()});
            } else {
                throw new Exception(future.cause());
            }
        }
    }
}
