/*
 * Maps each control kind to one ready-made ControlEngine instance, and lets callers find the kind
 * from a name string. getControlEngineType resolves the name, and engine() returns the shared
 * instance whose checkAndControl runs the policy check.
 */
package com.calvodex.dsp.casb.gateway.dlp.engine;

import com.calvodex.dsp.casb.gateway.dlp.control.filedownloadcontrol.DefaultDownloadControl;
import com.calvodex.dsp.casb.gateway.dlp.control.logincontrol.GsuiteLoginControl;
import com.calvodex.dsp.casb.gateway.dlp.control.logincontrol.GsuiteResponseLoginControl;
import com.calvodex.dsp.casb.gateway.dlp.control.logincontrol.M365LoginControl;
import com.calvodex.dsp.casb.gateway.dlp.control.logincontrol.ZohoLoginControl;
import com.calvodex.dsp.casb.gateway.dlp.control.logincontrol.ZohoResponseLoginControl;
import com.calvodex.dsp.casb.gateway.dlp.control.mailcontrol.GsuiteMailControl;
import com.calvodex.dsp.casb.gateway.dlp.control.mailcontrol.M365MailControl;
import com.calvodex.dsp.casb.gateway.dlp.control.mailcontrol.ZohoMailControl;
import com.calvodex.dsp.casb.gateway.dlp.control.messagecontrol.GsuiteMessageControl;
import com.calvodex.dsp.casb.gateway.dlp.control.messagecontrol.M365MessageControl;
import com.calvodex.dsp.casb.gateway.dlp.control.messagecontrol.ZohoMessageControl;

public enum ControlEngineType {
    /**
     * Each of the twelve constants creates its engine once, when the enum is loaded, and every
     * later engine() call returns that same object. Engines are therefore shared by all flows; the
     * shown ones keep no per-flow fields.
     */
    LOGIN_CONTROL_M365(new M365LoginControl()),
    LOGIN_CONTROL_GSUITE(new GsuiteLoginControl()),
    LOGIN_CONTROL_GSUITE_RESPONSE(new GsuiteResponseLoginControl()),
    LOGIN_CONTROL_ZOHO(new ZohoLoginControl()),
    LOGIN_CONTROL_ZOHO_RESPONSE(new ZohoResponseLoginControl()),
    MESSAGE_CONTROL_ZOHO(new ZohoMessageControl()),
    MAIL_CONTROL_ZOHO(new ZohoMailControl()),
    MESSAGE_CONTROL_GSUITE(new GsuiteMessageControl()),
    MAIL_CONTROL_GSUITE(new GsuiteMailControl()),
    MESSAGE_CONTROL_M365(new M365MessageControl()),
    MAIL_CONTROL_M365(new M365MailControl()),
    FILE_DOWNLOAD_CONTROL(new DefaultDownloadControl());

    /**
     * Package-private and not final, so code in this package can replace the engine.
     */
    ControlEngine controlEngine;

    ControlEngineType(ControlEngine controlEngine) {
        this.controlEngine = controlEngine;
    }

    public ControlEngine engine() {
        return this.controlEngine;
    }

    /**
     * Lower-cases the constant name, for example FILE_DOWNLOAD_CONTROL gives
     * file_download_control.
     */
    public String key() {
        return this.name().toLowerCase();
    }

    /**
     * The lookup ignores case, so "mail_control_gsuite" and the result of key() both resolve to
     * MAIL_CONTROL_GSUITE. An unknown name or null matches no constant and throws a checked
     * Exception that includes the input.
     */
    public static ControlEngineType getControlEngineType(String controlEngineType) throws Exception {
        for (ControlEngineType engine : values()) {
            if (engine.name().equalsIgnoreCase(controlEngineType)) {
                return engine;
            }
        }
        throw new Exception("Invalid Block Engine Type : " + controlEngineType);
    }

}
