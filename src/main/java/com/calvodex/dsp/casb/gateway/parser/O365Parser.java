/*
 * Extracts an upload or download file name from request data. parse(Session) first looks in the
 * URL-decoded x-owa-urlpostdata header for Name, FileName or location. Only when that leaves the
 * default "/" does it call parse(String) on the request URI. parse(String) tries an ordered chain
 * of URI shapes, where the first matching branch builds the name. It then turns backslashes into
 * slashes and collapses repeated slashes. It returns a map holding the decoder and filePath. The
 * chosen name is stored through setResult, while parse(Session) itself returns null.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.utils.operators.StringEx;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class O365Parser extends FileNameParser {
	public static class Patterns {
		public static final String[] ID_PATTERNS = new String[] {"GetFolderById(@a", "uploadId=@a"};
		public static final String[] FOLDER_PATTERNS = new String[] {"GetFolderByServerRelativePath(DecodedUrl=@a", "folders/AddUsingPath(DecodedUrl=@a"};
		public static final String[] FILE_PATTERNS = new String[] {"Files/AddUsingPath(DecodedUrl=@a", 
																"Files/AddStubUsingPath(DecodedUrl=@a",
																"GetFileByServerRelativePath(DecodedUrl=@a"};
	}
	/**
	 * Empty stays empty. A value without guid is quoted and prefixed, so abc becomes guid'abc'/. A
	 * value already containing guid only gains the trailing slash.
	 */
	private String parseGuid(String guid) {
		if (!guid.isEmpty()) {
			if(!guid.contains("guid")) {
				guid = checkAndQuote(guid);
				guid = "guid" + guid;
			}
			guid = guid + "/";
		}
		return guid;
	}
	
	private String queryParamFromPattern(QueryStringDecoder queryStrDec, String[] patterns, String queryParamPrefix, boolean trimQoutes) {
		String queryParam = null;
		boolean found = false;
		if(queryStrDec.path().contains(queryParamPrefix)) {
			for (int i=0; !found  && i<= queryStrDec.parameters().size(); i++) {
				for (int j=0; !found && j<patterns.length; j++) {
					if (queryStrDec.path().contains(patterns[j] + i)) {
						queryParam = queryParamPrefix+i;
						found = true;
					}
				}
			}
		}
		return queryParam;
	}
	
	public Map<String, Object> parse(String fullURI) {
		Map<String, Object> result = new HashMap<String, Object>();
		StringBuilder filePathBldr = new StringBuilder();
		try {
			QueryStringDecoder queryStrDec = new QueryStringDecoder(fullURI);
			// The decoder is returned alongside filePath so callers can read the parsed parameters
			// without decoding the URI again.
			result.put("queryStrDec", queryStrDec);
			// The @a2 value runs from its opening %27 to the %27 before the next &, or, when
			// nothing follows, to the end with a trailing %27 dropped. Doubled %27%27 collapses to
			// one, so @a2=%27Doc%27%27s.txt%27 gives Doc%27s.txt, which setResult later decodes.
			if
			(queryStrDec.path().contains("DecodedUrl=@a2")) {
				String filename = StringEx.stringBetween("@a2=%27", "%27&", fullURI);
				if (filename == null) {
					filename = StringEx.stringBetween("@a2=%27", null, fullURI);
					if (filename.endsWith("%27")) {
						filename = filename.substring(0, filename.length() - 3);
					}
				}
				filename = filename.replaceAll("\\%27\\%27", "%27");
				filePathBldr.append(filename);

			}
			else if (fullURI.contains("@file=")) {
				// The URI is decoded first so that the quotes around the @file value appear as '
				// rather than %27.
				filePathBldr.append(StringEx.stringBetween("@file='", "'", URLDecoder.decode(fullURI, "UTF-8")));

			}
			
			else if (fullURI.contains("/StartUpload") || fullURI.contains("/ContinueUpload") || fullURI.contains("/FinishUpload")) {
				// Chunked upload calls carry the path in @a1 or @DecodedUrl, and only the last
				// segment is kept, so '/sites/x/Shared Documents/a.docx' gives a.docx.
				String filename =null;
				if(fullURI.contains("@a1="))
				{
					filename = StringEx.stringBetween("@a1='", "'", URLDecoder.decode(fullURI, "UTF-8"));
				}
				else if(queryStrDec.parameters().containsKey("@DecodedUrl"))
				{
				filename = StringEx.stringBetween("@DecodedUrl='", "'", URLDecoder.decode(fullURI, "UTF-8"));
				}
				filePathBldr.append(filename.substring(filename.lastIndexOf("/")+1));
			} 
			else if (queryStrDec.path().contains("root:/") && queryStrDec.path().contains(":/createUploadSession")) {
				// Takes the text between root:/ and :/createUploadSession, so
				// /drive/root:/docs/a.txt:/createUploadSession gives docs/a.txt.
				int index1 = queryStrDec.path().indexOf("root:/") + "root:/".length();
				int index2 = queryStrDec.path().indexOf(":/createUploadSession");
				filePathBldr.append(queryStrDec.path().substring(index1, index2));
			}
			else if (queryStrDec.path().contains("uploadSession")) {
				// Builds guid'id'/ + / + the name or path value. For guid x and name a.txt, this
				// gives guid'x'//a.txt, which the slash collapsing below turns into guid'x'/a.txt.
				// With no guid, the result is /a.txt.
				String guid = getQueryValue(queryStrDec, "guid", false);
				guid = parseGuid(guid);
				
				filePathBldr.append(guid);
				filePathBldr.append("/");
				if(queryStrDec.parameters().containsKey("name")) {
					filePathBldr.append(getQueryValue(queryStrDec, "name", true));
				} 
				else if(queryStrDec.parameters().containsKey("path")) {
					filePathBldr.append(getQueryValue(queryStrDec, "path", true));
				}
			}
			
			else if (queryStrDec.path().contains("root:/Microsoft Teams Chat Files/") && queryStrDec.path().contains(":/content")) {
				// This branch must stay before the general root:/ one, so that the Teams folder
				// prefix is left out of the name.
				String filename = StringEx.stringBetween("root:/Microsoft Teams Chat Files/", ":/content", queryStrDec.path());
				filePathBldr.append(filename);
			}
			else if (queryStrDec.path().contains("root:/") && queryStrDec.path().contains(":/content")) {
				int index1 = queryStrDec.path().indexOf("root:/") + "root:/".length();
				int index2 = queryStrDec.path().indexOf(":/content");
				filePathBldr.append(queryStrDec.path().substring(index1, index2));
			} 
			else if (queryStrDec.uri().contains("yammer-files/") && queryStrDec.uri().contains("rscd=attachment")) {
				// Yammer attachment downloads use the last path segment as the name.
				int index1 = queryStrDec.path().lastIndexOf("/")+1;
				filePathBldr.append(queryStrDec.path().substring(index1));
			}
			
			
			else if (queryStrDec.uri().contains(":/content")) {
				// These three branches search the full URI rather than the decoder's path, so the
				// text between :/ and the action marker is taken as it appears in the raw URI.
				String filename = StringEx.stringBetween(":/", ":/content",fullURI);
				filePathBldr.append(filename);
			}
			
			else if (queryStrDec.uri().contains(":/createUploadSession")) {
				String filename = StringEx.stringBetween(":/", ":/createUploadSession",fullURI);
				filePathBldr.append(filename);
			}
			
			else if (queryStrDec.uri().contains(":/oneDrive.createUploadSession")) {
				String filename = StringEx.stringBetween(":/", ":/oneDrive.createUploadSession",fullURI);
				filePathBldr.append(filename);
			}
			
			else if (queryStrDec.uri().contains("?@ResourceName=") && queryStrDec.uri().contains("siteHost=")) {
				// The siteHost form is checked first so the name stops before &siteHost; the next
				// branch takes everything after @ResourceName=.
				String filename = StringEx.stringBetween("?@ResourceName=", "&siteHost=",fullURI);
				filePathBldr.append(filename);
			}
			
			else if (queryStrDec.uri().contains("?@ResourceName=")) {
				String filename = StringEx.stringBetween("?@ResourceName=", null, fullURI);
				filePathBldr.append(filename);
			}
			
			// For example a\b//c becomes a/b/c; the loop repeats because one replace of /// still
			// leaves //.
			String filePath = filePathBldr.toString().replace('\\', '/');
			while (filePath.contains("//")) {
				filePath = filePath.replace("//", "/");
			}
			result.put("filePath", filePath);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Map<String, Object> parse(Session flow, Map<String,String> actionParamsMap) {
		Map<String, Object> result = new HashMap<String, Object>();
		String filePath = "/";
		String res = null;
		try {
			// The header is preferred, and the URI is parsed only while filePath is still the
			// default "/".
			if (flow.get_request_header("x-owa-urlpostdata") != null) {
				String headerStr = URLDecoder.decode(flow.get_request_header("x-owa-urlpostdata").toString(), "UTF-8");

				// Each key needs its value to be followed by a quote and a comma, so a value at
				// the end of an object does not match here.
				if ((res = StringEx.stringBetween("\"Name\":\"", "\",", headerStr)) != null) {
					filePath = res;
				} else if ((res = StringEx.stringBetween("\"FileName\":\"", "\",", headerStr)) != null) {
					filePath = res;
				} else if ((res = StringEx.stringBetween("location\":\"", "\",", headerStr)) != null) {
					// A location holding &file= gives the value between &file= and &action (or the
					// next &, when there is no &action).
					// Otherwise the last path segment is used.
					if(res.contains("&file=")) {
						filePath = StringEx.stringBetween("&file=", "&action", res);
						if (filePath == null) {
							filePath = StringEx.stringBetween("&file=", null, res).split("&")[0];
						}
					} else {
						filePath = res;
						filePath = filePath.substring(filePath.lastIndexOf("/")+1);
					}
				}
			}
			if (filePath.equals("/")) {
				String reqUri = flow.get_request_uri();
				result = parse(reqUri);
				Object parsedPath = result.get("filePath");
				// If parse(String) failed before storing filePath, the name becomes "" rather than
				// null.
				filePath = parsedPath != null ? parsedPath.toString() : "";
			}
			// Reached on every path without an exception, so a "/" from the header or an empty URI
			// result is stored as well.
			setResult(flow, filePath);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
