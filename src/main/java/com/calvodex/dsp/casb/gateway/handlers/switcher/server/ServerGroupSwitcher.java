/*
 * Decides per ServerPipeLineCache whether a server-side event loop group switch should start and,
 * if so, puts ServerGroupDeRegister first on a channel future. The switch state sits in the
 * cache's server switcher state: this class moves it from NEEDED to IN_PROGRESS, and later
 * listeners set it through toggleSwitch. It also answers the listeners' lookups for the current
 * group, the secondary group and the channel id.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher.server;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class ServerGroupSwitcher extends GroupSwitcher
{

    /**
     * Eagerly built shared instance that every server listener reaches through getInstance.
     */
    public static final ServerGroupSwitcher INSTANCE = new ServerGroupSwitcher();

    public static final ServerGroupSwitcher getInstance()
    {
        return INSTANCE;
    }

    public ServerGroupSwitcher()
    {
        super(ProcessFlow.SERVER);
    }

    @Override
    public ChannelFuture checkAndAddFirstListener(ChannelFuture channelFuture, ServerPipeLineCache serverPipeLineCache)
    {

        // Only the caller that wins the NEEDED-to-IN_PROGRESS change attaches the chain. Every
        // other call returns the future it was given.
        if (checkAndChangeSwitcherState(serverPipeLineCache))
        {
            ChannelFutureListener groupSwitchListener = ServerGroupDeRegister.newListener(serverPipeLineCache);
            channelFuture = addFirstListener(channelFuture, serverPipeLineCache, groupSwitchListener);
        }
        return channelFuture;
    }

    @Override
    public EventLoopGroup currentEventloopGroup(ServerPipeLineCache serverPipeLineCache)
    {
        // An event loop's parent is the group that owns it, so this returns the group the server
        // channel runs on now.
        return serverPipeLineCache.getServerCtx().channel().eventLoop().parent();
    }

    @Override
    public String getChannelID(ServerPipeLineCache serverPipeLineCache)
    {
        return serverPipeLineCache.getServerChannelId();
    }

    private boolean checkAndChangeSwitcherState(ServerPipeLineCache serverPipeLineCache)
    {
        if (serverPipeLineCache.serverSwitcherState().equals(SwitcherState.NEEDED))
        {
            // The lock is the class object, so checks for all caches are serialized. The re-check
            // inside the lock means only one thread per NEEDED state gets true.
            synchronized (ServerGroupSwitcher.class)
            {
                if (serverPipeLineCache.serverSwitcherState().equals(SwitcherState.NEEDED))
                {
                    serverPipeLineCache.serverSwitcherState(SwitcherState.IN_PROGRESS);
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    public NioEventLoopGroup secodaryEventGroup(ServerPipeLineCache serverPipeLineCache)
    {
        return serverPipeLineCache.getServerBootstrap().serverSecodaryEventGroup();
    }

    public void toggleSwitch(ServerPipeLineCache serverPipeLineCache, SwitcherState switcherState)
    {
        serverPipeLineCache.serverSwitcherState(switcherState);
    }

}
