/*
 * Defines two constant values, SERVER and CLIENT, carrying no other state.
 */
package com.calvodex.dsp.casb.debugengine.channelcounter;

public enum ChannelCounter {

    SERVER,
    CLIENT
}
