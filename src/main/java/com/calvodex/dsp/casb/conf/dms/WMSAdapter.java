package com.calvodex.dsp.casb.conf.dms;

import com.calvodex.dsp.casb.comm.conf.TcpRequestProcessor;
import com.calvodex.dsp.casb.conf.CasbConstant;

import java.util.Hashtable;

import org.json.JSONObject;

public class WMSAdapter {

    /**
     * Returns true once the connect thread has been started, not once connectivity succeeds.
     * Failures inside that thread are only logged.
     */
    public static boolean initialize() {

        try {
            initializeDMSConnection();
        } catch (Exception ex) {
            ex.printStackTrace();
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    private static void initializeDMSConnection() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CasbConstant.COMM_LOG.info("DMS - Connect - Going to start DMS Connectivity");
                try {
                    DMSClient.getInstance().initializeConnectivity();
                } catch (Exception ex) {
                    CasbConstant.COMM_LOG.info("DMS - Connectivity Failed");
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Expects msg -> "msg" -> "data" -> "content", where content is a JSON string with a "url"
     * key. A missing level throws NullPointerException, and a missing url throws JSONException to
     * the caller. The url is taken out, so the command gets the same data a TCP request carries.
     */
    public static void handleWmsEvent(Hashtable msg) throws Exception {
        Hashtable msgTab = (Hashtable) msg.get("msg");
        Hashtable dataTab = (Hashtable) msgTab.get("data");
        String contentTab = (String) dataTab.get("content");
        JSONObject requestJson = new JSONObject(contentTab);
        String url = requestJson.getString("url");
        requestJson.remove("url");
        TcpRequestProcessor.execute(url, requestJson, null);
        // This line is reached only after execute returns normally, so a request that throws is
        // not logged here.
        CasbConstant.COMM_LOG.info("DMS - Processing Data - " + requestJson.toString());
    }
}
