/*
 * Splits a received access key string into named parts held in an enum-keyed map. The static
 * factory builds the parser, and the constructor does all the parsing, so a malformed ZCP key
 * fails at construction. After that the accessors only read or convert map entries.
 */
package com.calvodex.dsp.casb.conf;

import com.calvodex.dsp.casb.constants.enumeration.CasbInstallEnums;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccessKeyParser {
	
	 private static final Logger LOGGER = Logger.getLogger(AccessKeyParser.class.getSimpleName());
	 private String receivedKey = null;
	 private Boolean isZcp = null; 
	 private EnumMap<AKParams, String> paramMap = new EnumMap<>(AKParams.class);
	 
	 private AccessKeyParser(String receivedKey, Boolean isZcp) throws Exception{
	    this.receivedKey = receivedKey;
	    this.isZcp = isZcp;
	    setParamMap();
	 }
	 
	 public static AccessKeyParser parse(String receivedKey, Boolean isZcp) throws Exception{
	    return new AccessKeyParser(receivedKey, isZcp);
	 }

	 private void setParamMap() throws Exception{
	    String accessKey = receivedKey;
	    // In ZCP mode the key must contain exactly one "::": "eu::abc?cid=7" splits into "eu" and
	    // "abc?cid=7", while "eu::" or "a::b::c" throws.
	    if(isZcp){
	    	String[] parts = receivedKey.split("::");
	    	if(parts.length!=2){
	    		throw new Exception(CasbInstallEnums.INVALID_API_ZCP.toString());
	    	}
	    	accessKey = parts[1];
	    	paramMap.put(AKParams.REGION, parts[0]);
	    }
	    // Cuts off the query string, so the example above stores "abc" as the access key.
	    accessKey = accessKey.contains("?") ? accessKey.substring(0, accessKey.indexOf("?")) : accessKey;
	    paramMap.put(AKParams.ACCESS_KEY, accessKey);
	    // Decodes the whole received string, so a key without '?' yields no parameters. Only the
	    // first value of a repeated parameter is kept. A query parameter named region or accessKey
	    // replaces the entry stored above.
	    QueryStringDecoder decoder = new QueryStringDecoder(receivedKey);
	    for(Map.Entry<String, List<String>> entry : decoder.parameters().entrySet()){
	    	AKParams paramEnum = AKParams.getEnum(entry.getKey());
	    	if(paramEnum!=null){
	    		paramMap.put(paramEnum, entry.getValue().get(0));
	    	}else{
	    		LOGGER.log(Level.WARNING, "CASB - Invalid param received : {0}", entry);
	    	}
	    }
	 }

	 public String region(){
	    return paramMap.get(AKParams.REGION);
	 }
	 
	 public String accessKey(){
	   return paramMap.get(AKParams.ACCESS_KEY);
	 }

	 public Long clusterID(){
	   Long clusterID = null;
	   try{
	     // A missing or non-numeric cid makes parseLong throw, and the catch turns that into null.
	     clusterID = Long.parseLong(paramMap.get(AKParams.CLUSTER_ID));
	   }catch(Exception e){
		 clusterID = null;
		 LOGGER.log(Level.INFO, "CASB - Invalid clusterID");
	   }
	   return clusterID;
	 }

	 public Boolean skipValidation(){
	    // True only for a skipVal of "true" in any letter case; an absent value gives false.
	    return Boolean.parseBoolean(paramMap.get(AKParams.SKIP_VAL));
	 }

	 /***
	  * returns url from AK, or an empty string if absent
	  */
	 public String serverURL(){
	   String serverUrl = paramMap.get(AKParams.SERVER_URL);
	   return serverUrl!=null ? serverUrl : "";
	 }

	 private enum AKParams{
	   REGION("region"),
	   ACCESS_KEY("accessKey"),
	   CLUSTER_ID("cid"),
	   SKIP_VAL("skipVal"),
	   SERVER_URL("url");

	   private final String paramName;
	   
	   private AKParams(String paramName){
	      this.paramName = paramName;
	   }

	   /**
	    * Matches against the name returned by toString, not the constant name, so "cid" maps to
	    * CLUSTER_ID and an unknown name gives null.
	    */
	   public static AKParams getEnum(String paramName){
	     for(AKParams akParam : AKParams.values()){
		 	if(akParam.toString().equals(paramName)){
			  return akParam ;
		 	}
	     }
	     return null;
	   }

	   @Override
	   public String toString(){
		return paramName;
	   }

	 }
	 
}
