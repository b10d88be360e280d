/*
 * Takes an upload name from the path field of the JSON in the Dropbox-API-Arg request header.
 * Without that header, it uses the first name query parameter of the request URI. The name is
 * recorded through setResult, and the method returns null.
 */
package com.calvodex.dsp.casb.gateway.parser;

import com.calvodex.dsp.casb.gateway.db.Session;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.Map;

import org.json.JSONObject;

public class DropBoxRequestParser extends FileNameParser{
    @Override
    public Map<String, Object> parse(Session flow, Map<String, String> actionParamsMap) {
        String filePath = "-";
        try {
            // The header value is first stored in filePath and then replaced by its path field.
            // Malformed JSON, a missing path or an absent name parameter throws, is printed, and
            // leaves no name recorded.
            if ((filePath = flow.get_request_header("Dropbox-API-Arg")) != null) {
                JSONObject json = new JSONObject(filePath);
                filePath = json.getString("path");
            } else {
                String reqUri = flow.get_request_uri();
                QueryStringDecoder queryStrDec = new QueryStringDecoder(reqUri);
                filePath = queryStrDec.parameters().get("name").get(0);
            }
            setResult(flow, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
