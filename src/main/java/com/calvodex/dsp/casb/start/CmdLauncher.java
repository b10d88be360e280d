/*
 * Starts the proxy gateway for a local run with debugging aids switched on. The static block sets
 * up INFO logging, builds a task that logs heap, non-heap, direct and total memory figures, and
 * sets testing to true. main logs two sample category-mapping JSON structures, then enables the
 * channel counter and execution-flow tracing for a fixed list of hosts. It then schedules the
 * memory task, loads the agent properties and restores the CA store from backup.jks when that file
 * exists. Finally it builds and starts a proxy aliased MyProxy on port 8200 with an auto_proxy
 * chain.
 */
package com.calvodex.dsp.casb.start;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.debugengine.channelcounter.ChannelCounterEngine;
import com.calvodex.dsp.casb.debugengine.executionflow.ExecutionFlowEngine;
import com.calvodex.dsp.casb.gateway.ProxyServer;
import com.calvodex.dsp.casb.gateway.chain.ProxyChain;
import com.calvodex.dsp.casb.gateway.ssl.ClientSslProvider;
import com.calvodex.dsp.casb.gateway.ssl.ServerSSLProvider;
import com.calvodex.dsp.casb.utils.LoggerExt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmdLauncher {

	private static final Logger LOGGER = Logger.getLogger(CmdLauncher.class.getSimpleName());
    /**
     * Single-thread scheduler that runs only the memory task. Its threads come from the default
     * factory and are not daemon threads, so once the task is scheduled the JVM keeps running.
     */
    private static ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    private static Runnable memoryUsage;
    /**
     * Set to true in the static block as soon as the class loads.
     */
    public static boolean testing;

    static {
        try {
            // LogLevel is set before initializeLogging runs.
            System.setProperty("LogLevel", "INFO");
            new LoggerExt().initializeLogging(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        memoryUsage = new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads each figure by key from the object getMemoryInfo returns;
                    // JSONObject.get throws for a missing key, and the catch below prints that
                    // exception.
                    JSONObject memoryUsage = AgentProperty.getMemoryInfo();
                    StringBuilder logMsgBldr = new StringBuilder("\n");
                    // The header carries the epoch-millisecond time, so entries logged 30 seconds
                    // apart can be told apart.
                    logMsgBldr.append("---------------").append(System.currentTimeMillis()).append("---------------");
                    logMsgBldr.append("\n---------------------------------------------------");
                    logMsgBldr.append("\n").append("HEAP_MEM").append("\t :: \t").append(memoryUsage.get("HEAP_MEM"));
                    logMsgBldr.append("\n").append("NON_HEAP_MEM").append("\t :: \t").append(memoryUsage.get("NON_HEAP_MEM"));
                    logMsgBldr.append("\n").append("DIRECT_MEM").append("\t :: \t").append(memoryUsage.get("DIRECT_MEM"));
                    logMsgBldr.append("\n").append("TOTAL_MEM").append("\t :: \t").append(memoryUsage.get("TOTAL_MEM"));
                    logMsgBldr.append("\n---------------------------------------------------");
                    LOGGER.log(Level.INFO, logMsgBldr.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        testing = true;
    }

    private static void webrootCategories() {
        try {
            // Builds a sample feed header and only logs it; nothing is stored or returned.
            JSONObject obj = new JSONObject().put("Version", 100010225200000L).put("FeedType", "IP").put("PartNumber", 2);
            
            LOGGER.log(Level.INFO, obj.toString());
            
            // Parses the URL category sample, with code-to-name pairs under _MAPPINGS, and logs it
            // indented by two spaces; a parse error is printed and the IP sample after it is
            // skipped.
            JSONArray urlCat = new JSONArray("[{\"_NAME\":\"URLHASH\"},{\"_NAME\":\"CATEGORIES\",\"_MAPPINGS\":{\"44\":\"Questionable\",\"45\":\"Kids\",\"46\":\"Hate and Racism\",\"47\":\"Online Personal Storage\",\"48\":\"Violence\",\"49\":\"Keyloggers and Monitoring\",\"999\":\"the end\",\"50\":\"Search Engines\",\"51\":\"Internet Portals\",\"52\":\"Web Advertisements\",\"53\":\"Cheating\",\"10\":\"Abused Drugs\",\"54\":\"Gross\",\"11\":\"Adult and Pornography\",\"55\":\"Web based Email\",\"12\":\"Home\",\"56\":\"Malware Sites\",\"13\":\"Military\",\"57\":\"Phishing and Other Frauds\",\"14\":\"Social Network\",\"58\":\"Proxy Avoid and Anonymizers\",\"15\":\"Dead Sites\",\"59\":\"Spyware and Adware\",\"16\":\"Individual Stock Advice and Tools\",\"17\":\"Training and Tools\",\"18\":\"Dating\",\"19\":\"Sex Education\",\"1\":\"Real Estate\",\"2\":\"Computer and Internet Security\",\"3\":\"Financial Services\",\"4\":\"Business and Economy\",\"5\":\"Computer and Internet Info\",\"6\":\"Auctions\",\"7\":\"Shopping\",\"8\":\"Cult and Occult\",\"9\":\"Travel\",\"60\":\"Music\",\"61\":\"Government\",\"62\":\"Nudity\",\"63\":\"News and Media\",\"20\":\"Religion\",\"64\":\"Illegal\",\"21\":\"Entertainment and Arts\",\"65\":\"CDNs\",\"22\":\"Personal Sites and Blogs\",\"66\":\"Internet Communications\",\"23\":\"Legal\",\"67\":\"Bot Nets\",\"24\":\"Local Information\",\"68\":\"Abortion\",\"25\":\"Streaming Media\",\"69\":\"Health & Medicine\",\"26\":\"Job Search\",\"27\":\"Gambling\",\"28\":\"Translation\",\"29\":\"Reference and Research\",\"70\":\"Confirmed SPAM Sources\",\"71\":\"SPAM URLs\",\"72\":\"Unconfirmed SPAM Sources\",\"73\":\"Open HTTP Proxies\",\"30\":\"Shareware and Freeware\",\"74\":\"Dynamic Content\",\"31\":\"P2P\",\"75\":\"Parked Sites\",\"32\":\"Marijuana\",\"76\":\"Alcohol and Tobacco\",\"33\":\"Hacking\",\"77\":\"Private IP Addresses\",\"34\":\"Games\",\"78\":\"Image and Video Search\",\"35\":\"Philosophy and Political Advocacy\",\"79\":\"Fashion and Beauty\",\"36\":\"Weapons\",\"37\":\"Pay to Surf\",\"38\":\"Hunting and Fishing\",\"39\":\"Society\",\"80\":\"Recreation and Hobbies\",\"81\":\"Motor Vehicles\",\"82\":\"Web Hosting\",\"40\":\"Educational Institutions\",\"41\":\"Online Greeting cards\",\"42\":\"Sports\",\"43\":\"Swimsuits & Intimate Apparel\"}},{\"_NAME\":\"REPUTATION\"}]");
            LOGGER.log(Level.INFO, urlCat.toString(2));
            
            // The IP sample keeps its category names under _MASKS instead of _MAPPINGS.
            JSONArray ipCat = new JSONArray("[{\"_NAME\":\"IP\"},{\"_NAME\":\"CIDR\"},{\"_MASKS\":{\"11\":\"Mobile Threats\",\"13\":\"Tor Proxy\",\"0\":\"Spam Sources\",\"1\":\"Windows Exploits\",\"2\":\"Web Attacks\",\"3\":\"BotNets\",\"4\":\"Scanners\",\"5\":\"Denial of Service\",\"6\":\"Reputation\",\"7\":\"Phishing\",\"8\":\"Proxy\",\"9\":\"Network\",\"10\":\"Cloud Providers\"},\"_NAME\":\"CATEGORIES\"},{\"_NAME\":\"REPUTATION\"}]");
            LOGGER.log(Level.INFO, ipCat.toString(2));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void enableDebugEngine() {
        // Turns on the channel counter and all flow tracing, then also registers individual
        // entries; one entry is a full URL rather than a bare host, and it is passed as given.
        ChannelCounterEngine.enable();
        ExecutionFlowEngine.enableAll();
        ExecutionFlowEngine.enableHost("abc12345abc.com");
        ExecutionFlowEngine.enableHost("google.com");
        ExecutionFlowEngine.enableHost("wpad");
        ExecutionFlowEngine.enableHost("websocket.org");
        ExecutionFlowEngine.enableHost("websocketstest");
        ExecutionFlowEngine.enableHost("test-host.example");
        ExecutionFlowEngine.enableHost("www.facebook.com");
        ExecutionFlowEngine.enableHost("local.vendor.example");
        ExecutionFlowEngine.enableHost("https://local.vendor.example/products/active-directory-audit/83574207/Setup_x64.exe");
    }

    /**
     * Overwrites the file at CasbPath.ca_file with the named backup from CasbPath.caDir. If the
     * backup is absent nothing changes, and a copy failure is only printed.
     */
    private static void replaceBackupJKS(String fileName) {
        File dir = new File(CasbPath.caDir);
        File backUpJKS = new File(dir, fileName);
        if (backUpJKS.exists()) {
            try {
                File originalJKS = new File(CasbPath.ca_file);
                Files.copy(backUpJKS.toPath(), originalJKS.toPath(), StandardCopyOption.REPLACE_EXISTING);
                LOGGER.log(Level.INFO, "Replaced {0} content with {1} content", new Object[]{originalJKS.getName(), backUpJKS.getName()});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static void main(String[] args) {
        try {

            // Both helpers catch their own exceptions or throw none, so they run before startup
            // without being able to stop it.
            webrootCategories();
            enableDebugEngine();
            
            // The first memory log comes 10 seconds after scheduling and then every 30 seconds; at
            // a fixed rate, a slow run delays the next one rather than overlapping it.
            exec.scheduleAtFixedRate(memoryUsage, 10, 30, TimeUnit.SECONDS);
            
            LOGGER.log(Level.INFO, "Starting Agent via CmdLauncher");
            Hashtable<String, String> ip_proxy_params = new Hashtable<>();
            ip_proxy_params.put("ip_proxy_host", "127.0.0.1");
            ip_proxy_params.put("ip_proxy_port", "808");
            ip_proxy_params.put("ip_proxy_protocol", "http");
            Hashtable<String, String> pac_proxy_params = new Hashtable<>();
            pac_proxy_params.put("pac_proxy_source", "http://wpad/wpad.dat");
            // The properties are loaded and the CA store is restored before the proxy below is
            // built.
            AgentProperty.initialize();
            replaceBackupJKS("backup.jks");
            
            // The builder sets the alias, listening port 8200, the server and client SSL providers
            // and an auto_proxy chain, then build and start run in that order; the 1 passed to
            // bootstrap is given as it stands.
            ProxyServer.bootstrap(1)
                    .withAlias("MyProxy")
                    .withPort(8200)
                    .withSSLProviders(ServerSSLProvider.getInstance(), ClientSslProvider.getInstance())
                    .withProxyChain(new ProxyChain("auto_proxy"))
                    .build()
                    .start();
        } catch (Exception e) {
            // A setup or start failure is only printed; the memory task already scheduled keeps
            // running afterwards.
            e.printStackTrace();
        }
        
    }
}
