/*
 * Supplies the client-side channel, current event loop group, log prefix and state setter to the
 * GroupDeRegister base, and names ClientGroupReRegister as the listener that comes after it. Each
 * hook delegates to the shared ClientGroupSwitcher instance, passing this listener's
 * ServerPipeLineCache. As a result, all switch state lives in that cache.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher.client;

import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupDeRegister;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;

public class ClientGroupDeRegister extends GroupDeRegister
{

    public static ClientGroupDeRegister newListener(ServerPipeLineCache serverPipeLineCache)
    {
        // Records a GROUP_SWITCH event for the client side against the server channel id before
        // building the listener. A listener created through the constructor directly leaves no
        // such record.
        ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.GROUP_SWITCH, "", null, null);
        return new ClientGroupDeRegister(serverPipeLineCache);
    }

    public ClientGroupDeRegister(ServerPipeLineCache serverPipeLineCache)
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
    protected Channel channel()
    {
        // The client channel is taken from the cache's client object, whereas the server variant
        // reads it from the server context.
        return serverPipeLineCache.getClient().channel();
    }

    @Override
    protected void toggleSwitch(GroupSwitcher.SwitcherState switcherState)
    {
        ClientGroupSwitcher.getInstance().toggleSwitch(serverPipeLineCache, switcherState);
    }

    @Override
    protected ChannelFutureListener nextSwitchListener()
    {
        return   ClientGroupReRegister.newListener(serverPipeLineCache);
    }
    
}
