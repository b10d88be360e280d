/*
 * Resolves the install home once, at class load, from the server.home system property, falling
 * back to the working directory. It derives the logs, bin and conf directories, each ending in a
 * separator, and the agent config file path inside conf.
 */
package com.calvodex.dsp.casb.backupgateway.utils;

import java.io.File;
import java.io.IOException;

public class BCasbPath {

    public static String backupGatewayHome;
    public static String logsDir;
    public static String binDir;
    public static String confDir;
    public static String agentConf;

    static {
        try {
            backupGatewayHome = System.getProperty("server.home");

            if (backupGatewayHome == null) {
                backupGatewayHome = System.getProperty("user.dir");
            }

            // jre.home is built from the home before canonicalisation, so it may still hold a
            // relative or non-canonical path.
            System.setProperty("jre.home", backupGatewayHome + File.separator + "jre");
            File home = new File(backupGatewayHome);
            // If getCanonicalPath throws, the home keeps its raw value and the derived paths stay
            // null.
            backupGatewayHome = home.getCanonicalPath() + File.separator;
            logsDir = backupGatewayHome + "logs" + File.separator;
            binDir = backupGatewayHome + "bin" + File.separator;
            confDir = backupGatewayHome + "conf" + File.separator;
            agentConf = confDir + "agent-config.properties";
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
