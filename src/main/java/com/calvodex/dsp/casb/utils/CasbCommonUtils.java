/*
 * Static helpers for the agent: cached local host names, URL splitting into protocol, host and
 * port, an IPv4 check, exception text for logs, masking of secrets, and a read-modify-write of the
 * backup gateway properties file. Only the two host-name methods keep state, in two static cache
 * fields.
 */
package com.calvodex.dsp.casb.utils;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;

import java.io.Closeable;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;

public class CasbCommonUtils {

    private static String dspSeverName ="";

    private static String dspServerCanonicalHostName="";
    
    /**
     * The check runs only when the JVM has assertions enabled (-ea); otherwise this call does
     * nothing.
     */
    public static void checkAgentUID() {
        assert AgentProperty.conf().getAgentUID() != null : "Empty Agent ID";
    }

    /**
     * Zero maps to " - "; any other value comes back as the raw millisecond number, not a
     * formatted date.
     */
    public static String convertToDateStr(Long timeMillis) {
        if (timeMillis == 0L) {
            return " - ";
        }
        return String.valueOf(timeMillis);
    }
    
    /**
     * Resolves on the first call, then returns the cached value; a lookup failure propagates and
     * leaves the cache empty.
     */
    public static String dspServerName() throws UnknownHostException {
        if (dspSeverName == "") {
            dspSeverName = resolveDspServerName();
        }
        return dspSeverName;
    }
    
    private static String resolveDspServerName() throws UnknownHostException {
        String[] host = null;
        InetAddress addr = InetAddress.getLocalHost();
        String hostString = addr.getHostName();
        // Keeps only the first dot-separated label, e.g. "alpha.beta.gamma" gives "alpha"; a name
        // with no dot is returned whole.
        host = hostString.split("\\.");
        return host[0];
    }

    /**
     * On lookup failure the trace is printed, "" is returned, and the next call tries again.
     */
    public static String dspServerCanonicalName() {
        if(dspServerCanonicalHostName == "") {
            try {
                dspServerCanonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return dspServerCanonicalHostName;
    }

    /**
     * Joins element strings with commas, e.g. ["a",1,true] gives "a,1,true". Element 0 is read
     * before the loop, so an empty array throws JSONException rather than returning an empty
     * string.
     */
    public static String convertJSONArrayToCommaString(JSONArray jsonArr) throws JSONException {
        String retStr = jsonArr.get(0).toString();
        for (int i = 1; i < jsonArr.length(); i++) {
            retStr += "," + jsonArr.get(i).toString();
        }
        return retStr;
    }
    
    public static void checkAndClose(Closeable stream) {
        if(stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Produces "SimpleName - message", e.g. "IOException - disk full"; a null message drops the
     * suffix and a null throwable yields "".
     */
    public static String getExceptionLogMessage(Throwable e) {
        return getExClassName(e) + getExMessage(e);
    }

    public static String getExClassName(Throwable e) {
        if (e != null) {
            return e.getClass().getSimpleName();
        } else {
            return "";
        }
    }

    public static String getExMessage(Throwable e) {
        if (e != null && e.getMessage() != null) {
            return " - " + e.getMessage();
        } else {
            return "";
        }
    }

    public static String[] splitUrl(String fullUrl) throws Exception {
        String[] splitStr = fullUrl.split("://");
        String protocol = splitStr[0];
        String host = "";
        // Default port when none is given: 443 for any protocol starting with "https", else 80.
        Integer port = 80;
        if (protocol.startsWith("https")) {
            port = 443;
        }
        if (splitStr[1].contains(":")) {
            // contains port, any "/" before that we take as slash
            host = splitStr[1].split(":")[0];
            if (splitStr[1].split(":")[1].contains("/")) {
                // contains slash
                port = Integer.parseInt(splitStr[1].split(":")[1].split("/")[0]);
            } else {
                port = Integer.parseInt(splitStr[1].split(":")[1]);
            }
        } else {
            // not contains port, any "/" before that we take as slash
            if (splitStr[1].contains("/")) {
                host = splitStr[1].split("/")[0];
            } else {
                host = splitStr[1];
            }
        }

        return new String[] { protocol, host, String.valueOf(port) };
    }

    /**
     * 
     * @param ip
     *            ip string
     * @return true if IP else false
     */
    public static boolean validIP(String ip) {
        try {
            if (ip == null || ip.isEmpty()) {
                return false;
            }

            // Needs exactly four dot-separated numbers in 0..255; an empty part, as in "1..2.3",
            // fails parseInt and lands in the catch.
            String[] parts = ip.split("\\.");
            if (parts.length != 4) {
                return false;
            }

            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            }
            // Needed because split drops trailing empty strings, so "1.2.3.4." still yields four
            // parts.
            if (ip.endsWith(".")) {
                return false;
            }

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * keys and values are parallel arrays. Existing entries are loaded first so unlisted keys
     * survive; failures are printed and swallowed, and one before the writer opens leaves the file
     * unchanged.
     */
    public static void saveConfForBackupGateway(String[] keys, Object[] values) {
        FileReader reader = null;
        FileWriter writer = null;
        try {
            Properties props = new Properties();
            reader = new FileReader(CasbPath.backupGatewayConfFile);
            props.load(reader);
            for (int i = 0; i < keys.length; i++) {
                props.setProperty(keys[i], values[i].toString());
            }

            writer = new FileWriter(CasbPath.backupGatewayConfFile);
            props.store(writer, String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            checkAndClose(reader);
            checkAndClose(writer);
        }
    }

    /**
     * Shows ***** between defined length
     * 
     * @param String source
     * @return String ***** between
     */

    public static String hideToSecure(String source) {
        // Defaults keep 8 leading and 5 trailing characters, e.g. "ABCDEFGHIJKLMNOPQRST" becomes
        // "ABCDEFGH*****PQRST".
        return hideToSecure(source, 8, 5);
    }

    /**
     * Shows ***** between defined length
     * 
     * @param String source
     * @param showStartNChars
     *            number of characters to show at start, before *****
     * @param showEndNChars
     *            number of characters to show at end, after *****
     * @return String ***** between
     */
    public static String hideToSecure(String source, int showStartNChars, int showEndNChars) {
        int len = source.length();
        // Strings shorter than both kept parts together (under 13 with the defaults) are returned
        // unchanged; a null source throws.
        if (showStartNChars + showEndNChars > len) {
            return source;
        }
        return source.substring(0, showStartNChars) + "*****" + source.substring(len - showEndNChars);
    }

}
