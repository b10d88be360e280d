package com.calvodex.dsp.casb.gateway.parser.shadowfile;

import com.calvodex.dsp.casb.gateway.db.Session;

import io.netty.handler.codec.http.HttpContent;

/**
 * Writes each request chunk of a shadowed upload into the flow's shadow file.
 */
public interface ShadowFileParser {

    void parse(Session flow, HttpContent httpContent);
}
