/*
 * Holds one upload chunk's byte range, parsed from the request's content-range header or built
 * from an offset and length the caller supplies.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.util;

import com.calvodex.dsp.casb.gateway.db.Session;

public class ContentRange {
    private long offset;
    private long rangeEnd;
    private long contentLength;
    /**
     * Null after a "*" total or after the two-argument factory.
     */
    private Long totalLength = null;

    /**
     * Returns null when the session has no content-range request header, so callers need a
     * fallback.
     */
    public static ContentRange getContentRangeFromHeader(Session flow){
        if(flow.get_request_header("content-range") != null){
            return new ContentRange(flow);
        }
        return null;
    }

    public static ContentRange getContentRange(long offset, long contentLength){
        return new ContentRange(offset, contentLength);
    }

    /**
     * Expects "bytes <start>-<end>/<total>" with numeric parts, or "*" as an unknown total; other forms throw from substring
     * or parseLong.
     */
    private ContentRange(Session flow) {
        String contentRangeString = flow.get_request_header("content-range");
        //Content-Range: bytes 0-140504340/1979983527
        String offset = contentRangeString.substring(contentRangeString.indexOf("bytes ") + "bytes ".length(), contentRangeString.indexOf("-"));
        String rangeEnd = contentRangeString.substring(contentRangeString.indexOf("-") + 1, contentRangeString.indexOf("/"));
        String totalLength = contentRangeString.substring(contentRangeString.indexOf("/") + 1);

        this.offset = Long.parseLong(offset);
        this.rangeEnd = Long.parseLong(rangeEnd);
        // The header's end is inclusive: "bytes 100-199/1000" gives offset 100, rangeEnd 199,
        // contentLength 199 + 1 - 100 = 100 and total 1000.
        this.contentLength = this.rangeEnd + 1 - this.offset;
        this.totalLength = "*".equals(totalLength) ? null : Long.valueOf(totalLength);
    }

    private ContentRange(long offset, long contentLength){
        this.offset = offset;
        this.contentLength = contentLength;
        // Here rangeEnd is offset plus length, e.g. offset 100 and length 50 give 150.
        this.rangeEnd = this.offset + this.contentLength;
    }

    public ContentRange(long offset, long contentLength, long totalLength) {
        this.offset = offset;
        this.contentLength = contentLength;
        this.totalLength = totalLength;
    }

    public long getOffset(){
        return offset;
    }

    public long getContentLength(){
        return contentLength;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
