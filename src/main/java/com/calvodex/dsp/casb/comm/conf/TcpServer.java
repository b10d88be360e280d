/*
 * Runs a single-threaded TCP command server on the bootstrap's port. Each accepted connection
 * sends one JSON line holding a url and a data field of JSON text, which
 * TcpRequestProcessor.execute turns into one JSON reply line before the connection is closed. The
 * server socket, port and lifecycle state live in TcpServerBootstrap and are shared with the
 * caller's thread, which calls start() and stopServer() while run() loops on the server thread.
 * The loop ends once the state reads SHUTDOWN_HOOK or SOCKET_DESTROYED.
 */
package com.calvodex.dsp.casb.comm.conf;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import static com.calvodex.dsp.casb.comm.CommConstants.AGENT_STATUS;
import static com.calvodex.dsp.casb.comm.CommConstants.DATA;
import static com.calvodex.dsp.casb.comm.CommConstants.URL;
import static com.calvodex.dsp.casb.comm.conf.TcpServerBootstrap.TcpServerState.CLIENT_WAITING;
import static com.calvodex.dsp.casb.comm.conf.TcpServerBootstrap.TcpServerState.SHUTDOWN_HOOK;
import static com.calvodex.dsp.casb.comm.conf.TcpServerBootstrap.TcpServerState.SOCKET_DESTROYED;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

public class TcpServer extends Thread {

    private static final Logger LOGGER = Logger.getLogger("CommLogger");

    /**
     * How long a connected client may take to send its request line before it is dropped.
     */
    private static final int CLIENT_READ_TIME_OUT = 10 * 1000;

    /**
     * The thread is named TcpServer, and the bootstrap must already hold a port and a state,
     * because start() reads the state's name.
     */
    public TcpServer(TcpServerBootstrap bootStrap) {
        super(TcpServer.class.getSimpleName());
        this.bootStrap = bootStrap;
    }

    private TcpServerBootstrap bootStrap = null;
    /**
     * Per-connection objects are kept in fields so closeClient can release them whatever happened
     * to the request. Only the server thread uses them.
     */
    private Socket clientSocket = null;
    private BufferedReader clientRequestReader = null;
    private PrintStream clientResponseWriter = null;

    /**
     * Binds with no accept timeout, so accept blocks until a client connects or the socket is
     * closed. A port in use is also reported to the server as AGENT_TCP_PORT_UNAVAILABLE. Any
     * failure leaves the state SOCKET_DESTROYED and returns false, so start() launches no thread.
     */
    private Boolean createServerSocket() {
        try {
            bootStrap.serverSocket(new ServerSocket(bootStrap.port()));
            bootStrap.serverSocket().setSoTimeout(0);// 0 for no timeout
            bootStrap.setServerState("SOCKET_CREATED");
            return TRUE;
        } catch (BindException e) {
            AgentServerCommunicator.updateGatewayAgentStatus(CasbAdsStatusCodes.AGENT_TCP_PORT_UNAVAILABLE, AGENT_STATUS);
            LOGGER.log(SEVERE, "Error while creating Tcp server socket :: {0}", e.getMessage());
        } catch (IOException e) {
            LOGGER.log(SEVERE, "Error while creating Tcp server socket :: {0}", e.getMessage());
        }
        bootStrap.setServerState("SOCKET_DESTROYED");
        return FALSE;
    }

    /**
     * A failed accept, including the one thrown when stopServer closes the server socket under it,
     * moves the state to SHUTDOWN_HOOK and so ends the run loop.
     */
    private boolean waitForClient() {
        try {
            bootStrap.setServerState("CLIENT_WAITING");
            clientSocket = bootStrap.serverSocket().accept();
            bootStrap.setServerState("CLIENT_CONNECTED");
            return TRUE;
        } catch (SocketTimeoutException e) {
            LOGGER.log(WARNING, ":: SocketTimeoutException ::");
        } catch (Exception e) {
            LOGGER.log(WARNING, "Error while waiting for Tcp client connection :: {0}", e.getMessage());
        }
        bootStrap.setServerState("SHUTDOWN_HOOK");
        return FALSE;
    }

    private JSONObject readRequest() throws Exception {
        JSONObject rqstJsn = null;
        // A client that sends no line within 10 seconds makes readLine throw. run catches that
        // exception, logs it and closes the connection.
        clientSocket.setSoTimeout(CLIENT_READ_TIME_OUT);
        clientRequestReader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        String rqstStr = clientRequestReader.readLine();
        try {
            // Text that is not JSON yields null, so no reply is written. Only its first 10
            // characters are logged, for example "hello worl" for "hello world".
            rqstJsn = new JSONObject(rqstStr);
        } catch (JSONException ex) {
            LOGGER.log(INFO, "TcpServer :: readRequest() :: Invalid JSON format - {0}", rqstStr.substring(0, Math.min(10, rqstStr.length())));
        }
        return rqstJsn;
    }

    private void writeResponse(JSONObject rspnJsn) {
        try {
            String rspnStr = rspnJsn.toString();
            clientResponseWriter = new PrintStream(clientSocket.getOutputStream());
            clientResponseWriter.println(rspnStr);
        } catch (IOException e) {
            LOGGER.log(WARNING, "Error while writing response to client :: {0}", e.getMessage());
        }
    }

