package com.calvodex.dsp.casb.gateway.dlp;

/**
 * used for setting/getting dlp engine param's <br>in action type
 *
 *
 */
public enum ActionParams {
	FILENAME_PARAM,
}
