/*
 * Holds one shared bootstrap that tracks the lifecycle state and port of a TCP server socket, and
 * lets callers block until the server reaches a given state. The instance comes from a holder
 * class and builds its TcpServer with itself as argument. State changes go through setServerState,
 * which accepts only certain transitions and returns null for the rest. isRunning and
 * waitForServer read that state, rechecking every two seconds under the instance lock.
 */
package com.calvodex.dsp.casb.comm.conf;

import java.net.ServerSocket;

public class TcpServerBootstrap {

    public static TcpServerBootstrap bootStrap() {
        return InstanceHolder.TCP_BOOTSTRAP;
    }
    private Integer port = null;
    private ServerSocket serverSocket;
    /**
     * Starts as SOCKET_DESTROYED, the only state from which SOCKET_CREATED is accepted.
     */
    private TcpServerState serverState = TcpServerBootstrap.TcpServerState.get(TcpState.SOCKET_DESTROYED);
    private TcpServer tcpServer = null;

    private TcpServerBootstrap() {
        this.tcpServer = new TcpServer(this);
    }

    /**
     * If the socket was just created, this first blocks until client waiting begins or the server
     * is shut down or destroyed; during a shutdown it blocks until destroyed. It then returns true
     * only for CLIENT_WAITING or CLIENT_CONNECTED.
     */
    public boolean isRunning() {
        if (serverState().name().equals(TcpState.SOCKET_CREATED)) {
            waitForServer(TcpServerBootstrap.TcpServerState.CLIENT_WAITING);
        } else if (serverState().name().equals(TcpState.SHUTDOWN_HOOK)) {
            waitForServer(TcpServerBootstrap.TcpServerState.SOCKET_DESTROYED);
        }
        return (serverState().name().equals(TcpState.CLIENT_WAITING)
                || serverState().name().equals(TcpState.CLIENT_CONNECTED));
    }

    public Integer port() {
        return port;
    }

    public TcpServerBootstrap port(int port) {
        this.port = port;
        return this;
    }

    public TcpServer server() {
        return tcpServer;
    }

    ServerSocket serverSocket() {
        return serverSocket;
    }

    /**
     * The port is taken from the socket's local port, overwriting any value given through
     * port(int).
     */
    TcpServerBootstrap serverSocket(ServerSocket serverSocket) {
        this.port = serverSocket.getLocalPort();
        this.serverSocket = serverSocket;
        return this;
    }

    public TcpServerState serverState() {
        return serverState;
    }

    /**
     * Re-setting the current state and moving to SOCKET_DESTROYED are accepted from any state;
     * SHUTDOWN_HOOK from any state but SOCKET_DESTROYED; CLIENT_WAITING from SOCKET_CREATED or
     * CLIENT_CONNECTED; CLIENT_CONNECTED only from CLIENT_WAITING; SOCKET_CREATED only from
     * SOCKET_DESTROYED. For example, CLIENT_CONNECTED requested while in SOCKET_CREATED returns
     * null and leaves the state unchanged, as does an unknown name.
     */
    TcpServerBootstrap setServerState(String serverStateName) {
        if (serverState().name().equals(serverStateName)) {
            serverState = TcpServerBootstrap.TcpServerState.get(serverStateName);
        } else if (serverStateName.equals(TcpState.SOCKET_DESTROYED)) {
            serverState = TcpServerBootstrap.TcpServerState.get(serverStateName);
        } else if (serverStateName.equals(TcpState.SHUTDOWN_HOOK)
                && !(serverState().name().equals(TcpState.SOCKET_DESTROYED))) {
            serverState = TcpServerBootstrap.TcpServerState.get(serverStateName);
        } else if (serverStateName.equals(TcpState.CLIENT_WAITING)
                && (serverState().name().equals(TcpState.SOCKET_CREATED) || serverState().name().equals(TcpState.CLIENT_CONNECTED))) {
            serverState = TcpServerBootstrap.TcpServerState.get(serverStateName);
        } else if (serverStateName.equals(TcpState.CLIENT_CONNECTED)
                && serverState().name().equals(TcpState.CLIENT_WAITING)) {
            serverState = TcpServerBootstrap.TcpServerState.get(serverStateName);
        } else if (serverStateName.equals(TcpState.SOCKET_CREATED)
                && serverState().name().equals(TcpState.SOCKET_DESTROYED)) {
            serverState = TcpServerBootstrap.TcpServerState.get(serverStateName);
        } else {
            return null;
        }
        return this;
    }

    /**
     * Each loop pass waits at most two seconds before rechecking the state. States other than the
     * two handled cases return at once, and an interrupt restores the thread's flag and returns
     * early.
     */
    public synchronized void waitForServer(TcpServerBootstrap.TcpServerState tcpServerState) {
        try {
            switch (tcpServerState.name()) {
                case TcpState.SOCKET_DESTROYED:
                    while (!serverState().name().equals(TcpState.SOCKET_DESTROYED)) {
                        wait(2000);
                    }
                    break;
                // Also ends on destruction or shutdown, so a caller is not held when no client
                // wait will follow.
                case TcpState.CLIENT_WAITING:
                    while (!serverState().name().equals(TcpState.CLIENT_WAITING)
                            && !serverState().name().equals(TcpState.SOCKET_DESTROYED)
                            && !serverState().name().equals(TcpState.SHUTDOWN_HOOK)) {
                        wait(2000);
                    }
                    break;
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The instance is created when this class is first used, on the first bootStrap call, with
     * class initialization making that creation thread-safe.
     */
    private static class InstanceHolder {

        public static final TcpServerBootstrap TCP_BOOTSTRAP = new TcpServerBootstrap();
    }

    /**
     * The values equal the enum constant names, so they serve as switch labels and as keys for
     * TcpServerState.get.
     */
    public static class TcpState {

        public static final String SOCKET_CREATED = "SOCKET_CREATED";
        public static final String CLIENT_WAITING = "CLIENT_WAITING";
        public static final String CLIENT_CONNECTED = "CLIENT_CONNECTED";
        public static final String SHUTDOWN_HOOK = "SHUTDOWN_HOOK";
        public static final String SOCKET_DESTROYED = "SOCKET_DESTROYED";

        private TcpState() {
            // Constants holder, not meant to be instantiated
        }
    }

    enum TcpServerState {

        SOCKET_CREATED,
        CLIENT_WAITING,
        CLIENT_CONNECTED,
        SHUTDOWN_HOOK,
        SOCKET_DESTROYED;

        /**
         * Linear search by exact name; returns null when nothing matches, including for null.
         */
        static TcpServerBootstrap.TcpServerState get(String name) {
            for (TcpServerBootstrap.TcpServerState serverState : TcpServerState.values()) {
                if (serverState.name().equals(name)) {
                    return serverState;
                }
            }
            return null;
        }
    }
}
