/*
 * Supplies the server-side channel, current event loop group, log prefix and state setter to the
 * GroupDeRegister base, and names ServerGroupReRegister as the listener that comes after it. Each
 * hook delegates to the shared ServerGroupSwitcher instance, passing this listener's
 * ServerPipeLineCache. As a result, all switch state lives in that cache.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher.server;

import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupDeRegister;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;

public class ServerGroupDeRegister extends GroupDeRegister
{
    public static ServerGroupDeRegister newListener(ServerPipeLineCache serverPipeLineCache)
    {
        // Records a GROUP_SWITCH event for the server side against the server channel id before
        // building the listener. Calling the constructor directly skips this record.
        ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.SERVER, ExecutionFlowState.RecordFor.GROUP_SWITCH, "", null, null);
        return new ServerGroupDeRegister(serverPipeLineCache);
    }

    public ServerGroupDeRegister(ServerPipeLineCache serverPipeLineCache)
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
    protected Channel channel()
    {
        // The server channel is taken from the cache's server context, whereas the client variant
        // reads it from the client object.
        return serverPipeLineCache.getServerCtx().channel();
    }

    @Override
    protected void toggleSwitch(GroupSwitcher.SwitcherState switcherState)
    {
        ServerGroupSwitcher.getInstance().toggleSwitch(serverPipeLineCache, switcherState);
    }
   
    @Override
    protected ChannelFutureListener nextSwitchListener()
    {
        return ServerGroupReRegister.newListener(serverPipeLineCache);
    }
}
