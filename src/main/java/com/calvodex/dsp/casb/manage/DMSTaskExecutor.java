/*
 * Runnable task that logs a start message at INFO level, then calls
 * DMSClient.handleReconnect(true).
 */
package com.calvodex.dsp.casb.manage;

import com.calvodex.dsp.casb.conf.dms.DMSClient;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSTaskExecutor implements Runnable 
{

	private static final Logger LOGGER = Logger.getLogger(DMSTaskExecutor.class.getSimpleName());
	
	@Override
	public void run()
	{
		// Any exception is caught here and its stack trace printed, so it does not leave run().
		try {
			LOGGER.log(Level.INFO,"DMS - Reconnect - Task Started");
			DMSClient.handleReconnect(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

}
