/*
 * Keeps a single WebSocket client to the host from ZcpAgentProperty.getWmsServer, registers the
 * agent and dispatches incoming messages. getInstance builds the client once, initializing the NIO
 * selector pools, dispatcher threads and SSL domain list. initializeConnectivity then opens the
 * socket, sending registration parameters the first time and uid/sid once an acknowledgement has
 * supplied them. HandleResponse receives each frame, acknowledges sequenced messages, updates the
 * shared status in DMSStatusHandler by message type and forwards the other messages to WMSAdapter.
 * Failures go through handleReconnect, which closes the socket and re-registers on a separate
 * thread, optionally after 30 seconds.
 */
package com.calvodex.dsp.casb.conf.dms;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.conf.ZcpAgentProperty;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/*
 * This class registers to DMS and handles messages 
 */
public class DMSClient extends DMSStatusHandler {

    /**
     * Current socket; replaced on every connect and read by HandleResponse to write acks, so a
     * reconnect changes where acks go.
     */
    private WebSocketRequest request = null;
    /**
     * uid and sid come from the ACKNOWLEDGEMENT message; a non-null sid makes
     * initializeConnectivity resume the session instead of registering anew.
     */
    private String uid = null;
    private String sid = null;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built client;
     * HandleResponse sets it back to null on a DC switch or session close so the next getInstance
     * builds a fresh one.
     */
    private volatile static DMSClient dmsClient = null;
    private static final Logger LOGGER = Logger.getLogger("DMSLogger");

    /**
     * Only the first caller runs the constructor, under the class lock; if the constructor throws,
     * the field stays null and a later call tries again.
     */
    public static DMSClient getInstance() throws Exception {
        if (dmsClient == null) {
            synchronized (DMSClient.class) {
                if (dmsClient == null) {
                   
                    dmsClient = new DMSClient();
                    

                }
            }
        }
        return dmsClient;
    }

    /**
     * Returns the current client without creating one: null before the first getInstance and after
     * a DC switch or session close.
     */
    public static DMSClient getDmsClient() {
        return dmsClient;
    }

    private DMSClient() throws Exception {
        
        DMSStatusHandler.setCreateNewSession(false);
       
        // When a domain list is already known, the client starts on the primary DC with retry
        // counters reset and state ACTIVE.
        if (ZcpAgentProperty.getDmsDomain() != null) {
         
            DMSDomainHandler.getInstance().setDmsDomain(ZcpAgentProperty.PRIMARYDC);
            
            resetStatusOnSuccess();
        }
       
        // These initializations run again each time a new instance is built after the field is
        // reset.
        SelectorPoolFactory.init(443, 2);
        SelectorPoolFactory.init(80, 2, 0, 1);
        NIONetDataProcessor.initialize(2, 2);
        EventDispatcher.initialize(2);
       
        // Domains passed to SSLManager are the server host, plus the proxy host when one is
        // configured; e.g. host h and proxy p give "h,p".
        SSLManager.setValidDomains(getValidDomains());
        LOGGER.log(Level.INFO, "DMS - Setting Valid Domains - [ {0} ]", getValidDomains());
        SSLManager.initializeClientManager();
        LOGGER.log(Level.INFO, "DMS - Connectivity threads initialized in constructor");
    }

    public void initializeConnectivity() {

        try {
            synchronized (this) {
                // sid is null until an ACKNOWLEDGEMENT arrives. First registration sends zuid,
                // prd, config and key, while a known session goes through
                // reinitializeConnectivity.
                if (sid == null) {
                    LOGGER.log(Level.INFO, "DMS - initializeConnectivity ");
                    DMSEventHandler impl = new DMSEventHandler();
                    request = new WebSocketRequest(getWMSServer(), 443, impl);
                   
                    // Empty frames are delivered to the handler, and HandleResponse treats them as
                    // pong responses.
                    request.invokePingFrame(true);
                    request.setNotifyEmptyFrame(true);
                    request.setPingInterval(25);
                    request.setRequestURI("/wsconnect");
                    if (AgentProperty.conf().getProxyHost() != null) {
                        request.setProxy(AgentProperty.conf().getProxyHost(), AgentProperty.conf().getProxyPort(), AgentProperty.conf().getProxyUname(), AgentProperty.conf().getDecryptedProxyPwd());
                    }
                    request.addParam("zuid", ZcpAgentProperty.getConfigId());
                    request.addParam("prd", ZcpAgentProperty.getProductId());
                    request.addParam("config", "16");
                    request.addParam("key", AgentProperty.conf().getDecryptedEncApiKey());
                    // The x-cluster header is sent only when DMS_CLUSTER is present in the
                    // requirements.
                    if (ZcpAgentProperty.getWmsClusterId() != null) {
                        request.addHeader("x-cluster", ZcpAgentProperty.getWmsClusterId());
                       
                    }
                    request.connect();
                } else {
                    reinitializeConnectivity();
                   
                }
            }
        } catch (Exception ex) {
            // Any failure while building or connecting starts a reconnect after a 30-second pause.
            ex.printStackTrace();
            handleDisconnect();
            

        }

    }

