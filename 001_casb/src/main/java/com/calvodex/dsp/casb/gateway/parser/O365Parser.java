/*
 * Works out a request's file path and records it on the session through setResult. It first reads
 * a Name, FileName or location field from a URL-encoded post-data header. When none gives a path,
 * it matches the request URI against an ordered chain of URL shapes, and the first match wins.
 * Alias-style URLs carry their id, folder and file in numbered query parameters such as @a1, which
 * queryParamFromPattern finds by adding indexes to the Patterns prefixes.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class O365Parser extends FileNameParser
{

	/**
	 * 
	 * Text patterns to parse File Names from Urls of O365 services.
	 *
	 */
	public static class Patterns
	{

		public static final String[] ID_PATTERNS =
		{
		 "GetFolderById(@a","uploadId=@a"
		};

		public static final String[] FOLDER_PATTERNS =
		{
		 "GetFolderByServerRelativePath(DecodedUrl=@a", "folders/AddUsingPath(DecodedUrl=@a"
		};

		public static final String[] FILE_PATTERNS =
		{
		 "Files/AddUsingPath(DecodedUrl=@a", "Files/AddStubUsingPath(DecodedUrl=@a",
		 "GetFileByServerRelativePath(DecodedUrl=@a"
		};
	}
	
	/*
	 * Check and Parses the id query param.
	 */
	private String parseGuid(String guid)
	{
		// Empty input stays empty, so no stray slash is added. Otherwise a value without "guid"
		// goes through checkAndQuote and gets the prefix "guid", and every non-empty result ends
		// in "/". Expects a non-null value.
		if (!guid.isEmpty())
		{
			if (!guid.contains("guid"))
			{
				guid = checkAndQuote(guid);
				guid = "guid"+guid;
			}
			guid += "/";
		}
		return guid;
	}
	
	private String queryParamFromPattern(QueryStringDecoder queryStrDec, String patterns[], String queryParamPrefix, boolean trimQoutes)
	{
		String queryParam = null;
		boolean found = false;
		if(queryStrDec.path().contains(queryParamPrefix))
		{
			for (int i = 0; !found && i <= queryStrDec.parameters().size();i++)
			{
				for (int j = 0; !found && j < patterns.length; j++)
				{
					if (queryStrDec.path().contains(patterns[j]+i))
					{
						queryParam = queryParamPrefix+i;
						found = true;
					}
				}
			}
		}
		return queryParam;
	}
	
	public Map<String, Object> parse(String fullURI)
	{
		Map<String, Object> result = new HashMap<>();
		StringBuilder filePathBldr = new StringBuilder();
		try
		{
			QueryStringDecoder queryStrDec = new QueryStringDecoder(fullURI);
			result.put("queryStrDec", queryStrDec);
			// Branches are tried in order and only the first match fills the path. Here the id,
			// folder and file are looked up by their numbered aliases and joined as
			// guid/folder/file.
			if (queryStrDec.path().contains("DecodedUrl=@a"))
			{
				String queryParam = queryParamFromPattern(queryStrDec, Patterns.ID_PATTERNS,"@a",false);
				String guid = getQueryValue(queryStrDec, queryParam, false);
				guid = parseGuid(guid);
				filePathBldr.append(guid);
				queryParam = queryParamFromPattern(queryStrDec, Patterns.FOLDER_PATTERNS,"@a",true);
				filePathBldr.append(getQueryValue(queryStrDec, queryParam, true));
				filePathBldr.append("/");
				queryParam = queryParamFromPattern(queryStrDec, Patterns.FILE_PATTERNS,"@a",true);
				filePathBldr.append(getQueryValue(queryStrDec, queryParam, true));
				
			}
			else if (fullURI.contains("GetFolderByServerRelativeUrl(@folder)") && fullURI.contains("@file="))
			{
				// The whole URI is percent-decoded first so the quoted @file value can be cut out.
				filePathBldr.append(StringEx.stringBetween("@file='", "'", URLDecoder.decode(fullURI, "UTF-8")));
			}
			
			else if (queryStrDec.path().contains("root:/") && queryStrDec.path().contains(":/createUploadSession"))
			{
				int index1 = queryStrDec.path().indexOf("root:/") + "root:/".length();
				int index2 = queryStrDec.path().indexOf(":/createUploadSession");
				filePathBldr.append(queryStrDec.path().substring(index1, index2));
			}
			else if (queryStrDec.path().contains("uploadSession"))
			{
				String guid = getQueryValue(queryStrDec, "guid",false);
				guid = parseGuid(guid);
				filePathBldr.append(guid);
				
				filePathBldr.append("/");
				
				// name takes precedence over path; with neither, the path ends after the guid and
				// its slash.
				if(queryStrDec.parameters().containsKey("name"))
					filePathBldr.append(getQueryValue(queryStrDec, "name", true));
				else if(queryStrDec.parameters().containsKey("path"))
					filePathBldr.append(getQueryValue(queryStrDec, "path", true));
			} 
			else if (queryStrDec.path().contains("root:/Microsoft Teams Chat Files/") && queryStrDec.path().contains(":/content"))
			{
				// Checked before the general root:/ … :/content case, which would otherwise keep
				// the chat-files folder in front of the name.
				String filename = StringEx.stringBetween("root:/Microsoft Teams Chat Files/", ":/content", queryStrDec.path());
				filePathBldr.append(filename);
			} else if (queryStrDec.path().contains("root:/") && queryStrDec.path().contains(":/content"))
			{
				int index1 = queryStrDec.path().indexOf("root:/") + "root:/".length();
				int index2 = queryStrDec.path().indexOf(":/content");
				filePathBldr.append(queryStrDec.path().substring(index1, index2));
			}
			else if (queryStrDec.uri().contains("yammer-files/") && queryStrDec.uri().contains("rscd=attachment"))
			{
				// The file name is the last segment of the path.
				int index1 = queryStrDec.path().lastIndexOf("/") + 1;
				filePathBldr.append(queryStrDec.path().substring(index1));
			}
			else if(queryStrDec.uri().contains(":/content")){
				String filename = StringEx.stringBetween(":/", ":/content", fullURI);
				filePathBldr.append(filename);
			}
			else if(queryStrDec.uri().contains(":/createUploadSession")){
				String filename = StringEx.stringBetween(":/", ":/createUploadSession", fullURI);
				filePathBldr.append(filename);
			}
			else if(queryStrDec.uri().contains(":/oneDrive.createUploadSession")){
				String filename = StringEx.stringBetween(":/", ":/oneDrive.createUploadSession", fullURI);
				filePathBldr.append(filename);
			}
			String filePath = filePathBldr.toString().replace('\\', '/');
			// A single replace turns "///" into "//", so it repeats: "a///b" becomes "a//b", then
			// "a/b".
			while(filePath.contains("//"))
				filePath = filePath.replace("//", "/");
			
			result.put("filePath", filePath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) 
	{
		Map<String,Object> result= new HashMap< >();
		// "/" marks that the header gave no name, which triggers the URI fallback below.
		String filePath = "/";
		String res = null;
		try {
			if( flow.get_request_header("x-owa-urlpostdata") != null){
				// The decoded header is searched for a Name field, then FileName, then location,
				// each value ending at the next quote-comma.
				String headerStr = URLDecoder.decode(flow.get_request_header("x-owa-urlpostdata").toString(),"UTF-8");
				
				if( ( res = StringEx.stringBetween("\"Name\":\"",  "\",", headerStr)) != null){
					filePath = res;
				}
				else if ((res = StringEx.stringBetween("\"FileName\":\"", "\",", headerStr)) != null)
				{
					filePath= res;
				}
				else if(( res = StringEx.stringBetween("location\":\"",  "\",",headerStr))!=null){
					// A location with a file parameter yields that value up to &action, or,
					// failing that, with no end marker. Otherwise the last path segment of the
					// location is used.
					if(res.contains("&file=")){
						filePath = StringEx.stringBetween("&file=", "&action", res);	
						if (filePath == null)
							filePath = StringEx.stringBetween("&file=", null, res);
					}else{
						filePath = res;
						filePath=filePath.substring(filePath.lastIndexOf("/")+1);
					}
				}
			}
			if(filePath.equals("/")) {
				String reqUri = flow.get_request_uri();
				result = parse(reqUri);
				Object parsedPath = result.get("filePath");
				// A URI parse that failed before storing filePath becomes the empty string here.
				filePath = parsedPath != null ? parsedPath.toString() : "";
			}
			setResult(flow, filePath);
		} 
		catch (Exception e) {e.printStackTrace();} 
		// Always returns null; the outcome reaches the session only through setResult.
		return null;
	}

	
}
