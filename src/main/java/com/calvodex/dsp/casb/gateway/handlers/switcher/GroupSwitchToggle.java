/*
 * Handles the outcome of moving a channel onto another Netty event loop group. On success it logs,
 * reports the switch as completed through the subclass hook and asks the channel for a read. On
 * failure it reports a re-register failure, logs the cause, and rethrows any cause other than a
 * closed channel.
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

public abstract class GroupSwitchToggle implements ChannelFutureListener {

    private static final Logger PERF_LOG = Logger.getLogger("PerfLogger");

    protected ServerPipeLineCache serverPipeLineCache;

    public GroupSwitchToggle(ServerPipeLineCache serverPipeLineCache) {
	this.serverPipeLineCache = serverPipeLineCache;
    }

    protected abstract EventLoopGroup currentEventloopGroup();

    /**
     * The target group of the move, named in every log line.
     */
    protected abstract NioEventLoopGroup secodaryEventGroup();

    protected abstract StringBuilder logPrefix();

    /**
     * Called first in both branches, so the state is recorded before the read or before any
     * rethrow.
     */
    protected abstract void toggleSwitch(GroupSwitcher.SwitcherState switcherState);

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
	if (future.isSuccess()) {
	    PERF_LOG.log(Level.WARNING, "{0} - Successfully Re-registered to new eventloopGroup({1})", new Object[] { logPrefix(), secodaryEventGroup() });
	    toggleSwitch(GroupSwitcher.SwitcherState.COMPLETED);
	    // A read asked for while the channel was deregistered is lost, and a re-registered channel
	    // with auto-read off is not read again by itself.
	    future.channel().read();
	} else {
	    toggleSwitch(GroupSwitcher.SwitcherState.RE_REGISTER_FAIL);
	    // For an IllegalStateException the log also names the group the channel is still on.
	    if (future.cause() instanceof IllegalStateException) {
		PERF_LOG.log(Level.WARNING, "{0} - Failed Re-registering to new eventloopGroup({1}), current eventloopGroup({2}) - Reason - {3}",
			new Object[] { logPrefix(), secodaryEventGroup(), currentEventloopGroup(), CasbCommonUtils.getExceptionLogMessage(future.cause()) });
	    } else {
		PERF_LOG.log(Level.WARNING, "{0} - Failed Re-registering to new eventloopGroup({1}), Reason - {2}",
			new Object[] { logPrefix(), secodaryEventGroup(), CasbCommonUtils.getExceptionLogMessage(future.cause()) });
	    }
	    // A closed channel ends here with only a log line; any other cause is wrapped and thrown
	    // out of the listener.
	    if (!(future.cause() instanceof ClosedChannelException)) {
		throw new Exception(future.cause());
	    }
	    PERF_LOG.log(Level.WARNING, "{0} - channel already closed - current eventloopGroup({1})", new Object[] { logPrefix(), currentEventloopGroup() });
	}
    }
}
