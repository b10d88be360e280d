/*
 * Tracks the channels currently open for one counter kind, mapping each Netty channel to its
 * pipeline cache, together with a running total of every count call and the peak number held at
 * once. count and countOut add and drop entries, clear resets the peak and the map but not the
 * total, and the two URI getters read from a copy taken under the lock.
 */
package com.calvodex.dsp.casb.debugengine.channelcounter;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;

import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ChannelCounterData {
	
	private Map<Channel, ServerPipeLineCache> channelPipeLineCache = new HashMap<>();

	private ChannelCounter channelCounter;

	/**
	 * Grows by one on every count call, including repeated calls for a channel already in the map,
	 * and clear leaves it as is.
	 */
	public Long allTimeChannelCounter = 0l;

	private int max = 0;
	
	private final Object lock = new Object();
	
	ChannelCounterData(ChannelCounter channelCounter)
	{
		this.channelCounter = channelCounter;
	}
	
	void count(Channel channel, ServerPipeLineCache serverPipeLineCache)
	{
		synchronized (lock) {
			allTimeChannelCounter++;
			int current = channelPipeLineCache.size();
			channelPipeLineCache.put(channel, serverPipeLineCache);
			current++;
			if(max < current)
			{
				max = current;
			}
		}
	}

	void countOut(Channel channel)
	{
		synchronized (lock) {
			channelPipeLineCache.remove(channel);
		}
	}
	
	void clear()
	{
		synchronized (lock) {
			max = 0;
			channelPipeLineCache.clear();
		}
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder logMsgBldr = new StringBuilder( "\t :: Name - ");

		logMsgBldr.append(channelCounter.name());
		logMsgBldr.append(" :: Count - ");
		logMsgBldr.append(channelPipeLineCache.size());
		logMsgBldr.append(" :: Max - ");
		logMsgBldr.append(max);
		
		return logMsgBldr.toString();
	}
	
	public int getCurrentChannelSize() {
		return channelPipeLineCache.size();
	}
	
	public List<String> getServerBootstrapURI()
	{
		Map<Channel, ServerPipeLineCache> cacheCopy;
		synchronized (lock) {
			// The map is copied while holding the lock so the stream below runs without blocking
			// count and countOut.
			cacheCopy = new ConcurrentHashMap<>(channelPipeLineCache);
		}
		
		return cacheCopy.values().stream().map(serverPipelineCache -> serverPipelineCache.getURI()).collect(Collectors.toList());
	}
	

	public List<String> getClientBootstrapURI()
	{
		Map<Channel, ServerPipeLineCache> cacheCopy;
		synchronized (lock) {
			cacheCopy = new ConcurrentHashMap<>(channelPipeLineCache);
		}
		
		return cacheCopy.values().stream().map(serverPipelineCache -> serverPipelineCache.getClient().getBootstrap().getURI()).collect(Collectors.toList());
	}
	
	
	
}
