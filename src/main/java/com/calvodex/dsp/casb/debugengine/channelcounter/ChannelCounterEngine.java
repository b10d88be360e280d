/*
 * Holds one lazily created ChannelCounterData per ChannelCounter kind in a static
 * insertion-ordered map, and routes count and countOut calls to it only while counting is enabled.
 * enable turns counting on and starts a single-thread scheduler that logs every counter's summary
 * at SEVERE level, first after 10 seconds and then every 30 seconds. disable turns counting off,
 * clears each counter, empties the map and then stops the scheduler once the map is empty.
 * Exceptions from the public entry points are printed rather than thrown.
 */
package com.calvodex.dsp.casb.debugengine.channelcounter;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;

import io.netty.channel.Channel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChannelCounterEngine {

	private static final Logger LOGGER = Logger.getLogger(ChannelCounterEngine.class.getSimpleName());
	
	private static boolean isEnabled = false ;

	private static ScheduledExecutorService exec = null;

	private static final Map<ChannelCounter, ChannelCounterData> CHANNEL_COUNTER_MAP = new LinkedHashMap<ChannelCounter, ChannelCounterData>();

	private static final boolean isEnabled(){

		return isEnabled;
		
	}

	/**
	 * Created on first use while enabled, as count does; null while disabled.
	 */
	public static ChannelCounterData getServerChannelCounter() throws Exception {
		return getCounter(ChannelCounter.SERVER);
	}
	
	public static ChannelCounterData getClientChannelCounter() throws Exception {
		return getCounter(ChannelCounter.CLIENT);
	}
	
	public static final void enable()
	{	
		try
		{
			isEnabled = true ;	

			initLoggerService();
			
		}
		catch (Exception e){
			
			e.printStackTrace();
		}
	}

	private static void initLoggerService() throws Exception
	{
		if( !isEnabled() ){
			return;
		}
		
		// Only one scheduler is started; calling enable again while one exists leaves it in place.
		if(exec == null)
		{
			Runnable loggerRunnable = new Runnable() {
				@Override
				public void run() {
					try
					{
						// An empty map means no counter has been created since enabling or since
						// the last cleanUp, so no log line is written.
						if (CHANNEL_COUNTER_MAP.isEmpty())
						{
							return;
						}

						StringBuilder logMsgBldr = new StringBuilder("\n ")
							.append(ChannelCounterEngine.class.getSimpleName());
						
						Set<ChannelCounter> keSet = CHANNEL_COUNTER_MAP.keySet();
						
						synchronized (CHANNEL_COUNTER_MAP) {
						for (ChannelCounter counter : keSet)
						{
							ChannelCounterData channelCounter = CHANNEL_COUNTER_MAP.get(counter);
							if(counter != null)
							{
								logMsgBldr	.append("\n")
									.append(channelCounter);
							}
						}
						}
						
						LOGGER.log(Level.SEVERE, logMsgBldr.toString() );
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			exec = Executors.newScheduledThreadPool(1);
			exec.scheduleAtFixedRate(loggerRunnable,10,30,TimeUnit.SECONDS);
		}
	}

	/**
	 * Double-checked lookup: the unlocked get serves the common case, and the second get under the
	 * map's lock keeps two threads racing on first use from each creating and storing their own
	 * ChannelCounterData for the same kind.
	 */
	private static ChannelCounterData getCounter(ChannelCounter counter) throws Exception
	{
		if( !isEnabled() ){
			return null;
		}
		
		ChannelCounterData channelCounter = CHANNEL_COUNTER_MAP.get(counter);

		if(channelCounter == null)
		{
			synchronized (CHANNEL_COUNTER_MAP) {
				channelCounter = CHANNEL_COUNTER_MAP.get(counter);
				if(channelCounter == null)
				{
					channelCounter = new ChannelCounterData(counter);
					CHANNEL_COUNTER_MAP.put(counter, channelCounter);
				}
			}
		}
		return channelCounter;
	}

	public static final void count(ChannelCounter counter, Channel channel, ServerPipeLineCache serverPipeLineCache) 
	{
		try
		{
			if( !isEnabled() ){

				return;

			}
			getCounter(counter).count(channel, serverPipeLineCache);
		}
		catch (Exception e){
			
			e.printStackTrace();
		}
	}

	public static final void countOut(ChannelCounter counter, Channel channel) 
	{

		try
		{
			if( !isEnabled() ){

				return;

			}
			getCounter(counter).countOut(channel);
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
	}

	/**
	 * Expects an entry for the kind; cleanUp calls it only with keys taken from the map while
	 * holding its lock.
	 */
	private static final void resetCounter(ChannelCounter counter) throws Exception
	{
		CHANNEL_COUNTER_MAP.get(counter).clear();
	}
	
	public static final void cleanUp()
	{
		try
		{
			synchronized (CHANNEL_COUNTER_MAP) {
			Set<ChannelCounter> keSet = CHANNEL_COUNTER_MAP.keySet();
			for (ChannelCounter counter : keSet)
			{
				resetCounter(counter);
			}
			
			CHANNEL_COUNTER_MAP.clear();
			}
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
	}

	private static void destroyLoggerService() throws Exception
	{
		// The scheduler is stopped only when the map is empty, which disable arranges by running
		// cleanUp first; exec is then set to null so a later enable starts a fresh one.
		if(exec != null && CHANNEL_COUNTER_MAP.isEmpty())
		{
			exec.shutdownNow();
			exec = null;
		}
	}

	public static final void disable()
	{

		try
		{
			isEnabled = false;
			cleanUp();
			destroyLoggerService();
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}

	}
}
