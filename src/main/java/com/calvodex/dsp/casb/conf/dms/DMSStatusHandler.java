/*
 * Holds the DMS connection and retry state in static fields, so all code in the process reads and
 * writes one shared copy through the static accessors. Only retryInvoked is per instance, so each
 * handler object tracks it on its own. MType pairs each message type with a fixed integer code,
 * while AgentStatus names the agent's states and carries no codes.
 */
package com.calvodex.dsp.casb.conf.dms;

public abstract class DMSStatusHandler {

    public static enum MType {

        /**
         * Each constant has a distinct code. The negative codes and zero sit beside 660 and 670,
         * so code order does not follow declaration order.
         */
        EMPTY_KEY(-2), DCSWITCH_RECONNECT(-1), SESSION_CLOSE(-11), AUTH_FAIL(-5), ACKNOWLEDGEMENT(0), DOS_BLOCK(660), SERVICE_DOWN(670);

        public final int value;

        private MType(int val) {
            this.value = val;
        }
    }

    public static enum AgentStatus {
        ACTIVE, AUTH_FAILED, DOS_TEMP, DOS_PERM, SERVICE_DOWN, ON_CONNECT_ERROR
    };

//     Retry related details.
    private static int agentState;
    /**
     * Boolean.FALSE is unboxed to false here and on the other flags. agentState, retryTime,
     * pingTime and createNewSession start at the Java defaults of zero or false.
     */
    private static boolean dmsConnected = Boolean.FALSE;
    private static int retryTime;
    private static int primaryDCRetryCount = 0;
    private static boolean primaryDC = Boolean.FALSE;
    private static boolean agentDisconnect = Boolean.FALSE;
    private static boolean createNewSession;
    private static long pingTime;
    /**
     * Unlike the fields above, this flag lives in each object, so separate handlers do not share
     * it.
     */
    private boolean retryInvoked = Boolean.FALSE;

    public static int getAgentState() {
        return agentState;
    }

    public static void setAgentState(int agentState) {
        DMSStatusHandler.agentState = agentState;
    }

    public static boolean isDmsConnected() {
        return DMSStatusHandler.dmsConnected;
    }

    public static void setDmsConnected(boolean dmsConnected) {
        DMSStatusHandler.dmsConnected = dmsConnected;
    }

    public static int getRetryTime() {
        return retryTime;
    }

    public static void setRetryTime(int retryTime) {
        DMSStatusHandler.retryTime = retryTime;
    }

    public boolean isRetryInvoked() {
        return retryInvoked;
    }

    public void setRetryInvoked(boolean retryInvoked) {
        this.retryInvoked = retryInvoked;
    }

    public static int getPrimaryDCRetryCount() {
        return primaryDCRetryCount;
    }

    public static void setPrimaryDCRetryCount(int primaryDCRetryCount) {
        DMSStatusHandler.primaryDCRetryCount = primaryDCRetryCount;
    }

    public static boolean isPrimaryDC() {
        return primaryDC;
    }

    public static boolean isCreateNewSession() {
        return createNewSession;
    }

    public static void setCreateNewSession(boolean createNewSession) {
        DMSStatusHandler.createNewSession = createNewSession;
    }

    public static void setPrimaryDC(boolean primaryDC) {
        DMSStatusHandler.primaryDC = primaryDC;
    }

    public static boolean isAgentDisconnect() {
        return agentDisconnect;
    }

    public static void setAgentDisconnect(boolean agentDisconnect) {
        DMSStatusHandler.agentDisconnect = agentDisconnect;
    }

    public static long getPingTime() {
        return pingTime;
    }

    public static void setPingTime(long pingTime) {
        DMSStatusHandler.pingTime = pingTime;
    }
}