    public void reinitializeConnectivity() {
        try {
            synchronized (this) {
                LOGGER.log(Level.INFO, "DMS - reinitializeConnectivity");
                DMSEventHandler impl = new DMSEventHandler();
                request = new WebSocketRequest(getWMSServer(), 443, impl);
               
                request.invokePingFrame(true);
                request.setNotifyEmptyFrame(true);
                request.setPingInterval(25);

                if (AgentProperty.conf().getProxyHost() != null) {
                    request.setProxy(AgentProperty.conf().getProxyHost(), AgentProperty.conf().getProxyPort(), AgentProperty.conf().getProxyUname(), AgentProperty.conf().getDecryptedProxyPwd());
                }

                request.setRequestURI("/wsconnect");

                // Resumes the session with the uid and sid from the last acknowledgement instead
                // of the registration parameters.
                request.addParam("c", uid);
                request.addParam("key", AgentProperty.conf().getDecryptedEncApiKey());
                request.addParam("i", sid);

                if (ZcpAgentProperty.getWmsClusterId() != null) {
                    request.addHeader("x-cluster", ZcpAgentProperty.getWmsClusterId());
                   
                }
                request.connect();
               
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            handleDisconnect();

        }
    }

    private void StopConnectivity() {

        // request is null before the first connect, so this throws NullPointerException;
        // handleReconnect catches it.
        if (!request.isClosed()) {
            request.close();
        }
    }

    private String getWMSServer() {
        // Adds the wss scheme to the bare host; the port is passed separately.
        return "wss://" + ZcpAgentProperty.getWmsServer();
    }

    public void HandleResponse(String response) { 
        try {
            // Empty text is a pong frame, because empty-frame notification is turned on at
            // connect.
            if (response.isEmpty()) {
                LOGGER.log(Level.INFO, "DMS - Pong Response Received");
                // The 50 ms sleep here and the 10 s sleep in handlePongResponse both run on the
                // calling thread.
                Thread.sleep(50);
                handlePongResponse();               
            } else {
                // The payload decodes to a list of Hashtables, one per message, each handled in
                // turn.
                ArrayList al = (ArrayList) HttpDataWraper.getObject(response);
                Iterator itr = al.iterator();
                while (itr.hasNext()) {
                    Hashtable msg = (Hashtable) itr.next();

                    if (msg.get("seq") != null) {
                        // Messages that carry seq are acknowledged before dispatch, e.g. seq "42"
                        // sends {"s":"42"}.
                        String data = "{\"s\":\"" + (String) msg.get("seq") + "\"}";
                        LOGGER.log(Level.INFO, "Ack : {0}", data);
                        request.write(data);
                    }

                    // Concatenating with "" lets mtype arrive as a number or a string; if it is
                    // missing, "null" fails to parse and the outer catch drops the rest of the
                    // batch.
                    int mtype = Integer.parseInt("" + msg.get("mtype"));

                    if (mtype == MType.ACKNOWLEDGEMENT.value) {
                        Hashtable<String, String> details = (Hashtable) msg.get("msg");
                        // Storing uid and sid makes later connects take the resume path.
                        uid = details.get("uid");
                        sid = details.get("sid");
                        DMSStatusHandler.setRetryTime(0);

                        resetStatusOnSuccess();
                        
                    } else if (mtype == MType.EMPTY_KEY.value || mtype == MType.AUTH_FAIL.value) {
                        LOGGER.log(Level.INFO, "DMS MTYPE : " + mtype + " - Wms Authentication failure/Unauthorized user.");
                        // Authentication failures only change the state; no reconnect is started
                        // here.
                        setAgentState(AgentStatus.AUTH_FAILED.ordinal());

                    } else if ((mtype == MType.DCSWITCH_RECONNECT.value) || (mtype == MType.SESSION_CLOSE.value)) {

                        if (mtype == MType.DCSWITCH_RECONNECT.value) {
                            LOGGER.log(Level.INFO, "DMS MTYPE : " + mtype + ". Re-Connect DC Switch");
                        } else {
                            LOGGER.log(Level.INFO, "DMS MTYPE : " + mtype + ". Web socket session closed");
                        }

                        // The stored domain list becomes the JSON text of the entire decoded
                        // message list, not only this message.
                        ZcpAgentProperty.setDmsDomain(String.valueOf(new JSONArray(al)));
                        DMSDomainHandler.getInstance().setDmsDomain(ZcpAgentProperty.PRIMARYDC);
                        DMSStatusHandler.setCreateNewSession(true);
                        // Clearing the singleton makes the next getInstance build a new client
                        // whose uid and sid are null; this method itself does not reconnect.
                        dmsClient = null;
                        
                    } else if (mtype == MType.DOS_BLOCK.value) {
                        
                        String blockType = (String) msg.get("b");
                        // b must be present, since a null value throws and the outer catch
                        // swallows it; any value other than "temporary" counts as permanent.
                        if (blockType.equals("temporary")) {
                            LOGGER.log(Level.INFO, "DMS MTYPE : " + mtype + " Wms DOS block temporary. Retrying after 1 min.");
                            setAgentState(AgentStatus.DOS_TEMP.ordinal());
                        } else {
                            LOGGER.log(Level.INFO, "DMS MTYPE : " + mtype + " Wms DOS block Permanaent.");
                            setAgentState(AgentStatus.DOS_PERM.ordinal());
                        }

                    } else if (mtype == MType.SERVICE_DOWN.value) {
                        setAgentState(AgentStatus.SERVICE_DOWN.ordinal());
                        LOGGER.log(Level.INFO, "DMS MTYPE : " + mtype + " Service Down. Retrying after 5 min");
                       
                    } else {
                        // Every other message type marks the agent ACTIVE and is handed to
                        // WMSAdapter.
                        setAgentState(AgentStatus.ACTIVE.ordinal());
                        WMSAdapter.handleWmsEvent(msg);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static void handleDisconnect() {

        try {
            // Reconnects after a 30-second pause; exceptions from starting the thread are only
            // printed.
            handleReconnect(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleDisconnectWithOutDelay() {

        try {
            handleReconnect(false);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "DMS Exception in handle disconnect without delay error : {0}", CasbCommonUtils.getExceptionLogMessage(e));
        }
    }

    public static void handleReconnect(boolean delay) {
        // The work runs on a new thread so the caller is not blocked; each call starts its own
        // thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                LOGGER.log(Level.INFO, "DMS - Reconnect - Stop the DMSWorker");
                try {
                    // getInstance here may build a new client if the field was cleared, in which
                    // case request is null and the stop step throws.
                    DMSClient.getInstance().StopConnectivity();
                    // The sleep is inside the same try, so an exception while stopping skips the
                    // delay.
                    if (delay) {
                        Thread.sleep(30000);
                    }

                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "DMS Exception in Stop Connectivity error : {0}", CasbCommonUtils.getExceptionLogMessage(e));
                }
                LOGGER.log(Level.INFO, "DMS - Reconnect - DMSWorker - Stopped");

                LOGGER.log(Level.INFO, "DMS - Re-Register");
                try {
                    // Re-registration runs even when stopping failed.
                    DMSClient.getInstance().initializeConnectivity();
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "DMS Exception in Initialize connectivity error : {0}", CasbCommonUtils.getExceptionLogMessage(e));
                    LOGGER.log(Level.INFO, "DMS  Re-Registration failed");
                }

                LOGGER.log(Level.INFO, "DMS - Reconnect - Thread Ended");
            }
        });
        thread.start();
    }

    private String getValidDomains() {
        String domain = ZcpAgentProperty.getWmsServer();
        if (AgentProperty.conf().getProxyHost() != null) {
            domain = domain + "," + AgentProperty.conf().getProxyHost();
        }
        return domain;
    }

    public void shutDownAgentInFailure() {
        LOGGER.log(Level.INFO, "DMS Failure status has been updated. Shutdown access initiated.");
        // Exits the JVM with status 0, which ends every thread.
        System.exit(0);
    }

    /**
     * Used by the constructor and by ACKNOWLEDGEMENT handling: zeroes the primary DC retry count,
     * clears the new-session flag, marks the agent ACTIVE and flags the primary DC.
     */
    private void resetStatusOnSuccess() {
        DMSStatusHandler.setPrimaryDCRetryCount(0);
        DMSStatusHandler.setCreateNewSession(false);
        setAgentState(DMSStatusHandler.AgentStatus.ACTIVE.ordinal());
        setPrimaryDC(true); 
    }
    
    
    void handlePongResponse() throws  Exception{
      
        // Records the pong by resetting the ping time and marking the connection up, then blocks
        // 10 s before checking the reconnect worker.
        setPingTime(0);
        setDmsConnected(true);
        Thread.sleep(10 * 1000);
       
        // Starts DMSReconnect only when none exists yet, so repeated pongs do not start a second
        // one.
        if(DMSReconnect.getDmsReconnect() == null) {
            LOGGER.log(Level.INFO,"DMS - STARTING -  RECONNECT -  THREAD  ");
            DMSReconnect.getInstance().execute();
        }
    }
    
}
