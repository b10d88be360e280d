/*
 * Tracks one uploaded file that is shadowed from a session. It names a final file after a
 * per-process counter and the uploaded file name. It then sets up either a MultipartManager or a
 * RawUploadTempFileManager, depending on whether the upload action is multipart. Later calls pick
 * the matching parser through initParser and finish with rawUploadCleanUp or multipartCleanup,
 * which record size and classification on the session's UploadedFileDetails and set the blocked
 * flag. The constructor sets only one of the two managers, so each cleanup method fits one kind of
 * upload; purge releases what remains.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.obj;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.db.UploadedFileDetails;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.DefaultShadowFileParser;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.MultipartShadowFileParser;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileCorrMatcher;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileParser;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileUploadActionParams;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.MultipartManager;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.rawupload.RawUploadTempFileManager;
import com.calvodex.dsp.casb.gateway.riskAnalysis.FileClassifier;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShadowFile {

    private static final Logger LOGGER = Logger.getLogger(ShadowFile.class.getSimpleName());
    /**
     * Shared by all instances; incrementAndGet makes the first ID 1 and keeps IDs distinct across
     * threads.
     */
    private static AtomicLong shadowFileIDGenerator = new AtomicLong();

    private Long shadowFileID;
    private String finalFileName;
    private File finalFile;

    private ShadowFileUploadActionParams shadowActionParams;

    private ShadowFileCorrMatcher.ShadowFileCorrMatcherEntry corrEntry;

    private ShadowFileParser parser;

    private boolean isShadowFileClassificationBlocked = false;

    private boolean uploadProcessCompleted = false;
    public boolean gotUploadId = false;

    public UploadedFileDetails uploadedFileDetails;
    public MultipartManager multipartManager;
    public RawUploadTempFileManager rawUploadTempFileManager;

    public static ShadowFile getInstance(Session flow, ShadowFileUploadActionParams shadowActionParams) {
        return new ShadowFile(flow, shadowActionParams);
    }

    /**
     * The name must be set before finalFile is built from it. finalFile must exist before the
     * upload manager, because the raw manager appends its merged chunks to that file.
     */
    private ShadowFile(Session flow, ShadowFileUploadActionParams shadowActionParams) {

        shadowFileID = shadowFileIDGenerator.incrementAndGet();
        this.shadowActionParams = shadowActionParams;
        uploadedFileDetails = flow.uploadedFileDetails();
        initializeFileName(flow);
        finalFile = new File(getFilePath(flow, CasbPath.shadowFilesFinalFolder));
        initializeUploadManager(flow);

    }

    private void initializeUploadManager(Session flow){
        if (shadowActionParams.isMultipart()) {
            String contentType = flow.get_request_header("Content-Type");
            multipartManager = new MultipartManager(contentType, shadowActionParams.getMultiPartConf());
        } else {
            rawUploadTempFileManager = RawUploadTempFileManager.init(finalFile, shadowActionParams);
        }
    }

    private String getFilePath(Session flow, String folderPath) {
        return folderPath + getFileName(flow);
    }

    private String getFileName(Session flow) {
        if (finalFileName == null) {
            initializeFileName(flow);
        }

        return finalFileName;
    }

    private void initializeFileName(Session flow) {
        // Example: ID 7 with uploaded name "docs/report.pdf" gives "7_report.pdf". Without upload
        // details the name is "7_TempFile", and a null file name yields "7_null" through string
        // concatenation.
        String fileNameLocal = (flow.uploadedFileDetails() != null) ? flow.uploadedFileDetails().getFileName() : "TempFile";
        finalFileName = shadowFileID.toString() + "_" + lastPathComponent(fileNameLocal);
    }

    private static String lastPathComponent(String name) {
        // Keeps only the last element of the path, so directory parts of the uploaded name do not
        // reach the path built from the folder.
        return (name == null) ? null : new File(name).getName();
    }

    public void initParser() {
        // Creates the parser once; later calls keep the existing one until purge resets it to
        // null.
        if (parser == null) {
            parser = (shadowActionParams.isMultipart()) ? new MultipartShadowFileParser() : new DefaultShadowFileParser();
        }
    }

    public ShadowFileParser getParser() {
        return parser;
    }

    public String getFileName() {
        return finalFileName;
    }

    public boolean isUploadProcessCompleted() {
        return uploadProcessCompleted;
    }

    public ShadowFileUploadActionParams getShadowActionParams() {
        return shadowActionParams;
    }

    public boolean isShadowFileClassificationBlocked() {
        return isShadowFileClassificationBlocked;
    }

    public ShadowFileCorrMatcher.ShadowFileCorrMatcherEntry getCorrelationEntry() {
        return corrEntry;
    }

    public void setCorrelationEntry(ShadowFileCorrMatcher.ShadowFileCorrMatcherEntry corrEntry) {
        this.corrEntry = corrEntry;
    }

    /**
     * For raw uploads only, because rawUploadTempFileManager is used without a null check. A
     * correlated upload is merged only once its entry reports readyToMerge, and before that the
     * entry is removed from the matcher and its upload ID is blacklisted. The merged final file is
     * deleted right after classification, so only the size, the classification and the block flag
     * outlive this call.
     */
    public void rawUploadCleanUp() {
        clearCorrelationEntries();
        if (!isCorrelationPresent() || corrEntry.readyToMerge) {
            if (!uploadProcessCompleted) {
                rawUploadTempFileManager.mergeTempFiles();
                setRawFileDetails();
                checkAndSetBlock();
                rawUploadTempFileManager.deleteRawUploadFiles();
                // Inside this branch a present entry is always readyToMerge, so the flag becomes
                // true. Without an entry it keeps its false value, and a later call merges again.
                uploadProcessCompleted = isCorrelationPresent() ? corrEntry.readyToMerge : uploadProcessCompleted;
            }
        }
    }

    private void clearCorrelationEntries() {
        if (isCorrelationPresent() && corrEntry.readyToMerge) {
            ShadowFileCorrMatcher.removeFromList(corrEntry);
            ShadowFileCorrMatcher.addToBlackList(corrEntry.uploadID);
        }
    }

    private boolean isCorrelationPresent() {
        return corrEntry != null;
    }

    private void setRawFileDetails(){
        // File.length returns 0 when no file exists. That happens when no gapless chain of chunks
        // was found or when the merge failed and deleted the file.
        Long fileSize = finalFile.length();
        uploadedFileDetails.setFileSize(fileSize);
        uploadedFileDetails.setFileClassifications(FileClassifier.getCustomProperty(finalFile.getPath(), fileSize).getClassification());
    }

    private void checkAndSetBlock() {
        // Only this line raises the flag; nothing in this class clears it.
        if (FileClassifier.isRestrictedClassification(uploadedFileDetails.getFileClassifications())) {
            isShadowFileClassificationBlocked = true;
        }
    }

    /**
     * Details and the block flag are read from the manager before cleanUp runs. Any exception is
     * logged and swallowed, and a failure before the completion flag leaves uploadProcessCompleted
     * false and applies no filter tags.
     */
    public void multipartCleanup(Session flow){
        try {
            setMultipartFileDetails();
            isShadowFileClassificationBlocked = multipartManager.isMultipartClassificationBlocked();
            multipartManager.cleanUp();
            uploadProcessCompleted = true;
            applyFilterTags(flow);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error during multipart cleanup",e);
        }
    }

    private void setMultipartFileDetails(){
        uploadedFileDetails.setFileClassifications(multipartManager.getAllClassificationAsString());
        uploadedFileDetails.setFileSize(multipartManager.getTotalSize());
    }

    private void applyFilterTags(Session flow){
        // An upload that carries no actual file gets no tags, and its session is marked as not
        // long-term data.
        if (multipartManager.isActualFileUpload()) {
            multipartManager.getFilterTags().forEach(flow::tagFilter);
        } else {
            flow.setIsLongTermData(false);
        }
    }

    /**
     * Does not call multipartManager.cleanUp; it only drops the reference. The raw purge deletes
     * every temp file and the final file, then empties the chunk map.
     */
    public void purge() {
        // multipart uploads have no raw upload manager
        if (rawUploadTempFileManager != null) {
            rawUploadTempFileManager.purgeAll();
        }
        parser = null;
        multipartManager = null;
    }
}
