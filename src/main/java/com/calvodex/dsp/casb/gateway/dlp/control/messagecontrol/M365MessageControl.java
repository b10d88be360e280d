/*
 * Runs DefaultMessageControl's chat check, logging under the runtime simple class name.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.messagecontrol;

public class M365MessageControl extends DefaultMessageControl
{
	public String getLogName()
	{
		return this.getClass().getSimpleName();
	}
}
