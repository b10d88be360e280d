/*
 * Feeds the GroupReRegister base with server-side hooks: the current event loop group, the server
 * secondary NioEventLoopGroup from the server bootstrap, the log prefix and the server
 * switcher-state setter. It keeps no state of its own and delegates each hook to
 * ServerGroupSwitcher with its ServerPipeLineCache. It follows ServerGroupDeRegister and names
 * ServerGroupSwitchToggle as the next listener.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher.server;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupReRegister;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class ServerGroupReRegister extends GroupReRegister
{
    
    public static ServerGroupReRegister newListener(ServerPipeLineCache serverPipeLineCache)
    {
        // Unlike ServerGroupDeRegister.newListener, this records no execution-flow event.
        return new ServerGroupReRegister(serverPipeLineCache);
    }

    public ServerGroupReRegister(ServerPipeLineCache serverPipeLineCache)
    {
        super(serverPipeLineCache);
    }

    @Override
    protected StringBuilder logPrefix()
    {
        return ServerGroupSwitcher.getInstance().logPrefix(serverPipeLineCache);
    }

    @Override
    protected EventLoopGroup currentEventloopGroup()
    {
        return ServerGroupSwitcher.getInstance().currentEventloopGroup(serverPipeLineCache);
    }

    @Override
    protected NioEventLoopGroup secodaryEventGroup()
    {
        return ServerGroupSwitcher.getInstance().secodaryEventGroup(serverPipeLineCache);
    }
    
     @Override
    protected void toggleSwitch(GroupSwitcher.SwitcherState switcherState)
    {
        ServerGroupSwitcher.getInstance().toggleSwitch(serverPipeLineCache, switcherState);
    }

    @Override
    protected ChannelFutureListener nextSwitchListener()
    {
        return ServerGroupSwitchToggle.newListener(serverPipeLineCache);
    }
    
   
}
