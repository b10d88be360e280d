/*
 * Binds each file-name parser strategy to a constant, so that a parser name given as a string can
 * be turned into a parser object. Each constant holds one parser instance created when the enum
 * loads, and parser() returns that same instance on every call. A parser is therefore shared by
 * every caller that uses the constant. getParserType maps a name to its constant
 * case-insensitively and throws for unknown names, and key() gives the lowercase form of the name.
 */
package com.calvodex.dsp.casb.constants.enumeration;

import com.calvodex.dsp.casb.gateway.parser.BoxContentParser;
import com.calvodex.dsp.casb.gateway.parser.CommonDownloadParser;
import com.calvodex.dsp.casb.gateway.parser.DropBoxContentParser;
import com.calvodex.dsp.casb.gateway.parser.DropBoxRequestParser;
import com.calvodex.dsp.casb.gateway.parser.FileNameParser;
import com.calvodex.dsp.casb.gateway.parser.GSuiteContentParser;
import com.calvodex.dsp.casb.gateway.parser.GSuiteRequestParser;
import com.calvodex.dsp.casb.gateway.parser.MultipartContentParser;
import com.calvodex.dsp.casb.gateway.parser.O365ContentParser;
import com.calvodex.dsp.casb.gateway.parser.O365Parser;
import com.calvodex.dsp.casb.gateway.parser.RequestContentFileNameParser;
import com.calvodex.dsp.casb.gateway.parser.RequestHeaderFileNameParser;
import com.calvodex.dsp.casb.gateway.parser.RequestParameterFileNameParser;
import com.calvodex.dsp.casb.gateway.parser.YahooContentParser;
import com.calvodex.dsp.casb.gateway.parser.ZohoContentParser;
import com.calvodex.dsp.casb.gateway.parser.ZohoRequestParser;

public enum FileNameParserType {
    O365_REQUEST(new O365Parser()),
    O365_CONTENT(new O365ContentParser()),
    ZOHO_REQUEST(new ZohoRequestParser()),
    ZOHO_CONTENT(new ZohoContentParser()),
    GSUITE_REQUEST(new GSuiteRequestParser()),
    GSUITE_CONTENT(new GSuiteContentParser()),
    BOX_CONTENT(new BoxContentParser()),
    DROPBOX_REQUEST(new DropBoxRequestParser()),
    DROPBOX_CONTENT(new DropBoxContentParser()),
    YAHOO_CONTENT(new YahooContentParser()),
    PARAMETER_FILENAME_REQUEST(new RequestParameterFileNameParser()),
    PARAMETER_FILENAME_CONTENT(new RequestContentFileNameParser()),
    PARAMETER_FILENAME_HEADER(new RequestHeaderFileNameParser()),
    MULTIPART_CONTENT(new MultipartContentParser()),
    DOWNLOAD_COMMON(new CommonDownloadParser()),
    ;

    /**
     * There is one instance per constant, shared across all uses, so any per-request state kept
     * inside a parser would be shared as well.
     */
    FileNameParser fileNameParser;

    FileNameParserType(FileNameParser fileNameParser) {
        this.fileNameParser = fileNameParser;
    }

    public FileNameParser parser() {
        return fileNameParser;
    }

    /**
     * Lowercases the name; for example, MULTIPART_CONTENT gives multipart_content, which
     * getParserType accepts back.
     */
    public String key() {
        return name().toLowerCase();
    }

    /**
     * For example, "dropbox_content" returns DROPBOX_CONTENT. An unknown name or null throws a
     * checked Exception whose message includes the input.
     */
    public static FileNameParserType getParserType(String parserType) throws Exception {
        for(FileNameParserType parser : values()) {
            if(parser.name().equalsIgnoreCase(parserType)) {
                return parser;
            }
        }
        throw new Exception("Invalid File Name Parser Type : "+parserType);
    }
}
