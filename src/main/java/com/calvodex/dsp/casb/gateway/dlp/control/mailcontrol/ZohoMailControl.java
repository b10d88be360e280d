/*
 * Runs DefaultMailControl's marker-based check, logging under the runtime simple class name.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.mailcontrol;

public class ZohoMailControl extends DefaultMailControl
{
	public String getLogName()
	{
		return this.getClass().getSimpleName();
	}
}
