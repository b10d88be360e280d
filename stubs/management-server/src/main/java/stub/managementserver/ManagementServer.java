/*
 * Stand-in for the management server that the agent registers with, reports to and takes its
 * configuration from (the real one is a server that commands other machines). It answers the
 * calls the agent makes on /api/agent/webgateway/<name> from its data folder (see DataFolder)
 * and from what the agent sent, and records each call under <dataDir>/received/.
 *
 *   java -cp casb.jar stub.managementserver.ManagementServer <dataDir> <port> [https]
 *
 * In https mode it serves a self-signed certificate made at start.
 */
package stub.managementserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementServer {

    private static final Logger LOGGER = Logger.getLogger(ManagementServer.class.getName());
    private static final String PATH = "/api/agent/webgateway/";

    private final DataFolder data;

    public ManagementServer(DataFolder data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ManagementServer <dataDir> <port> [https]");
            System.exit(2);
        }
        ManagementServer server = new ManagementServer(new DataFolder(new File(args[0])));
        int port = Integer.parseInt(args[1]);
        boolean https = args.length > 2 && args[2].equalsIgnoreCase("https");
        SslContext sslContext = null;
        if (https) {
            SelfSignedCertificate cert = new SelfSignedCertificate("management-server-stand-in");
            sslContext = SslContextBuilder.forServer(cert.certificate(), cert.privateKey()).sslProvider(SslProvider.JDK).build();
        }
        final SslContext ssl = sslContext;
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup(8)).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        if (ssl != null) {
                            channel.pipeline().addLast(ssl.newHandler(channel.alloc()));
                        }
                        channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(200 * 1024 * 1024), server.new CallHandler());
                    }
                }).bind(port).sync();
        LOGGER.log(Level.INFO, "Management server stand-in on {0} port {1}, data folder {2}",
                new Object[]{https ? "https" : "http", String.valueOf(port), new File(args[0]).getAbsolutePath()});
    }

    /** What one call answers: a status, the headers (names kept as written) and a body. */
    static class Answer {
        int code = 200;
        Map<String, String> headers = new HashMap<>();
        String contentType;
        byte[] body;

        Answer code(int code) {
            this.code = code;
            return this;
        }

        Answer json(JSONObject json) {
            if (json == null) {
                return code(404);
            }
            contentType = "application/json";
            body = json.toString().getBytes(StandardCharsets.UTF_8);
            return this;
        }

        /** A file answer carries IS_FILE; a part the folder doesn't hold is 404. */
        Answer file(byte[] bytes) {
            if (bytes == null) {
                return code(404);
            }
            headers.put("IS_FILE", "true");
            contentType = "application/octet-stream";
            body = bytes;
            return this;
        }
    }

    class CallHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            String path = request.uri().split("\\?")[0];
            Map<String, String> headers = new HashMap<>();
            request.headers().forEach(h -> headers.put(h.getKey().toUpperCase(), h.getValue()));
            String remoteAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
            Answer answer = path.startsWith(PATH) && path.substring(PATH.length()).matches("\\w+")
                    ? handle(path.substring(PATH.length()), readForm(request.content().toString(StandardCharsets.UTF_8)), headers, remoteAddress)
                    : new Answer().code(404);
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(answer.code),
                    answer.body == null ? Unpooled.EMPTY_BUFFER : Unpooled.wrappedBuffer(answer.body));
            answer.headers.forEach((name, value) -> response.headers().set(name, value));
            if (answer.contentType != null) {
                response.headers().set("Content-Type", answer.contentType);
            }
            response.headers().set("Content-Length", response.content().readableBytes());
            response.headers().set("Connection", "close");
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.log(Level.FINE, "connection closed", cause);
            ctx.close();
        }
    }

    private static Map<String, String> readForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(key, value);
            }
        }
        return params;
    }

    Answer handle(String call, Map<String, String> params, Map<String, String> headers, String remoteAddress) {
        Answer answer = new Answer();
        try {
            record(call, params, headers, remoteAddress);

            String key = params.containsKey("zapikey") ? params.get("zapikey") : params.get("encapiKey");
            if (key == null || !data.readList("keys.txt").contains(key)) {
                LOGGER.log(Level.INFO, "{0}: unknown access key", call);
                return answer.code(401);
            }

            // The version the server expects: the folder's, else the one the agent runs.
            String expectedVersion = data.readList("agent-version.txt").stream().findFirst().orElse(params.get("AGENT_VERSION"));
            if (expectedVersion != null) {
                answer.headers.put("AGENT_VERSION", expectedVersion);
            }
            JSONObject agent = params.containsKey("AGENT_UID") ? data.agents().optJSONObject(params.get("AGENT_UID")) : null;
            if (agent != null && agent.optBoolean("DELETED")) {
                answer.headers.put("IS_DELETED", "true");
            }

            switch (call) {
                case "installSync":
                    return answer.json(register(params, remoteAddress));
                case "checkVersion":
                    noteAgentAddress(params, remoteAddress);
                    return answer.json(new JSONObject().put("MODIFIED_CONF_LIST", checkVersion(params)));
                case "matchVersion":
                    noteAgentAddress(params, remoteAddress);
                    return answer.json(new JSONObject().put("RESTART_SYNC", !data.modifiedParts(params).isEmpty()));
                case "requestConf":
                    return answer.json(generalConf());
                case "requestCAConf":
                    JSONObject caConf = data.readJson("ca.json");
                    if (caConf != null) {
                        caConf.put("CA_UPDATE_TIME", data.version("CA_CONF"));
                    }
                    return answer.json(caConf);
                case "requestCAFile":
                    return answer.file(readFile("keystore/keystore.jks"));
                case "requestCK":
                    return answer.file(readFile("client_keystore/client_keystore.jks"));
                case "requestAA":
                    return answer.file(data.file("aa.txt").isFile() ? data.buildAppList("aa.txt") : null);
                case "requestAB":
                    return answer.file(data.file("ab.txt").isFile() ? data.buildAppList("ab.txt") : null);
                case "requestPolicy1":
                    return answer.file(readFile("policy_1/policy-customer.xml"));
                case "requestPolicy2":
                    return answer.file(data.policy2Files().isEmpty() ? null : data.zipPolicy2());
                case "requestThreat":
                    return answer.json(threat());
                case "agentRequirements":
                    return answer.json(data.readJson("agent-requirements.json"));
                case "httpPing":
                    if (Boolean.parseBoolean(params.get("IS_TCP_PING_NEEDED")) && agent != null) {
                        pingBack(agent, params.get("PING_KEY"));
                    }
                    return answer.json(new JSONObject());
                case "validateKey":
                case "updateStatus":
                case "memoryDetail":
                case "proxyData":
                    return answer.json(new JSONObject());
                default:
                    return answer.code(404);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, call + " failed", e);
            return new Answer().code(500);
        }
    }

    private byte[] readFile(String name) throws IOException {
        File file = data.file(name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** One JSON line per call: the params the agent sent (not its access key) and the headers it set. */
    private void record(String call, Map<String, String> params, Map<String, String> headers, String remoteAddress) throws IOException {
        JSONObject line = new JSONObject();
        line.put("TIME", System.currentTimeMillis());
        line.put("REMOTE_ADDRESS", remoteAddress);
        for (String header : new String[]{"HOST_NAME", "AGENT_VERSION"}) {
            if (headers.containsKey(header)) {
                line.put("HEADER_" + header, headers.get(header));
            }
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().equals("encapiKey") || param.getKey().equals("zapikey")) {
                continue;
            }
            Object value = param.getValue();
            if (param.getKey().equals("REPORT_DATA") || param.getKey().equals("MEMORY_USAGE")) {
                try {
                    value = param.getValue().startsWith("[") ? new JSONArray(param.getValue()) : new JSONObject(param.getValue());
                } catch (JSONException e) {
                    // kept as the text received
                }
            }
            line.put(param.getKey(), value);
        }
        data.record(call, line);
        LOGGER.log(Level.INFO, "{0} from {1} uid {2}", new Object[]{call, params.get("AGENT_ALIAS"), params.get("AGENT_UID")});
    }

    /** A new agent gets the next uid; an agent that sends its uid keeps it (the agent registers at every start). */
    private JSONObject register(Map<String, String> params, String remoteAddress) throws IOException {
        String uid = params.get("AGENT_UID");
        JSONObject agent = uid == null ? null : data.agents().optJSONObject(uid);
        if (agent == null) {
            agent = new JSONObject();
            agent.put("AGENT_ALIAS", params.getOrDefault("AGENT_ALIAS", "gateway"));
            agent.put("REGISTERED_TIME", System.currentTimeMillis());
        }
        agent.put("AGENT_VERSION", params.get("AGENT_VERSION"));
        agent.put("ADDRESS", remoteAddress);
        uid = String.valueOf(data.register(uid, agent));
        return new JSONObject().put("AGENT_UID", Long.parseLong(uid)).put("AGENT_ALIAS", agent.getString("AGENT_ALIAS"));
    }

    /** The agent's address and TCP port, for the TCP ping back. */
    private void noteAgentAddress(Map<String, String> params, String address) throws IOException {
        String uid = params.get("AGENT_UID");
        if (uid == null) {
            return;
        }
        synchronized (data) {
            JSONObject agents = data.agents();
            JSONObject agent = agents.optJSONObject(uid);
            if (agent == null) {
                agent = new JSONObject().put("AGENT_ALIAS", params.getOrDefault("AGENT_ALIAS", "gateway"));
                agents.put(uid, agent);
            }
            String tcpPort = params.get("agent_tcp_port");
            if (!address.equals(agent.optString("ADDRESS")) || (tcpPort != null && !tcpPort.equals(agent.optString("AGENT_TCP_PORT")))) {
                agent.put("ADDRESS", address);
                agent.putOpt("AGENT_TCP_PORT", tcpPort);
                data.saveAgents(agents);
            }
        }
    }

    private JSONArray checkVersion(Map<String, String> params) throws IOException {
        JSONArray modified = data.modifiedParts(params);
        // The threat feed version is only in a ZCP agent's map.
        JSONObject threat = data.readJson("threat.json");
        if (params.containsKey("THREAT") && threat != null
                && !threat.optString("THREAT_FEED_VERSION", "0").equals(params.get("THREAT"))) {
            modified.put("THREAT");
        }
        return modified;
    }

    /** conf.json with the passwords of the client keystore and the update times of the parts. */
    private JSONObject generalConf() throws IOException {
        JSONObject conf = data.readJson("conf.json");
        if (conf == null) {
            return null;
        }
        JSONObject ck = data.readJson("ck.json");
        if (ck != null && ck.has("CK_KEY")) {
            conf.put("CK_KEY", ck.get("CK_KEY"));
        }
        conf.put("GENERAL_CONF_UPDATE_TIME", data.version("GENERAL"));
        conf.put("CK_UPDATE_TIME", data.version("CK"));
        conf.put("AA_UPDATE_TIME", data.version("AA"));
        conf.put("AB_UPDATE_TIME", data.version("AB"));
        conf.put("POLICY_1_UPDATE_TIME", data.version("POLICY_1"));
        conf.put("POLICY_2_UPDATE_TIME", data.version("POLICY_2"));
        return conf;
    }

    /** Advanced threat analytics is a purchase: this server never sells it, so ATA is false. */
    private JSONObject threat() throws IOException {
        JSONObject answer = new JSONObject();
        JSONObject threat = data.readJson("threat.json");
        if (threat != null) {
            for (String key : new String[]{"THREAT_OAUTH_TOKEN", "THREAT_FEED_URL", "THREAT_FEED_VERSION"}) {
                answer.putOpt(key, threat.opt(key));
            }
        }
        answer.put("ATA", false);
        return answer;
    }

    /** Sends the agent's TCP port the ping command with the key of its http ping, after the answer. */
    private void pingBack(JSONObject agent, String pingKey) {
        String address = agent.optString("ADDRESS", null);
        int port = agent.optInt("AGENT_TCP_PORT", 0);
        if (address == null || port == 0 || pingKey == null) {
            return;
        }
        new Thread(() -> {
            JSONObject line = new JSONObject().put("TIME", System.currentTimeMillis()).put("PING_KEY", pingKey)
                    .put("AGENT", address + ":" + port);
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), 10000);
                socket.setSoTimeout(10000);
                JSONObject pingData = new JSONObject().put("IS_HTTP_PING_NEEDED", false).put("PING_KEY", pingKey);
                PrintStream out = new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                out.println(new JSONObject().put("URL", "api/agent/webgateway/ping").put("DATA", pingData.toString()));
                String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                line.put("REPLY", reply);
            } catch (Exception e) {
                line.put("ERROR", e.toString());
            }
            try {
                data.record("tcpPing", line);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "tcpPing not recorded", e);
            }
        }, "TcpPingBack").start();
    }
}
