/*
 * Static helpers for a Netty HTTP proxy. They answer a CONNECT with a 200 reply, work out the
 * target protocol, host and port of an incoming request, close channels, remove the HTTP codec
 * from a pipeline and split a proxy URL into protocol, host and port strings. The methods share no
 * state beyond the logger and need no particular call order.
 */
package com.calvodex.dsp.casb.backupgateway.utils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BProxyUtils {

    /**
     * Used only by getHostAndPort, which logs each request URI at FINE level.
     */
    private static final Logger LOGGER = Logger.getLogger(BProxyUtils.class.getName());

    
    /**
     * Blocks the caller until the 200 reply is written. On failure the listener prints the cause
     * and sync() rethrows it.
     */
    public static void sendConnectionEstablished(final ChannelHandlerContext ctx) throws Exception {
        HttpResponseStatus connectionEstablished = new HttpResponseStatus(HttpResponseStatus.OK.code(), "Connection established");
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, connectionEstablished);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain");
        // Content-Length 0 tells the client that no body follows before the tunnel starts.
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        ChannelFuture f = ctx.writeAndFlush(response);
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (!future.isSuccess()) {
                    future.cause().printStackTrace();
                }
            }
        }).sync();
    }

    public static BHostAndPort getHostAndPort(HttpRequest req) {

        LOGGER.log(Level.FINE, req.uri());
        String uri = req.uri();
        if (uri.contains("://")) {
            uri = uri.substring(uri.indexOf("://") + 3);
            if (uri.contains("/")) {
                uri = uri.substring(0, uri.indexOf("/"));
            }
        } else if (uri.startsWith("/") || !uri.contains(":")) {
            uri = req.headers().get(HttpHeaderNames.HOST);
        }

        String host = "";
        // Port defaults to 80 when no port follows the host, whatever the method.
        Integer port = 80;

        int colon = uri.lastIndexOf(":");
        // Comparing against the last ']' keeps IPv6 literals whole. In [::1] the last colon sits
        // before the bracket, so the whole text is the host and the port stays 80. In [::1]:8443
        // the text splits into host [::1] and port 8443. With no bracket, lastIndexOf returns -1,
        // so any colon splits.
        if (colon > uri.lastIndexOf("]")) {
            host = uri.substring(0, colon);
            port = Integer.parseInt(uri.substring(colon + 1));
        } else {
            host = uri;
        }

        String protocol;
        // Only CONNECT is marked https; every other method is http.
        if (req.method().equals(HttpMethod.CONNECT)) {
            protocol = "https://";
        } else {
            protocol = "http://";
        }

        return new BHostAndPort(protocol, host, port);
    }

    public static void closeChannel(Channel ch) {

        // Only active channels are closed; a close failure is printed, not thrown.
        if (ch != null && ch.isActive()) {
            // close() is asynchronous, so this method returns before the channel is actually
            // closed.
            ch.close().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (!future.isSuccess()) {
                        future.cause().printStackTrace();
                    }
                }
            });
        }
    }

    public static void removeHttpCodec(Channel ch) {
        // Does nothing when the codec is already absent.
        if (ch != null && ch.pipeline().get(BCasbConstants.HTTP_CODEC) != null) {
            ch.pipeline().remove(BCasbConstants.HTTP_CODEC);
        }
    }
    
    public static String[] splitUrl(String fullUrl) throws Exception {
        String[] splitStr  = fullUrl.split("://");
        String protocol = splitStr[0];
        String host="";
        Integer port=80;
        if(protocol.startsWith("https")){
            port=443;
        }
        if(splitStr[1].contains(":")){
            host=splitStr[1].split(":")[0];
            if(splitStr[1].split(":")[1].contains("/")){
                port=Integer.parseInt(splitStr[1].split(":")[1].split("/")[0]);
            }
            else{
                port=Integer.parseInt(splitStr[1].split(":")[1]);
            }
        }
        else if(splitStr[1].contains("/")){
            host=splitStr[1].split("/")[0];
        }
        else{
            host=splitStr[1];
        }  
        return new String[]{protocol,host,String.valueOf(port)};
    }

}
