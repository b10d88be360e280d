/*
 * Base for parsers that pull a file name out of a request held in a Session and store it in the
 * session's uploaded-file details. Subclasses implement parse, and the shared helpers handle
 * quoting, query values, multi-name extraction and URL-decoded storage.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.constants.enumeration.FileNameParserType;
import com.calvodex.dsp.casb.gateway.db.Session;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FileNameParser {
	private static final Logger LOGGER = Logger.getLogger("FileNameParser");

	/**
	 * Adds a single quote at each end that lacks one, so abc becomes 'abc' and 'abc stays 'abc'. A
	 * null or empty value is returned as is.
	 */
	public String checkAndQuote(String value) {
		if (value != null && !value.isEmpty()) {
			if (value.charAt(0) != '\'') {
				value = '\'' + value;
			}
			if (value.charAt(value.length() - 1) != '\'') {
				value = value + '\'';
			}
		}
		return value;
	}
	
	/**
	 * Strips every leading and trailing single or double quote, so "'a'" becomes a. A value made
	 * only of quotes ends up empty, because each loop checks isEmpty first.
	 */
	public String trimQuotes(String value) {
		if (value != null && !value.isEmpty()) {
			while (!value.isEmpty() && (value.charAt(0) == '\'' || value.charAt(0) == '"')) {
				value = value.substring(1);
			}
			while (!value.isEmpty() && (value.charAt(value.length() - 1) == '\'' || value.charAt(value.length() - 1) == '"')) {
				value = value.substring(0, value.length() - 1);
			}
		}
		return value;
	}
	
	/**
	 * Gives the first value of the parameter, or "" when the name is null, absent or has an empty
	 * list.
	 */
	public String getQueryValue(QueryStringDecoder queryStrDec, String queryParam, boolean trimQoutes) {
		if (queryParam == null) {
			return "";
		}
		List<String> values = queryStrDec.parameters().get(queryParam);
		String value = (values != null && !values.isEmpty())? queryStrDec.parameters().get(queryParam).get(0): "";
		if (trimQoutes) {
			value = trimQuotes(value);
		}
		return value;
	}
	
	private FileNameParserType parserType = null;

	public FileNameParserType parserType() {
		return parserType;
	}
	/**
	 * URL-decodes the path as UTF-8 before storing it. If decoding throws, the failure is logged
	 * and the finally block still stores the undecoded path. A null path is logged the same way
	 * and then skipped by the null check.
	 */
	public void setResult(Session flow, String filePath) {
		try {
			filePath = URLDecoder.decode(filePath, "UTF-8");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to Decode Filename");
		} finally {
			if(filePath!=null)
			{
				flow.uploadedFileDetails().setUploadFileName(filePath);
			}
			
		}

	}
	/**
	 * Unlike setResult, the name is stored without URL-decoding.
	 */
	public void setDownloadResult(Session flow, String filePath) {
		
		flow.uploadedFileDetails().setDownloadFileName(filePath);

	}
	
	/** To get all File names from the HttpContent, joined with "CP_DELIMITER". */
	public static String getMultipleFileNamesFromHttpContent(String startsWith, String endsWith, String reqContent) {
		// Each pass cuts reqContent at the end marker, so the next search starts after it. With
		// startsWith a=" and endsWith ", the input a="x" a="y" gives xCP_DELIMITERy. An opening
		// marker with no closing marker stops the loop and returns what was collected so far.
		String filename = "";
		for(int index = -1; (index = reqContent.indexOf(startsWith)) != -1; ) {
			index = index + startsWith.length();
			int newIndex = reqContent.indexOf(endsWith, index);
			
			if(newIndex == -1) {
				return filename;
			}
			
			if(filename.isEmpty()) {
				filename = reqContent.substring(index, newIndex);
			} else {
				filename = filename + "CP_DELIMITER" + reqContent.substring(index, newIndex);
			}
			reqContent = reqContent.substring(newIndex);
		}
		return filename;
		
	}

	public abstract Map<String, Object> parse(Session flow, Map<String,String> actionParamsMap);

}
