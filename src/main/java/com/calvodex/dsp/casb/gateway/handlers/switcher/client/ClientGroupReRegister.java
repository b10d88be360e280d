/*
 * Feeds the GroupReRegister base with client-side hooks: the current event loop group, the client
 * secondary NioEventLoopGroup from the server bootstrap, the log prefix and the client
 * switcher-state setter. It keeps no state of its own and delegates each hook to
 * ClientGroupSwitcher with its ServerPipeLineCache. It follows ClientGroupDeRegister and names
 * ClientGroupSwitchToggle as the next listener.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher.client;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupReRegister;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class ClientGroupReRegister extends GroupReRegister
{   
    
    public static ClientGroupReRegister newListener(ServerPipeLineCache serverPipeLineCache)
    {
        // Unlike ClientGroupDeRegister.newListener, this records no execution-flow event.
        return new ClientGroupReRegister(serverPipeLineCache);
    }

    public ClientGroupReRegister(ServerPipeLineCache serverPipeLineCache)
    {
        super(serverPipeLineCache);
    }

    @Override
    protected StringBuilder logPrefix()
    {
        return ClientGroupSwitcher.getInstance().logPrefix(serverPipeLineCache);
    }
    
    @Override
    protected EventLoopGroup currentEventloopGroup()
    {
        return ClientGroupSwitcher.getInstance().currentEventloopGroup(serverPipeLineCache);
    }

    @Override
    protected NioEventLoopGroup secodaryEventGroup()
    {
       return ClientGroupSwitcher.getInstance().secodaryEventGroup(serverPipeLineCache);
    }

    @Override
    protected void toggleSwitch(GroupSwitcher.SwitcherState switcherState)
    {
        ClientGroupSwitcher.getInstance().toggleSwitch(serverPipeLineCache, switcherState);
    }

    @Override
    protected ChannelFutureListener nextSwitchListener()
    {
           return ClientGroupSwitchToggle.newListener(serverPipeLineCache);
    }

    
}
