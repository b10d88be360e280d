/*
 * Decides per ServerPipeLineCache whether a client-side event loop group switch should start and,
 * if so, puts ClientGroupDeRegister first on a channel future. The switch state sits in the
 * cache's client switcher state: this class moves it from NEEDED to IN_PROGRESS, and later
 * listeners set it through toggleSwitch. It also answers the listeners' lookups for the current
 * group, the secondary group and the channel id.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher.client;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class ClientGroupSwitcher extends GroupSwitcher
{
    
    /**
     * Eagerly built shared instance that every client listener reaches through getInstance.
     */
    public static final ClientGroupSwitcher INSTANCE = new ClientGroupSwitcher();

    public static final ClientGroupSwitcher getInstance()
    {
        return INSTANCE;
    }
    
    public ClientGroupSwitcher()
    {
        super(ProcessFlow.CLIENT);
    }

    @Override
    public ChannelFuture checkAndAddFirstListener(ChannelFuture channelFuture, ServerPipeLineCache serverPipeLineCache)
    {
        // Only the caller that wins the NEEDED-to-IN_PROGRESS change attaches the chain. Every
        // other call returns the future it was given.
        if (checkAndChangeSwitcherState(serverPipeLineCache)) 
        {
            ChannelFutureListener groupSwitchListener = ClientGroupDeRegister.newListener(serverPipeLineCache);
            channelFuture = addFirstListener(channelFuture, serverPipeLineCache, groupSwitchListener);
        }
        return channelFuture;
    }

    @Override
    public  EventLoopGroup currentEventloopGroup(ServerPipeLineCache serverPipeLineCache)
    {
        // An event loop's parent is the group that owns it, so this returns the group the client
        // channel runs on now.
        return serverPipeLineCache.getClient().channel().eventLoop().parent();
    }
    
    @Override
    public String getChannelID(ServerPipeLineCache serverPipeLineCache)
    {
        return serverPipeLineCache.getClientChannelId();
    }
    
    private boolean checkAndChangeSwitcherState(ServerPipeLineCache serverPipeLineCache)
    {
        // The unlocked read skips locking when no switch is needed. The re-check under the
        // class-wide lock stops two threads that both saw NEEDED from both getting true.
        if (serverPipeLineCache.clientSwitcherState().equals(SwitcherState.NEEDED))
        {
            synchronized (ClientGroupSwitcher.class)
            {
                if (serverPipeLineCache.clientSwitcherState().equals(SwitcherState.NEEDED))
                {
                    serverPipeLineCache.clientSwitcherState(SwitcherState.IN_PROGRESS);
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    public NioEventLoopGroup secodaryEventGroup(ServerPipeLineCache serverPipeLineCache)
    {
         return serverPipeLineCache.getServerBootstrap().clientSecodaryEventGroup();
    }

    public void toggleSwitch(ServerPipeLineCache serverPipeLineCache, SwitcherState switcherState)
    {
        serverPipeLineCache.clientSwitcherState(switcherState);
    }
    
}