    private void closeClient() {
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (Exception e) {
                LOGGER.log(WARNING, "Error while closing client connection :: {0}", e.getMessage());
            }
        }
        if (clientRequestReader != null) {
            try {
                clientRequestReader.close();
            } catch (Exception e) {
                LOGGER.log(WARNING, "Error while closing clientRequestReader :: {0}", e.getMessage());
            }
        }
        if (clientResponseWriter != null) {
            try {
                clientResponseWriter.close();
            } catch (Exception e) {
                LOGGER.log(WARNING, "Error while closing clientResponseWriter :: {0}", e.getMessage());
            }
        }
    }

    private void closeServerSocket() {
        if (bootStrap.serverSocket() != null && !bootStrap.serverSocket().isClosed()) {
            try {
                bootStrap.serverSocket().close();
            } catch (IOException e) {
                LOGGER.log(WARNING, "Error while closing Tcp server socket :: {0}", e.getMessage());
            }
            // The state changes only if the close took effect, so a failed close keeps the
            // previous state.
            if (bootStrap.serverSocket().isClosed()) {
                bootStrap.setServerState("SOCKET_DESTROYED");
            }
        } else {
            bootStrap.setServerState("SOCKET_DESTROYED");
        }
    }

    /**
     * The data field is itself JSON text. For {"url":"u","data":"{\"a\":1}"} this returns {"a":1},
     * and a missing data field throws JSONException.
     */
    public JSONObject getData(JSONObject rqstJsn) throws JSONException {
        String data = rqstJsn.getString(DATA);
        rqstJsn.put(DATA, data);
        return new JSONObject(data);
    }

    /**
     * Gives "ip : host name" for log lines, or " - " when the address cannot be read. getHostName
     * may do a reverse DNS lookup.
     */
    private String getRemoteAddress() {
        String address = " - ";
        try {
            SocketAddress addr = clientSocket.getRemoteSocketAddress();
            InetAddress inetaddress = ((InetSocketAddress) addr).getAddress();
            address = inetaddress.getHostAddress() + " : " + inetaddress.getHostName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    private void processTcpRequest() throws Exception {
        JSONObject rqstJsn = readRequest();
        if (rqstJsn != null) {
            // A request without a url throws JSONException here, which run logs before closing the
            // connection.
            String url = rqstJsn.getString(URL);
            JSONObject dataJsn = getData(rqstJsn);

            LOGGER.log(INFO, "Tcp Server Request : {0}", url);
            LOGGER.log(FINEST, "Tcp Server Request data :: {0}", dataJsn);
            JSONObject rspnJsn = TcpRequestProcessor.execute(url, dataJsn, getRemoteAddress());
            LOGGER.log(FINEST, "Tcp Server response :: {0}", rspnJsn);
            writeResponse(rspnJsn);
        }
    }

    @Override
    public void run() {
        boolean clientConnected;
        LOGGER.log(INFO, "Tcp Server Started at port :: {0}", bootStrap.port());
        // States are compared by name. Each pass serves at most one connection and always closes
        // it afterwards.
        while (!bootStrap.serverState().name().equals(SHUTDOWN_HOOK.name()) && !bootStrap.serverState().name().equals(SOCKET_DESTROYED.name())) {
            clientConnected = waitForClient();
            if (clientConnected) {
                try {
                    processTcpRequest();
                } catch (Exception e) {
                    LOGGER.log(INFO, "Unexpected Error while processing Tcp Request from {0} :: Error msg :: {1}", new Object[]{getRemoteAddress(), e.getMessage()});
                    e.printStackTrace();
                }
            }
            closeClient();
        }
        // Reached after stopServer or a failed accept. For a stop that came during
        // CLIENT_CONNECTED, this call is what sets SOCKET_DESTROYED.
        closeServerSocket();
        LOGGER.log(INFO, "--- Tcp Server Stoped ---");
    }

    @Override
    public void start() {
        // Only a stopped server binds again. It first waits through the bootstrap for
        // SOCKET_DESTROYED, and after launching the thread it waits for CLIENT_WAITING, so the
        // caller returns once the loop is about to accept.
        switch (bootStrap.serverState().name()) {
            case "SHUTDOWN_HOOK":
            case "SOCKET_DESTROYED":
                bootStrap.waitForServer(SOCKET_DESTROYED);
                if (createServerSocket()) {// if Port binding is successful
                    super.start();
                    bootStrap.waitForServer(CLIENT_WAITING);
                } else {
                    LOGGER.log(INFO, "Unable to start Tcp Server at Port :: {0}", bootStrap.port());
                }
                break;
            case "SOCKET_CREATED":
            case "CLIENT_WAITING":
            case "CLIENT_CONNECTED":
                LOGGER.log(INFO, "Tcp Server already Running in Port :: {0}", bootStrap.port());
                break;
            default:
                break;
        }
    }

    public void stopServer() {
        // While idle, the socket is closed directly, which breaks the blocked accept. During a
        // request, SHUTDOWN_HOOK is set first so the loop exits after the reply, because closing
        // the ServerSocket leaves the accepted client socket open. The call then waits for run to
        // reach SOCKET_DESTROYED.
        switch (bootStrap.serverState().name()) {
            case "SOCKET_CREATED":
            case "CLIENT_WAITING":
                closeServerSocket();
                break;
            case "CLIENT_CONNECTED":
                bootStrap.setServerState("SHUTDOWN_HOOK");
                try {
                    bootStrap.serverSocket().close();
                } catch (IOException e) {
                    LOGGER.log(WARNING, "Error while closing Tcp server socket :: {0}", e.getMessage());
                }
                bootStrap.waitForServer(SOCKET_DESTROYED);
                break;
            case "SHUTDOWN_HOOK":
            case "SOCKET_DESTROYED":
            default:
                break;
        }
    }
}
