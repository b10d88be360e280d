/*
 * Collects the file names, size and classification text for one flow. Names are kept in a HashSet,
 * so duplicates collapse and their order is not defined.
 */
package com.calvodex.dsp.casb.gateway.db;

import java.util.Arrays;
import java.util.HashSet;

public class UploadedFileDetails {
    private HashSet<String> uploaded_fileName = new HashSet<>();

    private Boolean multipleFileUpload = Boolean.FALSE;

    private Long fileSize = null;

    private String fileClassifications = null;

    /**
     * The constructor is private, so instances come only from getInstance. That method ignores its
     * FlowRequest argument and returns a new, empty object on every call.
     */
    private UploadedFileDetails() {
    }

    public static UploadedFileDetails getInstance(FlowRequest f) {
        return new UploadedFileDetails();
    }

    public void setUploadFileName(String uploaded_fileName) {
        // Several names come joined with "CP_DELIMITER" (FileNameParser), and each part is added
        // as is, without trimming. "a.txtCP_DELIMITERb.txt" adds two names.
        this.uploaded_fileName.addAll(Arrays.asList(uploaded_fileName.split("CP_DELIMITER")));
    }

    /**
     * Download names go into the same set as upload names, so getFileName reports both together.
     * Unlike setUploadFileName, the name is not split.
     */
    public void setDownloadFileName(String downloaded_fileName) {
        this.uploaded_fileName.add(downloaded_fileName);
    }

    public void enableMultiFileUpload() {
        this.multipleFileUpload = Boolean.TRUE;
    }

    public Boolean isMultiFileUpload() {
        return this.multipleFileUpload;
    }

    /**
     * The set's toString with the brackets removed, so {"a.txt", "b.txt"} becomes "a.txt, b.txt"
     * in hash order. Brackets inside names are stripped too, and an empty set returns null.
     */
    public String getFileName() {
        if (this.uploaded_fileName.isEmpty()) {
            return null;
        }
        return this.uploaded_fileName.toString().replace("[", "").replace("]", "");
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getFileSize() {
        return this.fileSize;
    }

    public void setFileClassifications(String fileClassifications) {
        this.fileClassifications = fileClassifications;
    }

    public String getFileClassifications() {
        return this.fileClassifications;
    }
}
