/*
 * Second step of moving a channel between event loop groups, written for a deregistration future:
 * its failure path records DE_REGISTER_FAIL and logs a failed de-registration. On success it
 * records RE_REGISTER and registers the completed future's channel with the group returned by
 * secodaryEventGroup. It then passes the registration future to nextSwitchListener. Subclasses
 * provide the groups, the log prefix, the state update and the next listener.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.nio.channels.ClosedChannelException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GroupReRegister implements ChannelFutureListener {

    private static final Logger PERF_LOG = Logger.getLogger("PerfLogger");

    /**
     * Kept for subclasses, which build the hooks below from the connection's cached state.
     */
    protected ServerPipeLineCache serverPipeLineCache;

    public GroupReRegister(ServerPipeLineCache serverPipeLineCache) {
        this.serverPipeLineCache = serverPipeLineCache;
    }

    protected abstract StringBuilder logPrefix();

    protected abstract EventLoopGroup currentEventloopGroup();

    protected abstract NioEventLoopGroup secodaryEventGroup();

    protected abstract void toggleSwitch(GroupSwitcher.SwitcherState deRegisterState);

    protected abstract ChannelFutureListener nextSwitchListener();

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        if (future.isSuccess()) {
            toggleSwitch(GroupSwitcher.SwitcherState.RE_REGISTER);
            PERF_LOG.log(Level.WARNING, "{0} - Re-registering to new eventloopGroup({1})", new Object[]{logPrefix(), secodaryEventGroup()});
            // The channel comes from the completed future, so this class needs no channel hook.
            // Registration is asynchronous, and its outcome reaches the next listener.
            ChannelFuture registerFuture = secodaryEventGroup().register(future.channel());
            registerFuture.addListener(nextSwitchListener());
        } else {
            toggleSwitch(GroupSwitcher.SwitcherState.DE_REGISTER_FAIL);
            PERF_LOG.log(Level.WARNING, "{0} - Failed De-registering from current eventloopGroup({1}), Reason - {2}", new Object[]{logPrefix(), currentEventloopGroup(), CasbCommonUtils.getExceptionLogMessage(future.cause())});
            // A closed channel is only logged, and no registration is attempted. Any other cause
            // is rethrown wrapped in Exception, after the state has been set to DE_REGISTER_FAIL.
            if (future.cause() instanceof ClosedChannelException) {
                PERF_LOG.log(Level.WARNING, "{0} - channel already closed - current eventloopGroup({1})", new Object[]{logPrefix(), currentEventloopGroup()});
            } else {
                throw new Exception(future.cause());
            }
        }
    }
}
