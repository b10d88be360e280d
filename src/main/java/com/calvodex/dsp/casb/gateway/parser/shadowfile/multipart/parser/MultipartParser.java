/*
 * Parses one complete multipart file with commons-fileupload's MultipartStream and classifies each
 * extracted file body with FileClassifier. Form-data writes every file-bearing part to its own
 * final file. Related and mixed-related use one part to pick the target file and write the next
 * file-bearing part into it. Mixed copies each nested-multipart part to a temp file and merges the
 * results of a child parser run on it. Size, upload flag, classifications and the block flag
 * accumulate over every parseFile call on one instance, which is how the slicer's per-part files
 * add up to one result.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.parser;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.MultipartUtil;
import com.calvodex.dsp.casb.gateway.riskAnalysis.FileClassifier;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.fileupload.MultipartStream;

public class MultipartParser {
    private static final Logger LOGGER = Logger.getLogger(MultipartParser.class.getSimpleName());
    /**
     * Static, so temp file numbers are unique across every parser instance in the JVM.
     */
    private static final AtomicLong TEMPFILE_ID_GENERATOR = new AtomicLong();
    private String delimiter;
    /**
     * Set from a part that names the file and consumed, then cleared, by the next file-bearing
     * part.
     */
    private File finalFileForRelated;
    private MultipartConf multipartConf;
    private MultipartType multipartType;
    /**
     * Public and mutable; MultipartManager reads these fields directly.
     */
    public Long multipartFileSize = 0L;
    public boolean isActualFileUpload = false;
    /**
     * A LinkedHashSet, so tags keep their insertion order and duplicates are ignored. This class
     * only exposes the set and never adds to it.
     */
    public Set<String> filterTags = new LinkedHashSet<>();
    private Function<String, File> finalFileSupplier;
    private List<FileClassifier.ClassificationInfo> classificationInfoList = new ArrayList<>();
    private boolean isMultipartClassificationBlocked = false; // Multipart Classification Blocked flag

    public static MultipartParser init(String contentType, MultipartConf multipartconf, Function<String, File> finalFileSupplier) {
        final String delimiter = MultipartUtil.getDelimiterFromContentType(contentType);
        MultipartType multipartType = MultipartType.getFromContentType(contentType);
        // A content type that MultipartType does not recognise is parsed as form-data.
        multipartType = multipartType == null ? MultipartType.FORM_DATA : multipartType;
        return new MultipartParser(delimiter, multipartType, multipartconf, finalFileSupplier);
    }

    private static MultipartParser initNestedMultipart(File tempFile, MultipartConf multipartconf, Function<String, File> finalFileSupplier) throws IOException {
        // The nested content type is read from the temp file itself, not from the outer request.
        String contentType = MultipartUtil.getNestedContentTypeFromFile(tempFile);
        MultipartType type = MultipartType.getFromContentType(contentType);
        type = type == null ? MultipartType.RELATED : type; // Unrecognised nested content type defaults to RELATED
        MultipartConf innerMultiConf;
        // Mixed-related parts get a conf with the nested flag set to false. Other types reuse the
        // caller's conf unchanged.
        if (type.equals(MultipartType.MIXED_RELATED)) {
            innerMultiConf = MultipartConf.getNestedMixedRelatedConf(multipartconf);
        } else {
            innerMultiConf = multipartconf; 
        }
        String delimiter = MultipartUtil.getDelimiterFromContentType(contentType);
        return new MultipartParser(delimiter, type, innerMultiConf, finalFileSupplier);
    }

    private MultipartParser(String delimiter, MultipartType multipartType, MultipartConf multipartConf, Function<String, File> finalFileSupplier) {
        this.delimiter = delimiter;
        this.multipartType = multipartType;
        this.multipartConf = multipartConf;
        this.finalFileSupplier = finalFileSupplier;
    }

    public void parseFile(File file) throws IOException {
        try (InputStream inStream = new FileInputStream(file)) {
        	// Stream for processing MultipartStream delineated files.
            MultipartStream multipartStream = new MultipartStream(inStream, delimiter.getBytes(), 4096, null);
            readData(multipartStream);
        }
    }

    private boolean readData(MultipartStream multipartStream) {
        try {
            // Returns false when no first boundary is found, in which case no part is read.
            boolean nextPart = multipartStream.skipPreamble();
            while (nextPart) {
                MultipartPart part = new MultipartPart(multipartStream, multipartConf, multipartType);
                switch (multipartType) {
                    case FORM_DATA:
                        parseFormDataMultipart(part);
                        break;
                    case RELATED:
                    case MIXED_RELATED:
                        parseRelatedMultipart(part);
                        break;
                    case MIXED:
                        parseMixedMultipart(part);
                        break;
                    default:
                        break;
                }
                // Returns true while more parts follow and false once the closing delimiter is
                // reached.
                nextPart = multipartStream.readBoundary();
            }
            return true;
        } catch (Exception e) {
        	 LOGGER.log(Level.SEVERE, "MultipartParser - Error while parsing multipart data - {0} - Reason : {1}", new String[]{this.toString(),CasbCommonUtils.getExceptionLogMessage(e)});
            return false;
        }
    }
    
    private File getFinalOutputFile(final String filename) {
        return finalFileSupplier.apply(filename);
    }

    /**
     * The file name is the temp-folder path with the next counter value appended. For example,
     * counter value 7 gives that path followed by "7".
     */
    private static File createTempFile() {
        return new File(CasbPath.shadowFilesTempFolder + TEMPFILE_ID_GENERATOR.incrementAndGet());
    }

    private void parseFormDataMultipart(final MultipartPart part) throws IOException {
        // The supplier is called for every part, including parts whose body is then discarded.
        File outFile = getFinalOutputFile(part.filename);
        if (part.isFilePresentInPart) {
            try (OutputStream outputStream = Files.newOutputStream(outFile.toPath())) {
                part.writeBodyToFile(outputStream);
                final long outFileLength = outFile.length();
                multipartFileSize += outFileLength;
                isActualFileUpload = true;
                generateAndSaveReport(outFile);
            }
        } else {
            part.discardBody();
        }
    }

    private void parseRelatedMultipart(final MultipartPart part) throws IOException {
        // A part carrying a file goes into the pending target. Any other part, or a file part that
        // arrives with no target pending, instead sets the target from the filename found in its
        // own body.
        if (part.isFilePresentInPart && finalFileForRelated != null) {
        	try (OutputStream outputStream = Files.newOutputStream(finalFileForRelated.toPath())) {
                part.writeBodyToFile(outputStream);
                final long outFileLength = finalFileForRelated.length();
                multipartFileSize += outFileLength;
                isActualFileUpload = true;
                generateAndSaveReport(finalFileForRelated);
                finalFileForRelated = null;
            }
        } else {
            finalFileForRelated = getFinalOutputFile(part.getFileNameFromBody());
        }
    }

    private void parseMixedMultipart(final MultipartPart part) throws IOException {
        if (part.isNestedMultipartPresent) {
            File newfile = createTempFile();
            // Copies the part to a temp file because the child parser needs a file it can read
            // twice: once for the content type and once for the parts.
            part.writeToTempFile(newfile);
            MultipartParser nestedMultipart = null;
            try {
                nestedMultipart = initNestedMultipart(newfile, part.multipartConf, finalFileSupplier);
                // The child shares finalFileSupplier, so its extracted files land in the same
                // final store as the parent's.
                nestedMultipart.parseFile(newfile);
                // Merges the child's results into this parser. The flags are OR-ed, so a true from
                // either side stays true.
                this.classificationInfoList.addAll(nestedMultipart.getClassificationInfoList());
                this.multipartFileSize += nestedMultipart.multipartFileSize;
                this.isActualFileUpload |= nestedMultipart.isActualFileUpload;
                this.isMultipartClassificationBlocked |= nestedMultipart.isMultipartClassificationBlocked;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "MultipartParser - Error while parsing nested multipart - {0} - Reason : {1}", new String[]{this.toString(),CasbCommonUtils.getExceptionLogMessage(e)});
            } finally {
                // The temp file is deleted whether or not the nested parse succeeded. A failure is
                // only logged.
                newfile.delete();
            }
        } else {
            part.discardBody();
        }
    }

    private void generateAndSaveReport(File file) {
        FileClassifier.ClassificationInfo classificationInfo = FileClassifier.getCustomProperty(file.getPath(), file.length());
        classificationInfoList.add(classificationInfo);
        // OR-ed, so one blocked classification marks the whole multipart as blocked for the life
        // of this parser.
        this.isMultipartClassificationBlocked |= classificationInfo.isBlockedClassification();
    }
    
    public boolean hasRestrictedFile() {
        return this.isMultipartClassificationBlocked;
    }
    
    /**
     * Returns the internal list itself, not a copy.
     */
    public List<FileClassifier.ClassificationInfo> getClassificationInfoList() {
        return classificationInfoList;
    }

    @Override
    public String toString() {
        return "MultipartParser [delimiter=" + delimiter + ", multipartType=" + multipartType + "]";
    }
}
