/*
 * Computes, once at class load, absolute path strings for the server's working directories and
 * files. All of them are rooted at a canonical home directory taken from the server.home system
 * property or, failing that, the process working directory. The static block fills the public
 * fields in dependency order, building each later path by appending to an earlier directory
 * string, then creates the directories on disk and empties the Java temp directory. Other code
 * reads the fields directly, and because they are mutable statics, any reassignment is seen
 * everywhere. A nested visitor copies a directory tree when used with Files.walkFileTree.
 */
package com.calvodex.dsp.casb.constants;

import com.calvodex.dsp.casb.wgdata.FileHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

public class CasbPath {
    
    /**
     * Once the static block succeeds, this holds the canonical home path ending with the platform
     * separator, so every derived path is formed by plain string concatenation.
     */
    public static String serverHome;
    public static String javaTmpDir;
    public static String tmpDir;
    public static String tmpFileFormat;
    public static String logsDir;
    public static String binDir;
    public static String assetsDir;

    public static String confDir;
    public static String conf_xml;
    public static String conf_ua_yaml;
    public static String policyXmlPrefix;
    public static String ckDir;
    public static String ck_file;
    public static String caDir;
    public static String ca_file;
    public static String mapdb;
    public static String mapdb_appbanned;
    public static String mapdb_appauthorized;
    public static String policy1Dir;
    public static String policy1File;
    public static String policy2Dir;
    public static String uninstallService_bat;
    public static String uninstallService_sh;
    public static String domainGroupDir;
    public static String domainGroupXmlPrefix;
    public static String domainGroupJsonDir;
    public static String domainGroupJsonOrgDir;
    public static String domainGroupJsonDomainDir;
    public static String domainGroupJsonDomainPrefix;
    public static String domainGroupJsonOrgPrefix;
    public static String domainGroupListPrefix;
    /**
     * The confTemp paths mirror part of the conf layout name for name, e.g. conf_xml and
     * confTempXml both end in agent-config.xml.
     */
    public static String confTempDir;
    public static String confTempXml;
    public static String ckTempDir;
    public static String ckTempFile;
    public static String caTempDir;
    public static String caTempFile;
    public static String mapdbTempDir;
    public static String mapdbTemp_appbanned;
    public static String mapdbTemp_appauthorized;
    public static String threatFeedsPath;
    public static String threatFeedsTempPath;
    public static String threatStorePath;
    public static String datadb;
    public static String dataFile;
    public static String policy1TempDir;
    public static String policy1TempFile;
    public static String policy2TempDir;
    public static String zcpAgentRequirements;
    public static String udsZipTemp;
    public static String runAsAdminEXE;
    public static String msiUninstallLog;

    public static String backupGateway;
    public static String backupGatewayConf;
    public static String backupGatewayConfFile;
    public static String threadDumpDir;
    public static String heapDumpDir;
    
    

