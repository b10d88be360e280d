/*
 * Wraps one part of a multipart body read from a shared MultipartStream. The constructor consumes
 * the part's headers and derives from them the encoding, the nested-multipart and file flags, and,
 * for form-data, the filename. Afterwards one body method should consume the body, because each of
 * them reads or skips the stream's current part. writeBodyToFile decodes base64 when needed,
 * getFileNameFromBody searches a decoded body for a name, writeToTempFile copies raw bytes, and
 * discardBody skips them.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.parser;

import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.MultipartUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.MultipartStream;

public class MultipartPart {

    Boolean isBase64Encoding = false;
    Boolean isNestedMultipartPresent;

    MultipartConf multipartConf;

    MultipartStream multipartStream;

    String filename;
    Boolean isFilePresentInPart;

    /**
     * readHeaders must run first because it advances the stream past this part's headers. A
     * configured file encoding or nested-multipart flag overrides whatever the headers say.
     */
    MultipartPart(MultipartStream multipartStream, MultipartConf multipartConf, MultipartType multipartType) throws FileUploadBase.FileUploadIOException, MultipartStream.MalformedStreamException {
        this.multipartStream = multipartStream;
        this.multipartConf = multipartConf;
        String headers = multipartStream.readHeaders();
        if(multipartConf.getFileEncoding()!=null){
            isBase64Encoding = multipartConf.getFileEncoding().equalsIgnoreCase("base64");
        }else{
            // The match ignores case, so header names are found in any capitalisation. "base64"
            // counts anywhere after that header name, even in a later header.
            String lowerHeaders = headers.toLowerCase(Locale.ROOT);
            int encodingIndex = lowerHeaders.indexOf("content-transfer-encoding");
            isBase64Encoding = (encodingIndex!=-1 && lowerHeaders.indexOf("base64",encodingIndex)!=-1);
        }
        isNestedMultipartPresent = (multipartConf.isNestedMultipartPresent() == null)?MultipartUtil.isNestedMultipartPresent(headers):multipartConf.isNestedMultipartPresent();
        isFilePresentInPart = multipartConf.isFilePresentInPart(headers);
        // For every other multipart type, filename stays null.
        if(multipartType == MultipartType.FORM_DATA) {
            filename = getFilenameFromHeader(headers);
        }
    }

    protected void writeBodyToFile(OutputStream outputStream) throws MultipartStream.MalformedStreamException, IOException {
        // With doEncode set to false, the commons-codec stream decodes base64 as it is written.
        // Closing it finishes the decoding and also closes the caller's outputStream.
        OutputStream tempOutputStream = isBase64Encoding ? new Base64OutputStream(outputStream, false) : outputStream;
        readBody(tempOutputStream);
        tempOutputStream.flush();
        tempOutputStream.close();
    }

    protected String getFilenameFromHeader(String sourceData) {
        return multipartConf.fetchFileName(sourceData);
    }

    /**
     * Consumes the body, so the part cannot be read again afterwards. The decoded bytes become
     * text in the platform default charset before fetchFileName searches them.
     */
    protected String getFileNameFromBody() throws IOException {
        try (ByteArrayOutputStream finalOutStream = new ByteArrayOutputStream()) {
            writeBodyToFile(finalOutStream);
            String metaData = new String(finalOutStream.toByteArray());
            return multipartConf.fetchFileName(metaData);
        }

    }

    private void readBody(OutputStream outStream) throws MultipartStream.MalformedStreamException, IOException {
        multipartStream.readBodyData(outStream);
    }

    protected void discardBody() throws MultipartStream.MalformedStreamException, IOException {
        multipartStream.discardBodyData();

    }

    protected void writeToTempFile(File tempFile) throws IOException {
        try (OutputStream outStream = new FileOutputStream(tempFile)) {
            readBody(outStream);
            outStream.flush();
        }
    }

}
