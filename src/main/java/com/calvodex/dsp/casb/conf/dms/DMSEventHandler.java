/*
 * Receives connection lifecycle callbacks from the WMS NIO HTTP client and turns them into agent
 * state changes and retry requests. Connect, read timeout, submit and response errors cancel any
 * pending reconnect task and funnel into invokeRetry, which uses the shared retry-invoked flag so
 * that only the first failure triggers a DMSClient disconnect while the flag stays set. Responses
 * are logged with passwords masked and handed to DMSClient. Ping and pong update the connected
 * flag, which onConnectError reads to decide on a data centre switch.
 */
package com.calvodex.dsp.casb.conf.dms;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSEventHandler extends DMSStatusHandler implements HttpRequestEventListener {

    private static final Logger LOGGER = Logger.getLogger("DMSLogger");

    public void onConnectError(HttpRequestWrapper req) {
        LOGGER.log(Level.INFO, "DMS - onConnectError - Host {0} ", req.getCompleteHost());
        // The state is recorded before the DC switch and the retry. A failed switch is only
        // logged, so the retry is still scheduled.
        try {
            DMSClient.setAgentState(DMSStatusHandler.AgentStatus.ON_CONNECT_ERROR.ordinal());
            DMSReconnect.interruptReconnectThread();
            DMSReconnect.setDmsReconnect(null);
            if (!isDmsConnected()) {
                try {
                    DMSDomainHandler.getInstance().changeDC();
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "[ WMS ] [ ERROR DURING DC CHANGE] ");
                }
            }
            LOGGER.log(Level.INFO, "[ WMS ] [ RECONNECT THREAD INITIATED] ");
            // The stored delay grows by 15 s per call while it is below 60 s. For example, 45000
            // becomes 60000, and 60000 then stays 60000.
            retryOnIncrementalTime(15000, 60000);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[ WMS ] [ ERROR DURING ON CONNECT ERROR HANDLING] ");
        }
    }

    public void onReadTimeout(HttpRequestWrapper req) {
        LOGGER.log(Level.INFO, "DMS - onReadTimeout - Host {0} ", req.getCompleteHost());
        DMSReconnect.interruptReconnectThread();
        DMSReconnect.setDmsReconnect(null);
        invokeRetry(true);
    }

    public void onConnect(HttpRequestWrapper req) {        
        LOGGER.log(Level.INFO, "DMS - onConnect - Host {0} ", req.getCompleteHost());
    }

    public void onSubmit(HttpRequestWrapper req) {
        setAgentState(AgentStatus.ACTIVE.ordinal());
        LOGGER.log(Level.INFO, "DMS - onSubmit - Host {0} ", req.getCompleteHost());
    }

    public void onSubmitError(HttpRequestWrapper req) {
        LOGGER.log(Level.INFO, "DMS - onSubmitError - Host {0} ", req.getCompleteHost());
        invokeRetry(true);
    }

    public void onResponse(HttpRequestWrapper req) {
        try {
            // Locking on this handler serialises response handling with invokeRetry, so a response
            // and a retry decision never interleave.
            synchronized (this) {
                String response = req.getResponse().getResponseString();

                // An empty response is skipped for logging but still passed to HandleResponse.
                if (!response.isEmpty()) {
                    // Before logging, the value of any key containing "dbpw" is masked up to the
                    // next comma or closing brace.
                    String repLog = response.replaceAll("(\\s*?[^~,]+dbpw[^~,]+\\s*?:\\s*?)[^~,}]+", "$1\"******\"");
                    LOGGER.log(Level.INFO, "[ WMS ] [ ON RESPONSE ] , Time : {0} {1} RESPONSE : {2}", new Object[]{System.currentTimeMillis(), new Date(), repLog});
                }
                DMSClient.getInstance().HandleResponse(response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onResponseError(HttpRequestWrapper req) {
        LOGGER.log(Level.INFO, "DMS - onResponseError - Host {0} ", req.getCompleteHost());
        invokeRetry(true);
    }

    public void onWriteRefill(HttpRequestWrapper httpRequestWrapper) {

    }

    public void onDisconnect(HttpRequestWrapper req) {
        try {
            LOGGER.log(Level.INFO, "DMS - onDisconnect - Host {0} ", req.getCompleteHost());
            // The one-second pause runs before the agent state is read, so a state set during that
            // second decides the branch below.
            Thread.sleep(1000);
            int agentStatus = DMSClient.getAgentState();
            DMSReconnect.interruptReconnectThread();
            DMSReconnect.setDmsReconnect(null);
            // The branches are ordered. A new-session request reconnects at once, DOS_TEMP retries
            // after 60 s, and SERVICE_DOWN retries after 5 min. Any other state retries without
            // delay, unless it is DOS_PERM, ON_CONNECT_ERROR or AUTH_FAILED, or the
            // agent-disconnect flag is set.
            if (DMSStatusHandler.isCreateNewSession()) {
                DMSClient.getInstance().initializeConnectivity();

            } else if (agentStatus == DMSStatusHandler.AgentStatus.DOS_TEMP.ordinal()) {
                invokeRetryOnNewThread(60000L);
            } else if (agentStatus == DMSStatusHandler.AgentStatus.SERVICE_DOWN.ordinal()) {
                invokeRetryOnNewThread(300000L);
            } else if (!(agentStatus == DMSStatusHandler.AgentStatus.DOS_PERM.ordinal()
                    || agentStatus == DMSStatusHandler.AgentStatus.ON_CONNECT_ERROR.ordinal()
                    || agentStatus == DMSStatusHandler.AgentStatus.AUTH_FAILED.ordinal()
                    || isAgentDisconnect())) {
                invokeRetry(false);
            }
            // DMSReconnect sets the agent-disconnect flag after it reconnects. Clearing it here,
            // outside the three blocking states, lets the next disconnect retry normally.
            if (isAgentDisconnect() && !(agentStatus == DMSStatusHandler.AgentStatus.DOS_PERM.ordinal()
                    || agentStatus == DMSStatusHandler.AgentStatus.ON_CONNECT_ERROR.ordinal()
                    || agentStatus == DMSStatusHandler.AgentStatus.AUTH_FAILED.ordinal())) {
                LOGGER.log(Level.INFO, "[ WMS ] [ CLOSING ] [ OLDER SESSION ] ");
                setAgentDisconnect(false);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[ WMS ] [ ERROR DURING ON DISCONNECT] ");
        }
    }

    public void onPingSent(HttpRequestWrapper httpRequestWrapper) {
        LOGGER.log(Level.INFO, "[ WMS ] [ PING ] [ SEND ] ");
        setPingTime(System.currentTimeMillis());
        // After each ping the agent counts as not connected. An onConnectError arriving before the
        // flag is set again will switch data centre.
        setDmsConnected(false);
    }

    public void onPongReceived(HttpRequestWrapper httpRequestWrapper, byte[] bytes) {
        try {
            LOGGER.log(Level.INFO, "[ WMS ] [ PONG ] [ RECEIVED ] ");
            DMSClient.getInstance().handlePongResponse();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[ WMS ] [ ERROR ] [ OCCURED ] [ PONG RESPONSE HANDLER ] ");
        }
    }

    /**
     * The flag is set only after the DMSClient call returns. If that call throws, the flag stays
     * clear and a later failure can try again.
     */
    private void invokeRetry(boolean delay) {
        try {
            synchronized (this) {
                if (!isRetryInvoked()) {
                    LOGGER.log(Level.INFO, "DMS - invokeRetry");
                    if (delay) {
                        DMSClient.handleDisconnect();
                    } else {
                        DMSClient.handleDisconnectWithOutDelay();
                    }
                    setRetryInvoked(true);
                    LOGGER.log(Level.INFO, "DMS - Invoking retry request flag set to true");
                } else {
                    LOGGER.log(Level.INFO, "DMS - invokeRetry - Already initiated ");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO, "[ WMS ] [ INVOKING RETRY REQUEST ] [ ERROR ] " + ex.getMessage());
        }
    }

    public void invokeRetryOnTimeInterval(long milliSec) {
        try {
            // This blocks the calling thread for the whole delay. If the sleep is interrupted, the
            // retry is skipped and the exception is printed.
            Thread.sleep(milliSec);
            invokeRetry(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void invokeRetryOnNewThread(final long milliSec) {
        // Each call starts its own unpooled thread, so overlapping calls each sleep and then
        // compete for invokeRetry's flag.
        new Thread(() -> invokeRetryOnTimeInterval(milliSec)).start();
    }

    public void retryOnIncrementalTime(int incMilliSec, int incTill) {
        int retryTime = getRetryTime();
        if (incTill > retryTime) {
            retryTime = retryTime + incMilliSec;
            setRetryTime(retryTime);
        }
        invokeRetryOnNewThread(retryTime);
    }

}
