/*
 * Feeds each readable body chunk of a multipart upload into the multipart manager's live stream.
 * The stream's end and block signals arrive as exceptions, which are turned into log lines at
 * different levels. Chunks that arrive after the shadow file reports the upload process completed
 * are dropped.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.MultipartLiveSlicer.MultipartException;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.obj.ShadowFile;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.ShadowFileUtil;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.HttpContent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multipart uploads: the body is streamed into the multipart manager, which slices it at the
 * boundaries and keeps and classifies each file part. A restricted part is cleaned up and blocked by
 * ShadowFileUtil.lastHttpCleanup.
 */
public class MultipartShadowFileParser implements ShadowFileParser {

    private static final Logger LOGGER = Logger.getLogger(MultipartShadowFileParser.class.getSimpleName());

    @Override
    public void parse(Session flow, HttpContent httpContent) {
        ShadowFile shadowFile = flow.getShadowFile();
        ByteBuf content = httpContent.content();
        // Once the upload process is completed, nothing more is written to the live stream, even
        // if the chunk has bytes.
        if (shadowFile.isUploadProcessCompleted() || !content.isReadable()) {
            return;
        }
        try {
            ShadowFileUtil.writeAndFlush(shadowFile.multipartManager.getMultipartLiveStream(), ByteBufUtil.getBytes(content));
        } catch (MultipartException.MultipartEndedException e) {
            LOGGER.log(Level.FINE, "ShadowFile - Multipart ended - {0}", shadowFile.multipartManager);
        } catch (MultipartException.MultipartBlockedException e) {
            LOGGER.log(Level.INFO, "ShadowFile - Multipart blocked - {0}", shadowFile.multipartManager);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ShadowFile - Error while writing multipart chunk - {0} - {1}",
                    new Object[]{shadowFile.multipartManager, CasbCommonUtils.getExceptionLogMessage(e)});
        }
    }
}
