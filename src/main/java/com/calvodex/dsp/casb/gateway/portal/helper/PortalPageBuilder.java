package com.calvodex.dsp.casb.gateway.portal.helper;

import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Returns configured Responses. 1) HTML 2) Other than HTML
 */
public class PortalPageBuilder {

    private static final Logger LOGGER = Logger.getLogger(PortalPageBuilder.class.getName());

    /**
     * Reads the file at the given path and sends its contents as a
     * "text/html" response.
     *
     * @param htmlPage path of the file to send
     */
    public static void sendFileResponse(HttpRequest httpRequest, ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx, String htmlPage) {
        try {
            String message = new String(Files.readAllBytes(Paths.get(htmlPage)));
            sendResponse(message, ctx, HttpResponseStatus.OK);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "MonitorChannelPageBuilder - sendFileResponse - Exception {0}", new Object[]{e.getMessage()});
            sendResponse("Internal Error - Error occured while sending File Response", ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Send the String Response with the specified HttpResponseStatus header. A
     * default Content-Type of "text/html" is added.
     */
    public static void sendResponse(String message, ChannelHandlerContext ctx, HttpResponseStatus status) {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);

        ByteBuf content = Unpooled.copiedBuffer(bytes);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content);

        response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html");
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
        ctx.writeAndFlush(response);

    }

    /**
     * Get the resource as file response.
     *
     * @param content The response content as bytes
     * @param contentType the contentType of the file
     * @param fileName the file name to be sent in the 'Content-Disposition'
     * headers.
     * @return FullHttpResponse with the headers
     */
    public static FullHttpResponse getContentAsFileResponse(byte[] content, String contentType, String fileName) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(content));
        response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.length);
        response.headers().set(HttpHeaderNames.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"");
        return response;
    }
}
