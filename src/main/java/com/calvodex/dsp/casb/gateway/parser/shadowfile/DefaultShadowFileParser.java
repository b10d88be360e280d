/*
 * Copies each readable body chunk of a raw upload into the temp file that the flow's raw upload
 * temp file manager supplies. Any write failure is logged and not rethrown.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.ShadowFileUtil;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.HttpContent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Raw (and Content-Range chunked) uploads: each request's body goes to its own temp file, which
 * the raw upload manager merges at the end.
 */
public class DefaultShadowFileParser implements ShadowFileParser {

    private static final Logger LOGGER = Logger.getLogger(DefaultShadowFileParser.class.getSimpleName());

    @Override
    public void parse(Session flow, HttpContent httpContent) {
        ByteBuf content = httpContent.content();
        // A chunk with no readable bytes returns early, so no temp file is requested for it.
        if (!content.isReadable()) {
            return;
        }
        try {
            ShadowFileUtil.writeAndFlush(flow.getShadowFile().rawUploadTempFileManager.getTempFile(flow).getOutputStream(), ByteBufUtil.getBytes(content));
        } catch (Exception e) {
            // The exception does not reach the caller, so this chunk's bytes are simply absent
            // from the temp file.
            LOGGER.log(Level.SEVERE, "ShadowFile - Error while writing raw upload chunk - {0} - {1}",
                    new Object[]{flow.getShadowFile().getFileName(), CasbCommonUtils.getExceptionLogMessage(e)});
        }
    }
}
