/*
 * Serves the gateway's CA certificate to clients in two forms: the encoded certificate as a .crt
 * file, or an installer batch script with the certificate embedded as Base64. Both read the
 * certificate from the server bootstrap's SSL provider and build the file reply with
 * getContentAsFileResponse. Any failure is logged with its stack trace and answered with an empty
 * 500 that closes the connection.
 */
package com.calvodex.dsp.casb.gateway.portal;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.portal.helper.PortalPageBuilder;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadCAPortal extends PortalPageBuilder
{

    private final static Logger LOGGER = Logger.getLogger(DownloadCAPortal.class.getName());

    public static void handleDownloadCACert(HttpRequest httpRequest, ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx)
    {
        try
        {
            Certificate caCert = serverPipeLineCache.getServerBootstrap().serverSslProvider().getCACertificate();
            String fileName = AgentProperty.conf().getCACertFullName() + ".crt";
            // Certificate.getEncoded gives the primary encoding, which is DER for X.509, matching
            // the CA certificate content type. On success the connection is left open.
            FullHttpResponse response = getContentAsFileResponse(caCert.getEncoded(), "application/x-x509-ca-cert", fileName);
            ctx.writeAndFlush(response);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "DownloadCAPortal :: handleDownloadCACert :: Exception while getting CA Certificate", e);
            sendErrorResponse(ctx);
        }
    }

    public static void handleInstallCACert(HttpRequest httpRequest, ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx)
    {
        try
        {
            Certificate caCert = serverPipeLineCache.getServerBootstrap().serverSslProvider().getCACertificate();
            String certBase64 = convertCertToBase64(caCert);
            String fileName = "InstallCACert.bat";
            String scriptPath = CasbPath.binDir + fileName;
            // The template is read from the bin directory on each request and decoded with the
            // platform default charset. A missing file throws and leads to the error reply.
            String script = new String(Files.readAllBytes(Paths.get(scriptPath)));
            // String.replace substitutes every occurrence of the placeholder; a template without
            // it is served unchanged.
            script = script.replace("#replacecertbase64", certBase64);
            FullHttpResponse response = getContentAsFileResponse(script.getBytes(), "text/plain", fileName);
            ctx.writeAndFlush(response);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "DownloadCAPortal :: handleInstallCACert :: Exception while getting CA Installer Script", ex);
            sendErrorResponse(ctx);
        }
    }

    private static void sendErrorResponse(ChannelHandlerContext ctx)
    {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        // The CLOSE listener closes the channel once the 500 reply has been written.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    public static String convertCertToBase64(Certificate caCert) throws Exception
    {
        byte[] encodedCert = caCert.getEncoded();
        // The basic encoder emits a single line with no line breaks.
        return Base64.getEncoder().encodeToString(encodedCert);
    }
}
