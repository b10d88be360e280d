package com.calvodex.dsp.casb.gateway.db;

import com.calvodex.dsp.casb.gateway.utils.ProxyUtils;

import io.netty.handler.codec.http.HttpContent;
import io.netty.util.CharsetUtil;

/**
 * Captures HTTP Content, keeping the last 500 characters before each new chunk
 *
 */
public class HttpContentCache {

    private static final int MAX_CHUNK_SIZE = 500;
    private StringBuilder content = new StringBuilder();

    /**
     * Constructor
     */
    public HttpContentCache() {
    }

    /**
     * Trim the content size equal to 500
     *
     * @return this/cache
     */
    public HttpContentCache trim() {
        // Keeps only the last 500 characters. For example, with 620 held, the first 120 are
        // dropped.
        if (content.length() > MAX_CHUNK_SIZE) {
            content = new StringBuilder(content.substring(content.length() - MAX_CHUNK_SIZE));
        }
        return this;
    }

    /**
     * No-op
     *
     */
    public void findFileName() {
    }

    /**
     * Capture the content, trimming the existing buffer before appending
     *
     * @param httpContent
     * @return
     */
    public HttpContentCache capture(HttpContent httpContent) {
        /**
         * Get Retained copy of httpContent
         */
        HttpContent retainedContent = (HttpContent) ProxyUtils.retainElseCopy(httpContent);
        /**
         * If content size is greater than max size the trim it
         */
        trim();
        /**
         * Append it to existing buffer
         */

        content = content.append(convertToString(retainedContent));
        // Releases what retainElseCopy returned, after decoding.
        ProxyUtils.free(retainedContent);
        return this;
    }

    /**
     * Decodes the content as UTF-8
     *
     * @param content
     * @return
     */
    private String convertToString(HttpContent content) {
        // Decodes the readable bytes as UTF-8.
        return content.content().toString(CharsetUtil.UTF_8);
    }

    /**
     * Returns the captured content as string
     *
     * @return
     */
    public String get() {
        // Capture trims before appending, so this can exceed 500 characters: 500 held plus a
        // 300-character chunk returns 800.
        return this.content.toString();
    }
}
