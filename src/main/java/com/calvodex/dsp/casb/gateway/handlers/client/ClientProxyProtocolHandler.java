/*
 * When the channel becomes active, writes one PROXY protocol v1 header, then removes itself and
 * the handler named "proxy message encoder" from the pipeline before passing activation on. The
 * header's source is the client IP and port held in the bootstrap session, and its destination is
 * this host's address with the server bootstrap's port. The session must hold "client_host_ip" and
 * "client_host_port" before activation.
 */
package com.calvodex.dsp.casb.gateway.handlers.client;

import com.calvodex.dsp.casb.gateway.ProxyClientBootstrap;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.haproxy.HAProxyCommand;
import io.netty.handler.codec.haproxy.HAProxyMessage;
import io.netty.handler.codec.haproxy.HAProxyProtocolVersion;
import io.netty.handler.codec.haproxy.HAProxyProxiedProtocol;

import java.net.Inet6Address;
import java.net.InetAddress;

public class ClientProxyProtocolHandler extends ChannelInboundHandlerAdapter{

	private ProxyClientBootstrap bootstrap;
	
	public ClientProxyProtocolHandler(ProxyClientBootstrap bootstrap){
		this.bootstrap = bootstrap;
	}

	@Override
	public void channelActive(ChannelHandlerContext clientCtx) throws Exception {
		String clientIP = (String)bootstrap.session().get("client_host_ip");
		Integer clientPort  = (Integer)bootstrap.session().get("client_host_port");
		// The local host address becomes the header's destination address.
		String cpAgentIP = InetAddress.getLocalHost().getHostAddress();
		
		InetAddress clientIpAddr = InetAddress.getByName(clientIP);
		
		HAProxyProxiedProtocol proxiedProtocol = HAProxyProxiedProtocol.TCP4;
		
		// An IPv6 address on either end selects TCP6, with the IPv4 end written as ::ffff:a.b.c.d;
		// otherwise TCP4.
		if(clientIpAddr instanceof Inet6Address){
			proxiedProtocol = HAProxyProxiedProtocol.TCP6;
			if(!(InetAddress.getByName(cpAgentIP) instanceof Inet6Address)){
				cpAgentIP = "::ffff:" + cpAgentIP;
			}
		} else if(InetAddress.getByName(cpAgentIP) instanceof Inet6Address){
			proxiedProtocol = HAProxyProxiedProtocol.TCP6;
			clientIP = "::ffff:" + clientIP;
		}
				
        HAProxyMessage proxyProtocolMsg = new HAProxyMessage(
        		HAProxyProtocolVersion.V1,
        		HAProxyCommand.PROXY,
        		proxiedProtocol,
        		clientIP,
        		cpAgentIP,
        		clientPort,
        		bootstrap.serverBootstrap().port());
                
        // sync blocks until the header is written, so it goes out before anything later handlers
        // send, and a failed write is rethrown from here.
        clientCtx.channel().writeAndFlush(proxyProtocolMsg).sync();
        
        //remove the proxy protocol handler from pipeline as no other messages will be sent
        //for this server channel
        clientCtx.pipeline().remove("proxy message encoder");
        // Netty's remove by name throws if no handler has that name.
        clientCtx.pipeline().remove("client proxy protocol handler");
        
        //pass the event to next handler
        super.channelActive(clientCtx);
	}
}
