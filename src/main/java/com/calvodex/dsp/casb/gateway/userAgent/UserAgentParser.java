/*
 * Parses user agent strings with ua-parser rules loaded once from the YAML file at
 * CasbPath.conf_ua_yaml. It formats the result as browser family, major version and OS family, and
 * a null input gives Other.
 */
package com.calvodex.dsp.casb.gateway.userAgent;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ua_parser.Client;
import ua_parser.Parser;

/**
 * Turns a user agent string into a short browser, version and OS description.
 */
public class UserAgentParser {

    public static Parser uaParser;

    static {

        InputStream is = null;

        try {
            is = new FileInputStream(new File(CasbPath.conf_ua_yaml));
            // If the file cannot be read, uaParser stays null. Every later parse then throws
            // inside uaParserFunc's catch, which returns an empty string.
            uaParser = new Parser(is);

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            CasbCommonUtils.checkAndClose(is);
        }

    }

    public static String uaParserFunc(String uaString) {
        String userAgentParsed = "";
        try {
            if (uaString == null) {
                return "Other";
            }
            Client c = uaParser.parse(uaString);
            String browser = c.userAgent.family;
            String browserVersion = c.userAgent.major != null ? c.userAgent.major : "";
            String os = c.os.family;
            if (AgentProperty.conf().isZcp()) {
                userAgentParsed = browser + " " + browserVersion + " " + os;
                // Family Other with no major version and OS Other gives Other, two spaces, Other,
                // which is reduced to Other. The other branch would give Other , Other.
                if (userAgentParsed.equals("Other  Other")){
                    userAgentParsed = "Other";
                }
            } else {
                userAgentParsed = browser + " " + browserVersion + ", " + os;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return userAgentParsed;
    }
}
