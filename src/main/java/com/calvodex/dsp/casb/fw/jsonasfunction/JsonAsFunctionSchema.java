/*
 * Defines the operations an expression tree can call, each paired with an argument count, a result
 * type and an implementation, plus the JSON key markers and result-type predicates.
 * JsonAsFunction.execute calls Actions.callFunction with the evaluated arguments and the session.
 * callFunction checks the count and passes both to the lambda from ActionBody. Session-reading
 * actions query request and response headers, the URI, response content and the current stage. The
 * rest compare values, do long arithmetic and combine booleans.
 */
package com.calvodex.dsp.casb.fw.jsonasfunction;

import com.calvodex.dsp.casb.gateway.db.FlowRequest;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.ShadowFileUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonAsFunctionSchema {
	
	private static final Logger LOGGER = Logger.getLogger("JsonLogger");
	
	/**
	 * Constant names also serve as the function names written after "@" in the JSON.
	 */
	public enum Actions {
		stringCompare(2, Boolean.class, ActionBody.stringCompare()),
		stringContains(2, Boolean.class, ActionBody.stringContains()),
		nullCheck(1, Boolean.class, ActionBody.nullCheck()),
		notNullCheck(1, Boolean.class, ActionBody.notNullCheck()),
		compare(2, Boolean.class, ActionBody.compare()),
		getRequestHeader(1, String.class, ActionBody.getRequestHeader()),
		getRequestUri(0, String.class, ActionBody.getRequestUri()),
		getResponseHeader(1, String.class, ActionBody.getResponseHeader()),
		getResponseContent(0, String.class, ActionBody.getResponseContent()),
		getUploadIdFromRequestHeader(3, String.class, ActionBody.getUploadIdFromRequestHeader()),
		getUploadIdFromResponseHeader(1, String.class, ActionBody.getUploadIdFromResponseHeader()),
		getUploadIdFromResponseContent(2, String.class, ActionBody.getUploadIdFromResponseContent()),
		getUploadIdFromRequest(2, String.class, ActionBody.getUploadIdFromRequest()),
		isRequest(0, Boolean.class, ActionBody.isRequest()),
		isResponse(0, Boolean.class, ActionBody.isResponse()),
		isMultiPartUpload(0, Boolean.class, ActionBody.isMultiPartUpload()),
		getContentLengthFromHeader(0, Long.class, ActionBody.getContentLengthFromHeader()),
		contentRangeComplete(0, Boolean.class, ActionBody.contentRangeComplete()),
		flow_get_current_session_stage(0, String.class, ActionBody.flow_get_current_session_stage()),
		getUploadString(0, String.class, ActionBody.getUploadString()),
		/**
		 * ROOTFUCTION and dummyReturn accept any argument count and return their argument list.
		 */
		ROOTFUCTION(-1, Object.class, ActionBody.dummyReturn()),
		IF(3, Object.class, ActionBody.executeIfBlock()),
		dummyReturn(-1, Object.class, ActionBody.dummyReturn()),
		/**
		 * Receives the variable name plus the store that execute appends.
		 */
		getFromStorage(2, Object.class, ActionBody.getFromStorage()),
		add(2, Long.class, ActionBody.add()),
		subtract(2, Long.class, ActionBody.subtract()),
		multiply(2, Long.class, ActionBody.multiply()),
		equals(2, Boolean.class, ActionBody.equals()),
		lessThan(2, Boolean.class, ActionBody.lessThan()),
		greaterThan(2, Boolean.class, ActionBody.greaterThan()),
		booleanNot(1, Boolean.class, ActionBody.booleanNot()),
		booleanAnd(-1, Boolean.class, ActionBody.booleanAnd()),
		booleanOr(-1, Boolean.class, ActionBody.booleanOr());
		
		public Class<?>			returnTypeClass;
		/**
		 * A value of -1 accepts any number of arguments; otherwise the count must match exactly,
		 * or callFunction returns null without running the function.
		 */
		public Integer			expectedParams;
		public CustomFunction<?>	function;
		
		<Z> Actions(Integer expectedParams, Class<Z> returnTypeClass, CustomFunction<Z> function) {
			this.function = function;
			this.returnTypeClass = returnTypeClass;
			this.expectedParams = expectedParams;
		}
		
		public static Actions getEnumFromValue(String value) {
			for (Actions iterEnum : values()) {
				if (iterEnum.name().equalsIgnoreCase(value)) {
					return iterEnum;
				}
			}
			return null;
		}
		
		/**
		 * The cast to Z is unchecked, so returnType only shapes the static type of the result.
		 */
		public <Z> Z callFunction(ArrayList<?> params, Z returnType, Session sessionParam) {
			if (resolveArgumentCount(params.size(), expectedParams)) {
				return (Z) function.process(sessionParam, params);
			}
			return null;
		}
		
		private static Boolean resolveArgumentCount(int paramCount, int expectedCount) {
			if (paramCount == expectedCount || expectedCount == -1) {
				return true;
			}
			return false;
		}
	}
	
	public static class ActionBody {
		public static CustomFunction<Boolean> stringCompare() {
			// Compares the first argument with the second, ignoring case.
			return (sessionParam, args) -> (((String) args.get(0)).equalsIgnoreCase((String) args.get(1)));
		}
		
		public static CustomFunction<Boolean> stringContains() {
			// Substring test that respects case: true when the first argument contains the second.
			return (sessionParam, args) -> (((String) args.get(0)).contains((String) args.get(1)));
		}
		
		public static CustomFunction<Boolean> nullCheck() {
			return (sessionParam, args) -> (args.get(0) == null);
		}
		
		public static CustomFunction<Boolean> notNullCheck() {
			return (sessionParam, args) -> (args.get(0) != null);
		}
		
		public static CustomFunction<Boolean> compare() {
			// Uses Object.equals, so the types must match: Long 5 against String "5" is false,
			// unlike equals below.
			return (sessionParam, args) -> {return args.get(0).equals(args.get(1));};
		}
		
		public static CustomFunction<String> getRequestHeader() {
			return (sessionParam, args) -> (sessionParam.get_request_header((String) args.get(0)));
		}
		
		public static CustomFunction<String> getRequestUri() {
			return (sessionParam, args) -> {
				try {
					// Percent-escapes in the URI are decoded; on failure the error is logged and
					// the result is null.
					return URLDecoder.decode(sessionParam.get_request_uri(), "UTF-8");
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while getting uploadId from RequestURI", e);
				}
				return null;
			};
		}
		
		public static CustomFunction<String> getUploadIdFromRequestHeader() {
			return (sessionParam, args) -> {
				// The arguments are header name, start marker and end marker; the markers and the
				// header value are URL-decoded before getStringBetween is called, and a missing
				// header returns an empty string.
				String requestHeader = sessionParam.get_request_header((String) args.get(0));
				String returnString = "";
				if (requestHeader == null) {
					return returnString;
				}
				try {
					returnString = ShadowFileUtil.getStringBetween(URLDecoder.decode((String) args.get(1), "UTF-8"), URLDecoder.decode((String) args.get(2), "UTF-8"), URLDecoder.decode(requestHeader, "UTF-8"));
				}
				catch (UnsupportedEncodingException e) {
					LOGGER.log(Level.SEVERE, "Exception while getting uploadId from RequestHeader", e);
				}
				return returnString;
			};
		}
		
		public static CustomFunction<String> getResponseHeader() {
			return (sessionParam, args) -> (sessionParam.get_response_header((String) args.get(0)));
		}
		
		public static CustomFunction<String> getResponseContent() {
			return (sessionParam, args) -> (sessionParam.get_response_content());
		}
		
		public static CustomFunction<String> getUploadIdFromResponseHeader() {
			return (sessionParam, args) -> {
				return (sessionParam.get_response_header((String) args.get(0)));
			};
		}
		
		public static CustomFunction<String> getUploadIdFromRequest() {
			return (sessionParam, args) -> {
				String uploadId = null;
				try {
					String request_uri = URLDecoder.decode(sessionParam.get_request_uri(), "UTF-8");
					// Either marker may be null and is then passed on undecoded; any failure is
					// logged, and an empty string is returned instead of null.
					String startsWith = args.get(0) == null ? null : URLDecoder.decode((String) args.get(0), "UTF-8"), endsWith = args.get(1) == null ? null : URLDecoder.decode((String) args.get(1), "UTF-8");
					uploadId = ShadowFileUtil.getStringBetween(startsWith, endsWith, request_uri);
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while getting uploadId from RequestURI", e);
				}
				uploadId = uploadId == null ? "" : uploadId;
				return uploadId;
			};
		}
		
		public static CustomFunction<String> getUploadIdFromResponseContent() {
			return (sessionParam, args) -> {
				// Outside the RESPONSE_CONTENT stage the content is not read and an empty string
				// is returned.
				if (sessionParam.get_current_session_stage() != FlowRequest.CurrentSessionStage.RESPONSE_CONTENT) {
					return "";
				}
				String responseContent = sessionParam.get_response_content();
				String uploadId = null;
				try {
					String startsWith = URLDecoder.decode((String) args.get(0), "UTF-8");
					String endsWith = URLDecoder.decode((String) args.get(1), "UTF-8");
					uploadId = ShadowFileUtil.getStringBetween(startsWith, endsWith, responseContent);
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while getting uploadId from Response Content", e);
				}
				uploadId = uploadId == null ? "" : uploadId;
				return uploadId;
			};
		}
		
		public static CustomFunction<Boolean> isRequest() {
			return (sessionParam, args) -> {
				// True in either request stage, header or content.
				return sessionParam.get_current_session_stage() == FlowRequest.CurrentSessionStage.REQUEST_HEADER || sessionParam.get_current_session_stage() == FlowRequest.CurrentSessionStage.REQUEST_CONTENT ? true : false;
			};
		}
		
		public static CustomFunction<Boolean> isResponse() {
			return (sessionParam, args) -> {
				// The same test for the two response stages.
				return sessionParam.get_current_session_stage() == FlowRequest.CurrentSessionStage.RESPONSE_HEADER || sessionParam.get_current_session_stage() == FlowRequest.CurrentSessionStage.RESPONSE_CONTENT ? true : false;
			};
		}
		
		public static CustomFunction<Boolean> isMultiPartUpload() {
			return (sessionParam, args) -> {
				// Reads the multipart flag from the session's shadow file parameters.
				return sessionParam.getShadowFile().getShadowActionParams().isMultipart();
			};
		}
		
		public static CustomFunction<Long> getContentLengthFromHeader() {
			return (sessionParam, args) -> {
				// A missing or non-numeric header throws NumberFormatException, which execute logs
				// before returning null.
				return Long.parseLong(sessionParam.get_request_header("content-length"));
			};
		}
		
		public static CustomFunction<Boolean> contentRangeComplete() {
			return (sessionParam, args) -> {
				String contentRange = sessionParam.get_request_header("content-range");
				if (contentRange == null) {
					// With no content-range header the upload counts as complete.
					return true;
				}
				// For "bytes 0-99/100", rangeEnd is "99" and totalSize is "100", so 99 + 1 >= 100
				// gives true; "bytes 0-49/100" gives 50 >= 100, which is false.
				String rangeEnd = contentRange.substring(contentRange.indexOf("-") + 1, contentRange.indexOf("/"));
				String totalSize = contentRange.substring(contentRange.indexOf("/") + 1);
				try {
					return (Long.parseLong(rangeEnd) + 1) >= Long.parseLong(totalSize);
				}
				catch (NumberFormatException e) {
					// An unknown total size or a missing byte range cannot show completeness.
					return false;
				}
			};
		}
		
		public static CustomFunction<String> flow_get_current_session_stage() {
			return (sessionParam, args) -> {
				// Returns the stage constant's name as a string, so it can be tested with
				// stringCompare.
				return sessionParam.get_current_session_stage().name();
			};
		}
		
		public static CustomFunction<String> getUploadString() {
			return (sessionParam, args) -> {
				// Delegates to the shadow file's action parameters and passes the session back in.
				return sessionParam.getShadowFile().getShadowActionParams().getUploadId((sessionParam));
			};
		}
		
		// ------------------------------ Internally Used Methods -----------------
		public static CustomFunction<Object> executeIfBlock() {
			return (sessionParam, args) -> {
				// The three arguments are the unevaluated nodes from parseIfBlock; only the branch
				// picked by the condition's Boolean is executed, and that branch returns a list
				// that the caller splices in.
				JsonAsFunction condition = (JsonAsFunction) args.get(0);
				JsonAsFunction thenFlow = (JsonAsFunction) args.get(1);
				JsonAsFunction elseFlow = (JsonAsFunction) args.get(2);
				return ((Boolean) condition.execute(sessionParam)) ? thenFlow.execute(sessionParam) : elseFlow.execute(sessionParam);
			};
		}
		
		public static CustomFunction<Object> dummyReturn() {
			// Returns the evaluated argument list itself, which execute flattens into the parent's
			// arguments.
			return (sessionParam, args) -> args;
		}
		
		public static CustomFunction<Object> getFromStorage() {
			return (sessionParam, args) -> {
				// The stored node runs on every lookup, so a variable reflects the current session
				// rather than a value captured earlier.
				return ((JsonAsFunction) ((JsonAsFunctionStorage) args.get(1)).getValue((String) args.get(0))).execute(sessionParam);
			};
		}
		
		public static CustomFunction<Long> add() {
			return (sessionParam, args) -> {
				// Both arguments go through toString and Long.parseLong, so "2" and 3L give 5; a
				// sum beyond the long range wraps around silently.
				return Long.parseLong(args.get(0).toString()) + Long.parseLong(args.get(1).toString());
			};
		}
		
		public static CustomFunction<Long> subtract() {
			return (sessionParam, args) -> {
				return Long.parseLong(args.get(0).toString()) - Long.parseLong(args.get(1).toString());
			};
		}
		
		public static CustomFunction<Long> multiply() {
			return (sessionParam, args) -> {
				// Parses its arguments the same way as add and wraps on overflow the same way.
				return Long.parseLong(args.get(0).toString()) * Long.parseLong(args.get(1).toString());
			};
		}
		
		/**
		 * A null second argument gives false before any toString call is made.
		 */
		public static CustomFunction<Boolean> equals() {
			return (sessionParam, args) -> {
				// Compares the text of both arguments, so 5L equals "5" and "5" equals 5L.
				return args.get(1) != null && args.get(0).toString().equals(args.get(1).toString());
			};
		}
		
		public static CustomFunction<Boolean> lessThan() {
			return (sessionParam, args) -> {
				// Parsed as long, like add.
				return Long.parseLong(args.get(0).toString()) < Long.parseLong(args.get(1).toString());
			};
		}
		
		public static CustomFunction<Boolean> greaterThan() {
			return (sessionParam, args) -> {
				return Long.parseLong(args.get(0).toString()) > Long.parseLong(args.get(1).toString());
			};
		}
		
		public static CustomFunction<Boolean> booleanNot() {
			// The single argument must be a Boolean; a null fails on unboxing, which execute logs
			// before returning null.
			return (sessionParam, args) -> !(Boolean) args.get(0);
		}
		
		public static CustomFunction<Boolean> booleanAnd() {
			return (sessionParam, args) -> {
				// Stops at the first false; with no arguments the result is true, which is what an
				// empty $condition array evaluates to.
				for (Object booleanVal : args) {
					if (!((Boolean) booleanVal)) {
						return false;
					}
				}
				return true;
			};
		}
		
		public static CustomFunction<Boolean> booleanOr() {
			return (sessionParam, args) -> {
				// Stops at the first true; with no arguments the result is false.
				for (Object booleanVal : args) {
					if (((Boolean) booleanVal)) {
						return true;
					}
				}
				return false;
			};
		}
	}
	
	/**
	 * Predicates that test a value's runtime type: Object accepts any non-null value and Null
	 * accepts only null.
	 */
	public enum ReturnTypes {
		Boolean((param) -> (param instanceof Boolean)), String((param) -> (param instanceof String)), Integer((param) -> (param instanceof Integer)), Long((param) -> (param instanceof Long)), Object((param) -> (param instanceof Object)), Null((
				param) -> (param == null));
		
		Function<Object, Boolean> function;
		
		ReturnTypes(Function<Object, Boolean> function) {
			this.function = function;
		}
		
		public boolean checkType(Object object) {
			return function.apply(object);
		}
	}
	
	public enum Constants {
		/**
		 * Markers read by the parsers: "@" starts a function, "*" a storage variable, and the "$"
		 * keys name IF parts or a null literal.
		 */
		funcHead("@"), STORAGE_ID("*"), varValue("$varValue"), varType("$varType"), CONDITION("$condition"), THEN("$then"), ELSE("$else"), NULL("$null");
		
		public String key;
		
		Constants(String funcName) {
			this.key = funcName;
		}
		
		public static Constants findFunctionality(String key) {
			// The function prefix is tested first, and a key with neither prefix yields null.
			if (key.startsWith(funcHead.key)) {
				return funcHead;
			}
			if (key.startsWith(STORAGE_ID.key)) {
				return STORAGE_ID;
			}
			return null;
		}
	}
	
	@FunctionalInterface
	public interface CustomFunction<Z> {
		/**
		 * Each action implementation receives the session and the evaluated argument list.
		 */
		Z process(Session sessionParam, ArrayList<?> args);
	}
}