    static {
        // If resolving the canonical path throws IOException, the stack trace is printed and every
        // field assigned after that point stays null; none of the directories below are created.
        try {
            serverHome = System.getProperty("server.home");
            if (serverHome == null) {
                serverHome = System.getProperty("user.dir");
            }
            
            // This is set from the raw home value before canonicalization, so jre.home may keep
            // relative segments or a doubled separator.
            System.setProperty("jre.home",serverHome + File.separator + "jre");
            
            File home = new File(serverHome);
            // Worked example: with server.home set to /opt/casb/./ this yields /opt/casb/, so
            // confDir becomes /opt/casb/conf/ and conf_xml becomes
            // /opt/casb/conf/agent-config.xml.
            serverHome = home.getCanonicalPath() + File.separator;
            javaTmpDir = serverHome + "javatemp" + File.separator;
            tmpDir = serverHome + "temp" + File.separator;
            // Holds only a file suffix, not a directory.
            tmpFileFormat = ".tmp";
            logsDir = serverHome + "logs" +File.separator;
            threadDumpDir = logsDir + "threadDump" +File.separator ;
            heapDumpDir = logsDir + "heapDump" +File.separator ;
            binDir = serverHome + "bin" + File.separator;
            uninstallService_bat = binDir + "unInstallNTService.bat";
            uninstallService_sh = binDir + "uninstall.sh";
            assetsDir = serverHome + "assets" + File.separator;
            confDir = serverHome + "conf" + File.separator;
            conf_xml = confDir + "agent-config.xml";
            conf_ua_yaml = confDir + "ua-regexes.yaml";
            // Holds only a file-name prefix, not a path.
            policyXmlPrefix = "policy-";
            ckDir = confDir + "client_keystore" + File.separator;
            ck_file = ckDir + "client_keystore.jks";
            caDir = confDir + "keystore"+File.separator;
            ca_file = caDir + "keystore.jks";
            mapdb = confDir + "mapdb" + File.separator;
            mapdb_appbanned = mapdb + "CASBAPPBANNEDSERVICES.mapdb";
            mapdb_appauthorized = mapdb + "CASBAPPAUTHORIZEDSERVICES.mapdb";
            dataFile = confDir + "threedFeeds.tmp";
            policy1Dir = confDir + "policy_1" + File.separator;
            policy1File = policy1Dir + "policy-customer.xml";
            policy2Dir = confDir + "policy_2" + File.separator;
            confTempDir=  serverHome+"confTemp"+File.separator;
            confTempXml = confTempDir+"agent-config.xml";
            ckTempDir= confTempDir+"client_keystore"+File.separator;
            ckTempFile= ckTempDir+"client_keystore.jks";
            caTempDir= confTempDir+"keystore"+File.separator;
            caTempFile= caTempDir+"keystore.jks";
            mapdbTempDir=  confTempDir+"mapdb"+File.separator;
            mapdbTemp_appbanned = mapdbTempDir+"CASBAPPBANNEDSERVICES.mapdb";
            mapdbTemp_appauthorized = mapdbTempDir+"CASBAPPAUTHORIZEDSERVICES.mapdb";
            // The threat-feed store files live inside the same mapdb directory as the banned and
            // authorized app lists.
            threatFeedsPath = mapdb;
            threatFeedsTempPath = threatFeedsPath+"THREATFFEDTEMP.mapdb";
            threatStorePath = threatFeedsPath+"THREATFEEDSTORE.mapdb";
            threatFeedsPath = mapdb;
            threatFeedsTempPath = threatFeedsPath+"THREATFFEDTEMP.mapdb";
            threatStorePath = threatFeedsPath+"THREATFEEDSTORE.mapdb";
            policy1TempDir = confTempDir + "policy_1" + File.separator;
            policy1TempFile = policy1TempDir + "policy-customer.xml";
            policy2TempDir = confTempDir + "policy_2" + File.separator;
            udsZipTemp = serverHome +"udsZipTemp" + File.separator;
            zcpAgentRequirements= confDir + "zcpAgentRequirements.conf";
            runAsAdminEXE = binDir + "CP-RunAsAdmin.exe";
            
            // Unlike the other paths this one is relative, so it resolves against the process
            // working directory rather than serverHome.
            msiUninstallLog = "logs" + File.separator + "msiUninstallLog.txt";
            backupGateway=serverHome + "backupGateway"+File.separator;
            backupGatewayConf = backupGateway + "conf"+File.separator;
            backupGatewayConfFile = backupGatewayConf+"agent-config.properties";
            
            domainGroupDir = serverHome + "domainGroup" + File.separator;
            domainGroupXmlPrefix = "domainGroup-";
            
            domainGroupJsonDir = serverHome + "domainJson" + File.separator;
            domainGroupJsonOrgDir = domainGroupJsonDir + "org" + File.separator;
            domainGroupJsonDomainDir = domainGroupJsonDir + "domain" + File.separator;
            
            domainGroupJsonOrgPrefix = "org-";
            domainGroupJsonDomainPrefix = "domain-";
            domainGroupListPrefix = "domain-list" ;

            // The directory is created first because purgeDirectory lists its contents and needs
            // it to exist; the directory itself is kept and only its contents are removed.
            new File(javaTmpDir).mkdirs();
            purgeDirectory(new File(javaTmpDir));
            new File(tmpDir).mkdirs();
            new File(logsDir).mkdirs();
            new File(threadDumpDir).mkdirs();
            new File(heapDumpDir).mkdirs();
            new File(binDir).mkdirs();
            new File(confDir).mkdirs();
            new File(confTempDir).mkdirs();
            new File(caDir).mkdirs();
            new File(ckDir).mkdirs();
            new File(mapdb).mkdirs();
            new File(udsZipTemp).mkdirs();
            new File(backupGatewayConf).mkdirs();
            // Creates an empty properties file only when none exists; an existing file is left
            // untouched.
            new File(backupGatewayConfFile).createNewFile();
            new File(domainGroupDir).mkdirs();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties a directory depth first: each subdirectory is purged before FileHandler.delete is
     * called on it, so every directory is already empty when it is deleted, and the directory
     * passed in is not itself deleted.
     */
    public static final void purgeDirectory(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                purgeDirectory(file);
            }
            FileHandler.delete(file.getPath());
        }
    }

    /**
     * Visitor for Files.walkFileTree that recreates sourceDir's tree under targetDir by
     * relativizing each visited path to sourceDir and resolving it against targetDir, e.g.
     * /a/b/c.txt with sourceDir /a and targetDir /x becomes /x/b/c.txt.
     */
    public static class FileVisitorCopyDir extends SimpleFileVisitor<Path>{

        Path sourceDir;
        Path targetDir;
        public FileVisitorCopyDir(Path sourceDir, Path targetDir){
            this.sourceDir = sourceDir;
            this.targetDir = targetDir;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException{
            // For the walk's root, relativize gives an empty path, so the target is targetDir
            // itself.
            Path target = targetDir.resolve(sourceDir.relativize(dir));
            try{
                Files.createDirectories(target);
            }
            catch (FileAlreadyExistsException e){
                if(!Files.isDirectory(target)){
                    throw e;
                }
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException{
            // Existing target files are overwritten; preVisitDirectory runs before a directory's
            // files are visited, so the parent directory already exists here.
            Files.copy(file, targetDir.resolve(sourceDir.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
            return FileVisitResult.CONTINUE;
        }
    }
}
