/*
 * Install-time validation and access-key setup. Arguments and key format are checked first. The
 * key is then encrypted into a temporary copy of the conf XML and the server is asked to validate
 * it; only on success is the temp file copied over the real conf. errHandler turns the enum text
 * carried in an exception's message back into a log line and an error code.
 */
package com.calvodex.dsp.casb.utils;

import com.calvodex.dsp.casb.comm.AgentServerCommunicator;
import com.calvodex.dsp.casb.conf.XmlModifier;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbInstallEnums;
import com.calvodex.dsp.casb.constants.enumeration.EncDecType;
import com.calvodex.dsp.casb.encdec.EncDecUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CasbInstallUtil {
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger( CasbInstallUtil.class.getName() );
	
	/**
	 * Markers that parseApiKey looks for inside the supplied key string.
	 */
	public static final String SKIP_KEY_VALIDATION = "?skipVal";
	public static final String DEV_URL="?url";
	
	public static final Boolean PARSE_API_KEY = true;
	
	/**
	 * args[0] is read as a boolean: "true" (any case) requires exactly 2 arguments and any other
	 * value requires 3, e.g. {"false","key"} fails. No arguments at all also fails.
	 */
	public static void checkInstallArgs(String[] args) throws Exception {

		if (args.length > 0) {
			
			Boolean validArgCount = false; 
			if( Boolean.parseBoolean( args[0] ) ) { //isZCP
				validArgCount = args.length==2; //casbagent <true/false> <accesskey>
			}else {
				validArgCount=args.length==3;//casbagent <true/false> <accesskey> <DSP server URL>
			}
			
			if (!validArgCount) throw new Exception(CasbInstallEnums.INVALID_ARG_COUNT.toString());
		} else {
			throw new Exception(CasbInstallEnums.INVALID_ARG_COUNT.toString());
		}

	}
	
	public static void checkUpdateArgs(String[] args) throws Exception {

		if (args.length != 1) {
			throw new Exception(CasbInstallEnums.INVALID_ARG_COUNT.toString());
		}
	}
	
	/**
	 * Length over 150 is rejected first. ZCP keys allow letters, digits, "/", "+" and "=", plus
	 * "." for zapikeys; other keys allow letters, digits and "_" with an optional "?cid#" and up
	 * to 20 digits, e.g. "ab_1?cid#42". Null flags fail on unboxing.
	 */
	private static void checkAccessKeyPattern(String accessKey, Boolean isZcp, Boolean isZapikey) throws Exception {
		if (accessKey.length() > 150) {
			throw new Exception(CasbInstallEnums.INVALID_API_LENGTH.toString());
		}
		
		if(isZcp) {
		    String accessKeyRegex = "[a-zA-Z0-9/\\+=]{1,150}";
		    if(isZapikey) {
		        accessKeyRegex = "[a-zA-Z0-9/\\+=.]{1,150}";
		    }
		    
		    if (!Pattern.matches(accessKeyRegex, accessKey)) {
	            throw new Exception(CasbInstallEnums.INVALID_API_ZCP.toString());
	        }
		}else {
		    if (!Pattern.matches("[a-zA-Z0-9_]{1,150}(\\?cid#[0-9]{1,20})?",accessKey)) {
	            throw new Exception(CasbInstallEnums.INVALID_API_DSP.toString());
	        }
		}

	}
	public static String[] checkAndSplitUrl(String fullUrl) throws Exception {
		
		// The length limit is checked before parsing; every parse failure, such as a missing
		// "://", is rethrown as INVALID_URL without the cause.
		if(fullUrl.length()>280) {
			throw new Exception(CasbInstallEnums.INVALID_URL_LENGTH.toString());
		}
		try {
			return CasbCommonUtils.splitUrl(fullUrl);
		} catch (Exception e) {
			throw new Exception(CasbInstallEnums.INVALID_URL.toString());
		}
	}



	/**
	 * Returns true or throws. The key lands in the temp XML before the server call, and the real
	 * conf is replaced only after the server accepts; a rejection reports INVALID_API_ZCP whatever
	 * isZcp is.
	 */
	public static Boolean accessKeyValidation(String accessKey, Boolean isZcp, Boolean isZapikey) throws Exception {

		checkAndUpdateAccessKey(accessKey, isZcp, isZapikey);

		try {

			if (!AgentServerCommunicator.accessKeyValidation(isZapikey)) {
				throw new Exception(CasbInstallEnums.INVALID_API_ZCP.toString());
			}
            copyTempToConfXml();
			return true;

		} catch (Exception e) {
			throw e;
		}
	}
	
	public static void checkAndUpdateAccessKey (String accessKey, Boolean isZcp, Boolean isZapikey) throws Exception {
		checkAccessKeyPattern(accessKey, isZcp, isZapikey);
		
		// The temp copy is made from the conf only when absent, so an existing temp file is reused
		// with its other settings.
		File confFile = new File(CasbPath.confTempXml);
		if (!Files.exists(confFile.toPath())) {
			copyConfToTempXml();
		}
		updateAccessKeyInXML(accessKey, CasbPath.confTempXml);
	}
	
	public static void updateAccessKeyInXML(String accessKey, String confFile) throws Exception {
		// Only the encrypted form is written; if updating enc_api_key reports nothing changed, the
		// element is created instead.
		String encryptedAccessKey = EncDecUtil.getEncyptedValue(EncDecType.STATIC_ENC, accessKey, true);

		XmlModifier xmlModifier = new XmlModifier(confFile);
		xmlModifier.initDoc().findRoot();
		boolean isUpdated = xmlModifier.update("enc_api_key", encryptedAccessKey);
		if (!isUpdated) {
			xmlModifier.create("enc_api_key", encryptedAccessKey);
		}
		xmlModifier.writeToXml();
	}
	
	public static void copyConfToTempXml() throws IOException {
		copyFile(CasbPath.conf_xml, CasbPath.confTempXml);
	}
	
	public static void copyTempToConfXml() throws IOException {
		copyFile(CasbPath.confTempXml, CasbPath.conf_xml);
	}
	
	private static void copyFile(String source, String target) throws IOException {
		// REPLACE_EXISTING makes the copy overwrite the target.
		Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * Returns {key, skipKeyValidation, url}. A "?url" suffix is cut first, then a trailing
	 * "?skipVal": "abc?skipVal?urlU" gives {"abc", true, "U"}, while "abc?urlU?skipVal" puts
	 * "?skipVal" into the url and leaves the flag false.
	 */
	public static Object[] parseApiKey(String encApiKey) {
		String url="";
		if(encApiKey.contains(DEV_URL)) {
			url = encApiKey.substring(encApiKey.indexOf(DEV_URL)+DEV_URL.length(), encApiKey.length());
			encApiKey = encApiKey.substring(0, encApiKey.indexOf(DEV_URL));
		}
		Boolean skipKeyValidation = encApiKey.endsWith(SKIP_KEY_VALIDATION);
		encApiKey = skipKeyValidation ? encApiKey.replace(SKIP_KEY_VALIDATION, "") : encApiKey;
		return new Object[] {encApiKey, skipKeyValidation, url};
	}

	/**
	 * obj is read as {String[] args, access key, URL}. Argument-count errors list every argument
	 * masked by hideToSecure; key errors append the masked key; URL and connection errors append
	 * the URL, and a 401 appends both.
	 */
	public static int errHandler(Exception e, Object[] obj) {
		CasbInstallEnums errHandle = CasbInstallEnums.getValue(e.getMessage());
		String errMessage = "casb - " + CasbInstallUtil.class.getSimpleName() + " - " + errHandle.getMessage();
		if (errHandle == CasbInstallEnums.INVALID_ARG_COUNT) {
			String[] args = (String[]) obj[0];
			errMessage += " - Number of arguments : " + args.length;
			for (int i = 0; i < args.length; i++) {
				errMessage += " : args[" + i + "] - " + CasbCommonUtils.hideToSecure(String.valueOf(args[i]));
			}
		}

		if (errHandle == CasbInstallEnums.INVALID_API_LENGTH || errHandle == CasbInstallEnums.INVALID_API || errHandle == CasbInstallEnums.INVALID_API_DSP || errHandle == CasbInstallEnums.INVALID_API_ZCP ||  errHandle == CasbInstallEnums.CONNECTION_ERROR_401) {
			// the access key is masked before logging
			errMessage += " - " +  CasbCommonUtils.hideToSecure(String.valueOf(obj[1]));
		}

		if (errHandle == CasbInstallEnums.INVALID_URL || errHandle == CasbInstallEnums.INVALID_URL_LENGTH || errHandle == CasbInstallEnums.CONNECTION_ERROR_401 ||
				errHandle == CasbInstallEnums.CONNECTION_ERROR_DSP || errHandle == CasbInstallEnums.CONNECTION_ERROR_ZCP) {
			errMessage += " - " +  obj[2];
		}
		
		LOGGER.log( Level.INFO, errMessage , e);
		return errHandle.getErrorCode();
	}
}
