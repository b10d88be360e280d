/*
 * Resolves the install root once, on first use of the class, from the server.home system property
 * or else the working directory, and derives every agent path from it as a public static string.
 * The static block then builds the directory tree, empties javatemp on each start, and sends conf
 * and confTemp through createSecureDirIfAbsent so Windows permissions are set only when they are
 * created. An IOException stops initialization part way. FileVisitorCopyDir is a visitor for
 * Files.walkFileTree that mirrors a source tree into a target tree.
 */
package com.calvodex.dsp.casb.constants;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.jni.JniHandler;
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
import java.util.logging.Logger;

public class CasbPath
{
	private static final Logger LOGGER=Logger.getLogger(CasbPath.class.getName());
	
	/**
	 * After initialization this is the canonical absolute root with a trailing separator, so every
	 * other path is built by plain concatenation without adding one.
	 */
	public static String serverHome;
	public static String javaTmpDir;
	public static String tmpDir;
	/**
	 * A file-name suffix, not a path.
	 */
	public static String tmpFileFormat;
	public static String logsDir;
	public static String binDir;
	public static String assetsDir;
	public static String confDir;
	public static String conf_xml;
	public static String conf_ua_yaml;
	/**
	 * This and the other Prefix fields are file-name prefixes to join with a directory, not full
	 * paths.
	 */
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
	public static String policyDevDir;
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
	public static String shadowFilesRootFolder;
	public static String shadowFilesTempFolder;
	public static String shadowFilesFinalFolder;
	public static String exifToolExe;
	
	
	/**
	 * Every path field is assigned before any directory is created, so an IOException from the
	 * creation steps leaves the paths set but later directories missing.
	 */
	static
	{
		try
		{
			// CONFIGURE PATHS
			serverHome = System.getProperty("server.home");
			// Without server.home the process working directory becomes the root.
			if(serverHome == null)
			{
				serverHome = System.getProperty("user.dir");
			}
			// Set from the value before canonicalization, so a relative server.home such as agent
			// gives the relative jre.home agent/jre on a Unix-like system.
			System.setProperty("jre.home", serverHome + File.separator + "jre");
			File home = new File(serverHome);
			// getCanonicalPath makes the root absolute and removes . and .. segments, so
			// /opt/agent/../agent becomes /opt/agent/; it can throw IOException, which skips
			// everything below.
			serverHome = home.getCanonicalPath() + File.separator;
			
			javaTmpDir=serverHome+"javatemp"+File.separator;
			tmpDir=serverHome+"temp"+File.separator;
			tmpFileFormat=".tmp";
			logsDir=serverHome+"logs"+File.separator;
			threadDumpDir=logsDir+"threadDump"+File.separator;
			heapDumpDir=logsDir+"heapDump"+File.separator;
			binDir=serverHome+"bin"+File.separator;
			uninstallService_bat = binDir + "unInstallNTService.bat";
			uninstallService_sh = binDir + "uninstall.sh";
			assetsDir=serverHome+"assets"+File.separator;
			confDir=serverHome+"conf"+File.separator;
			conf_xml = confDir + "agent-config.xml";
			conf_ua_yaml=confDir+"ua-regexes.yaml";
			policyXmlPrefix="policy-";
			ckDir=confDir+"client_keystore"+File.separator;
			ck_file = ckDir + "client_keystore.jks";
			caDir=confDir+"keystore"+File.separator;
			ca_file = caDir+"keystore.jks";
			mapdb=confDir+"mapdb"+File.separator;
			mapdb_appbanned=mapdb+"CASBAPPBANNEDSERVICES.mapdb";
			mapdb_appauthorized=mapdb+"CASBAPPAUTHORIZEDSERVICES.mapdb";
			dataFile=confDir+"threedFeeds.tmp";
			policy1Dir=confDir+"policy_1"+File.separator;
			policy1File=policy1Dir+"policy-customer.xml";
			policy2Dir=confDir+"policy_2"+File.separator;
			policyDevDir=confDir+"policy_dev"+File.separator;	
			
			confTempDir=serverHome+"confTemp"+File.separator;
			confTempXml=confTempDir+"agent-config.xml";
			ckTempDir=confTempDir+"client_keystore"+File.separator;
	    	ckTempFile=ckTempDir+"client_keystore.jks";
			caTempDir=confTempDir+"keystore"+File.separator;
			caTempFile=caTempDir+"keystore.jks";
			mapdbTempDir=confTempDir+"mapdb"+File.separator;
			mapdbTemp_appbanned= mapdbTempDir+"CASBAPPBANNEDSERVICES.mapdb";
			mapdbTemp_appauthorized=mapdbTempDir+"CASBAPPAUTHORIZEDSERVICES.mapdb";
			// Threat feed stores share the mapdb directory with the app lists.
			threatFeedsPath=mapdb;
			threatFeedsTempPath=threatFeedsPath+"THREATFFEDTEMP.mapdb";
			threatStorePath=threatFeedsPath+"THREATFEEDSTORE.mapdb";
			threatFeedsPath=mapdb;
			threatFeedsTempPath=threatFeedsPath+"THREATFFEDTEMP.mapdb";
			threatStorePath=threatFeedsPath+"THREATFEEDSTORE.mapdb";
			policy1TempDir=confTempDir+"policy_1"+File.separator;
			policy1TempFile=policy1TempDir+"policy-customer.xml";
			policy2TempDir=confTempDir+"policy_2"+File.separator;
			udsZipTemp=serverHome+"udsZipTemp"+File.separator;
			zcpAgentRequirements=confDir+"zcpAgentRequirements.conf";
			runAsAdminEXE=binDir+"CP-RunAsAdmin.exe";
			// Relative and not under serverHome, so it resolves against the process working
			// directory when opened.
			msiUninstallLog="logs"+File.separator+"msiUninstallLog.txt";
			backupGateway=serverHome+"backupGateway"+File.separator;
			backupGatewayConf=backupGateway+"conf"+File.separator;
			backupGatewayConfFile=backupGatewayConf+"agent-config.properties";
			domainGroupDir=serverHome+"domainGroup"+File.separator;
			domainGroupXmlPrefix="domainGroup-";
			domainGroupJsonDir=serverHome+"domainJson"+File.separator;
			domainGroupJsonOrgDir=domainGroupJsonDir+"org"+File.separator;
			domainGroupJsonDomainDir=domainGroupJsonDir+"domain"+File.separator;
			domainGroupJsonOrgPrefix="org-";
			domainGroupJsonDomainPrefix="domain-";
			domainGroupListPrefix="domain-list";
			
			shadowFilesRootFolder=serverHome+"shadowFiles"+File.separator;
			shadowFilesTempFolder=shadowFilesRootFolder+"Temp"+File.separator;
			shadowFilesFinalFolder=shadowFilesRootFolder+"Final"+File.separator;
					
			// Bundled on Windows; elsewhere the system's exiftool (Debian: libimage-exiftool-perl).
			exifToolExe=AgentProperty.isWindows() ? binDir+"exiftool"+File.separator+"exiftool.exe" : "/usr/bin/exiftool";
			
			//create directory Structure
			new File(javaTmpDir).mkdirs();
			// Runs after mkdirs so listFiles finds the directory; files left from an earlier run
			// are deleted on every class load.
			purgeDirectory(new File(javaTmpDir));
			
			new File(tmpDir).mkdirs();
			new File(logsDir).mkdirs();	
			new File(threadDumpDir).mkdirs();
			new File(heapDumpDir).mkdirs();
			new File(binDir).mkdirs();
			
			// Permissions are applied only when these directories are created here; an existing
			// conf directory keeps the permissions it has.
			createSecureDirIfAbsent(confDir);
			createSecureDirIfAbsent(confTempDir);
			
			new File(caDir).mkdirs();
			new File(ckDir).mkdirs();
			new File(mapdb).mkdirs();
			new File(udsZipTemp).mkdirs();
			new File(backupGatewayConf).mkdirs();
			// Creates an empty properties file only if none exists, after its parent directory was
			// made just above.
			new File(backupGatewayConfFile).createNewFile();
			new File(domainGroupDir).mkdirs();	
			new File(shadowFilesRootFolder).mkdirs();	
			new File(shadowFilesTempFolder).mkdirs();
			new File(shadowFilesFinalFolder).mkdirs();	
		}
		catch(IOException ex)
		{
			// The trace is printed and class loading continues, so fields or directories after the
			// failing step stay null or missing.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs, then creates the full path and secures it only if it did not exist; an existing
	 * directory is left as is, and the mkdirs result is not checked.
	 */
	public static void createSecureDirIfAbsent(String path) {
	    LOGGER.info("secureDir(): Creating secure directory: " + path);
	    File dir = new File(path);
	    if (!dir.exists()) {
	        dir.mkdirs();
	        secureDir(path);
	    } else {
	        LOGGER.info("secureDir(): Directory already exists: " + path);
	    }
	}
	
	private static void secureDir(String path) {
		// The native library that sets the permissions exists only on Windows.
		if (!AgentProperty.isWindows()) {
			return;
		}
		JniHandler.applyStandardPermissions(path);
		LOGGER.info("Secure permissions applied to in secureDir()"+path);
	}


	/**
	 * Depth-first: each subdirectory is emptied before it is passed to FileHandler.delete, and dir
	 * itself is kept, so purging a tree holding a/b.txt deletes b.txt, then a.
	 */
	static public final void purgeDirectory(File dir)
	{
		for(File file : dir.listFiles())
		{
			if(file.isDirectory())
			{
				purgeDirectory(file);
			}
			FileHandler.delete(file.getPath());
		}
	}

	/**
	 * Relies on walkFileTree visiting a directory before its entries, so each target folder exists
	 * before visitFile copies into it.
	 */
	public static class FileVisitorCopyDir extends SimpleFileVisitor<Path>
	{
		Path sourceDir, targetDir;

		public FileVisitorCopyDir(Path source, Path target)
		{
			sourceDir = source; targetDir = target;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
		{

			// Maps the source-relative part onto the target: source /src, target /dst and dir
			// /src/x/y give /dst/x/y; the root itself maps to /dst.
			Path target = targetDir.resolve(sourceDir.relativize(dir));

			try
			{
				Files.createDirectories(target);
			}
			catch (FileAlreadyExistsException ex)
			{
				// Tolerates a clash only with an existing directory; a file at that path is
				// rethrown and ends the walk.
				if(!Files.isDirectory(target))
				{
					throw ex;
				}
			}

			return FileVisitResult.CONTINUE; 
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
		{
			// REPLACE_EXISTING overwrites a target file of the same name instead of failing; other
			// files already in the target tree are kept.
			Files.copy(file, targetDir.resolve(sourceDir.relativize(file)),StandardCopyOption.REPLACE_EXISTING);
			return FileVisitResult.CONTINUE;
		}
	}

}
