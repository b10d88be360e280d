/*
 * Collects the text of successive HTTP content chunks as a short tail of earlier text plus the
 * latest chunk, and also keeps that chunk's raw bytes and a chunk count.
 */
package com.calvodex.dsp.casb.gateway.db;

import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpContent;
import io.netty.util.CharsetUtil;

public class HttpContentCache {

    private static final int MAX_CHUNK_SIZE = 50;
    private int chunkCount = 0;
    private StringBuilder cachedStringChunk = new StringBuilder();
    private ByteBuf currentContentByte;

    public HttpContentCache trim() {
        if (cachedStringChunk.length() > MAX_CHUNK_SIZE) {
            cachedStringChunk = new StringBuilder(cachedStringChunk.substring(cachedStringChunk.length() - MAX_CHUNK_SIZE));
        }
        return this;
    }

    /**
     * Trimming before the append keeps at most 50 earlier characters plus the whole new chunk, so
     * 80 cached characters and a 30-character chunk give 50 + 30 = 80.
     */
    public HttpContentCache capture(HttpContent obj) {
        chunkCount++;
        HttpContent httpContent = (HttpContent) ProxyUtils.retainElseCopy(obj);
        // Copied into an unpooled buffer so the bytes stay readable after the content is freed
        // below.
        currentContentByte = Unpooled.copiedBuffer(httpContent.content());
        trim();
        cachedStringChunk = cachedStringChunk.append(convertToString());
        ProxyUtils.free(httpContent);
        return this;
    }

    private String convertToString() {
        return currentContentByte.toString(CharsetUtil.UTF_8);
    }

    public String get() {
        return cachedStringChunk.toString();
    }

    /**
     * Returns only the latest chunk's bytes, and capture must have run first.
     */
    public byte[] getBytesArray() {
        return ByteBufUtil.getBytes(currentContentByte);
    }

    public int getChunkCount() {
        return chunkCount;
    }
}
