/*
 * Builds the objects needed for one multipart request and wires them together. Bytes written to
 * the stream from getMultipartLiveStream go one at a time into the slicer, which cuts the stream
 * into part files taken from the temp warehouse. The slicer passes each part file to the shared
 * parser, which writes extracted file bodies into the final warehouse and classifies them. The
 * parser is created first because the slicer holds it. The remaining methods report the parser's
 * accumulated results, and cleanUp closes the stream and purges both warehouses.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.parser.MultipartConf;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.parser.MultipartParser;
import com.calvodex.dsp.casb.gateway.riskAnalysis.FileClassifier;
import com.calvodex.dsp.casb.gateway.utils.FileWarehouse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MultipartManager {
    private static final Logger LOGGER = Logger.getLogger(MultipartManager.class.getName());
    /**
     * Name prefix for the per-part temp files that the slicer writes.
     */
    private static final String FILENAME_PREFIX = "SFCLive";
    MultipartLiveStream multipartLiveStream;
    MultipartLiveSlicer multipartLiveSlicer;
    MultipartParser multipartParser;
    /**
     * Supplies the per-part files cut out of the live stream.
     */
    private FileWarehouse tempFileWarehouse = new FileWarehouse(CasbPath.shadowFilesTempFolder,FILENAME_PREFIX);
    /**
     * Receives the file bodies that the parser extracts and classifies.
     */
    private FileWarehouse finalFileWarehouse = new FileWarehouse(CasbPath.shadowFilesFinalFolder);

    public MultipartManager(String contentType, MultipartConf multipartconf) {
        multipartParser = MultipartParser.init(contentType, multipartconf, finalFileWarehouse.getFileCreator());
        multipartLiveSlicer = MultipartLiveSlicer.getInstance(contentType,multipartParser,tempFileWarehouse.getFileSupplier());
        multipartLiveStream = new MultipartLiveStream();
    }

    /**
     * Callers write the raw multipart body here; slicer exceptions such as MultipartEndedException
     * or MultipartBlockedException surface from its write calls.
     */
    public OutputStream getMultipartLiveStream() {
        return multipartLiveStream;
    }

    public List<File> getAllTempFiles() {
        return tempFileWarehouse.getAllFiles();
    }

    public List<File> getAllFinalFiles() {
        return finalFileWarehouse.getAllFiles();
    }

    public List<String> getAllClassifications() {
        return multipartParser.getClassificationInfoList()
                .stream()
                .map(FileClassifier.ClassificationInfo::getClassification)
                .collect(Collectors.toList());
    }

    public String getAllClassificationAsString() {
        String classifications = getAllClassifications().toString();
        // Drops the brackets of List.toString, so the list [A, B] gives "A, B" and an empty list
        // gives "".
        return classifications.substring(1,classifications.length()-1); // strip the surrounding list brackets
    }

    /**
     * Sum of the lengths of every extracted file body, including bodies from nested multiparts.
     */
    public Long getTotalSize() {
        return multipartParser.multipartFileSize;
    }

    public boolean isActualFileUpload() {
        return multipartParser.isActualFileUpload;
    }

    /**
     * Returns the parser's own set, so changes made by the caller are seen by the parser.
     */
    public Set<String> getFilterTags() {
        return multipartParser.filterTags;
    }
    
    public void addFilterTag(String filterTag) {
    	multipartParser.filterTags.add(filterTag);
    }

    public boolean isMultipartClassificationBlocked() {
        return multipartParser.hasRestrictedFile();
    }

    public void cleanUp() throws IOException {
    	// Closed first so that an open part file is flushed and closed before the warehouses purge
    	// their files.
    	multipartLiveStream.close();
        tempFileWarehouse.purgeAllFiles();
        finalFileWarehouse.purgeAllFiles();
    }

    @Override
    public String toString() {
        return "MultipartManager [tempFileWarehouseSize=" + tempFileWarehouse.getAllFiles().size() + ", finalFileWarehouseSize=" + finalFileWarehouse.getAllFiles().size() + ", multipartLiveSlicer=" + multipartLiveSlicer.toString() + "]";
    }

    /**
     * Adapts the slicer's one-byte write to OutputStream so the manager can be used as an ordinary
     * stream target.
     */
    private class MultipartLiveStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            multipartLiveSlicer.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            // Each byte is passed one at a time. If the slicer throws partway through an array,
            // the bytes after that point are never processed.
            for (byte c : b) {
                multipartLiveSlicer.write(c);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Covers indices off through off+len-1. For example, off 2 and len 3 sends b[2], b[3]
            // and b[4].
            for (int i=off; i < off+len; i++) {
                multipartLiveSlicer.write(b[i]);
            }
        }

        @Override
        public void flush() throws IOException {
            multipartLiveSlicer.flush();
        }

        @Override
        public void close() throws IOException {
            multipartLiveSlicer.close();
        }
    }
}
