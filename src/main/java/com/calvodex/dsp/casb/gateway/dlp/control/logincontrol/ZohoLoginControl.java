/*
 * Applies the inherited login check and names its log entries after this class.
 */
package com.calvodex.dsp.casb.gateway.dlp.control.logincontrol;

public class ZohoLoginControl extends DefaultLoginControl {

    @Override
    public String getLogName() {
        return this.getClass().getSimpleName();
    }
}
