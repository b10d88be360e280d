/*
 * Last client-side listener in the chain started by ClientGroupDeRegister and continued by
 * ClientGroupReRegister. It gives the GroupSwitchToggle base the same client hooks and names no
 * further listener. Its state change is where the end of a client switch is logged.
 */
package com.calvodex.dsp.casb.gateway.handlers.switcher.client;

import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowState;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitchToggle;
import com.calvodex.dsp.casb.gateway.handlers.switcher.GroupSwitcher;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class ClientGroupSwitchToggle extends GroupSwitchToggle
{

        

    public static ClientGroupSwitchToggle newListener(ServerPipeLineCache serverPipeLineCache)
    {
        
        return new ClientGroupSwitchToggle(serverPipeLineCache);
    }

    public ClientGroupSwitchToggle(ServerPipeLineCache serverPipeLineCache)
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
    protected void toggleSwitch(GroupSwitcher.SwitcherState switcherState)
    {
         // Records GROUP_SWITCH_END with the new state's name before storing that state, closing
         // the GROUP_SWITCH record written by ClientGroupDeRegister.newListener. switcherState
         // must not be null, since name() is called on it.
         ExecutionFlowEngine.record(serverPipeLineCache.getServerChannelId(), ExecutionFlowState.DataFor.CLIENT, ExecutionFlowState.RecordFor.GROUP_SWITCH_END, "", null, switcherState.name());
        ClientGroupSwitcher.getInstance().toggleSwitch(serverPipeLineCache, switcherState);
    }

    @Override
    protected NioEventLoopGroup secodaryEventGroup()
    {
        return ClientGroupSwitcher.getInstance().secodaryEventGroup(serverPipeLineCache);
    }
    
}
