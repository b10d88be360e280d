/*
 * Splits a live byte stream of multipart content into one temp file per part while the bytes are
 * still arriving, then hands each finished file to a MultipartParser. A state machine driven by
 * write() first drops everything before the first boundary. It then copies part bytes to the
 * current file, holding any partial boundary match aside until it is resolved. After each full
 * boundary it checks whether "--" follows, which marks the final part. Every file is written as a
 * small multipart document of its own: it opens with the boundary and ends with a closing
 * boundary. Parser results accumulate, so the first restricted file stops the stream with
 * MultipartBlockedException. Once the closing boundary has been seen, every later write throws
 * MultipartEndedException.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart;

import com.calvodex.dsp.casb.gateway.parser.shadowfile.multipart.parser.MultipartParser;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.MultipartUtil;
import com.calvodex.dsp.casb.gateway.utils.TTLOutputStream;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class which helps slice a byte-stream containing multipart HTTP content into individual files.
 * Takes in the content type and a supplier of the slice files as the input.
 */
public class MultipartLiveSlicer {
    private static final Logger LOGGER = Logger.getLogger(MultipartLiveSlicer.class.getName());
    /**
     * Written with BOUNDARY_PADDING after a boundary that ends a non-final part, so the boundary
     * already in the file becomes a closing one.
     */
    private static final byte[] CRLF = "\r\n".getBytes();
    /**
     * Serves as the "--" suffix that marks the closing boundary, both when detecting it in the
     * stream and when appending a synthetic one.
     */
    private static final byte[] BOUNDARY_PADDING = "--".getBytes();
    /**
     * The byte pattern searched for: "--" followed by the delimiter. For delimiter "xyz" this is
     * the 5 bytes "--xyz".
     */
    private final byte[] fullBoundary;
    private State currentState;
    /**
     * Counts the bytes of the current pattern matched so far. It indexes fullBoundary in the start
     * and search states and BOUNDARY_PADDING in CHECK_END_OF_MULTIPART, and is reset to 0 on every
     * state change.
     */
    private int searchindex;
    /**
     * Holds the bytes of a partial boundary match so they can still be written as ordinary content
     * if the match fails.
     */
    private byte[] boundaryBuffer;
    /**
     * Null before the first boundary and after close(). setNewOutFile uses this to tell whether
     * there is a finished file to process.
     */
    private OutputStream currentOutput;
    private File currentFile;
    private Supplier<File> tempFileSupplier;
    private MultipartParser multipartParser;

    /**
     * MULTIPART_END_FOUND only lasts while the closing boundary is handled in
     * handleCheckEndOfMultipart, which then moves on to MULTIPART_ENDED.
     */
    private enum State {
        MULTIPART_START,
        LOOKING_FOR_BOUNDARY,
        CHECK_END_OF_MULTIPART,
        MULTIPART_END_FOUND,
        MULTIPART_ENDED;
    }

    /**
     * Extends IOException so that these signals can travel through OutputStream.write in the
     * wrapping stream.
     */
    public static class MultipartException extends IOException {
        public MultipartException(String message) {
            super(message);
        }

        public static class MultipartEndedException extends MultipartException {
            public MultipartEndedException(String message) {
                super(message);
            }
        }

        public static class MultipartBlockedException extends MultipartException {
            public MultipartBlockedException(String message) {
                super(message);
            }
        }
    }

    /**
     * Protected so that only classes in this package, such as MultipartManager, can build a
     * slicer.
     */
    protected static MultipartLiveSlicer getInstance(String contentType, MultipartParser multipartParser, Supplier<File> tempFileSupplier) {
        return new MultipartLiveSlicer(contentType, multipartParser, tempFileSupplier);
    }

    private MultipartLiveSlicer(String contentType, MultipartParser multipartParser, Supplier<File> tempFileSupplier) {
        String delimiter = MultipartUtil.getDelimiterFromContentType(contentType);
        this.fullBoundary = ("--" + delimiter).getBytes();
        this.multipartParser = multipartParser;
        this.tempFileSupplier = tempFileSupplier;

        this.currentState = State.MULTIPART_START;
        this.searchindex = 0;
        // Sized to the full boundary, since a partial match can never be longer than that.
        this.boundaryBuffer = new byte[fullBoundary.length];
    }

    public void write(final int value) throws IOException, MultipartException {
        processWriteByte(value);
    }


    /**
     * Moves one byte through the state machine; what the byte does depends only on currentState
     * and searchindex.
     */
    private void processWriteByte(final int value) throws IOException, MultipartException {
        switch (currentState) {
            case MULTIPART_START:
                handleMultipartStart(value);
                break;
            case LOOKING_FOR_BOUNDARY:
                handleLookingForBoundary(value);
                break;
            case CHECK_END_OF_MULTIPART:
                handleCheckEndOfMultipart(value);
                break;
            case MULTIPART_END_FOUND:
                multiPartEndFound(); // closing boundary is found
                break;
            case MULTIPART_ENDED:
                throw new MultipartException.MultipartEndedException("Multipart ended");
            default:
                throw new IllegalStateException("Unexpected state: " + currentState);
        }
    }

    /**
     * Finishes the previous file before opening the next one. The output is closed before parsing
     * so that all buffered bytes are on disk when the parser reads the file. If the parser reports
     * blocked content, the exception is thrown before a new file is created.
     */
    private void setNewOutFile() throws IOException, MultipartException {
        if (currentOutput != null) {
            writeMockBoundary();
            this.close();
            processCurrentFile();
        }
        createNewOutFile();
    }

    /**
     * By the time this runs the file already ends with fullBoundary, so appending "--\r\n" turns,
     * for example, "...--xyz" into "...--xyz--\r\n", a valid closing delimiter.
     */
    private void writeMockBoundary() throws IOException {
        currentOutput.write(BOUNDARY_PADDING);
        currentOutput.write(CRLF);
    }

    private void createNewOutFile() throws IOException {
        currentFile = tempFileSupplier.get();
        currentOutput = TTLOutputStream.getBufferedFileOutputStream(currentFile);
        // Each file starts with the boundary so that the parser's preamble skip finds its first
        // part at once.
        currentOutput.write(fullBoundary);
    }

    /**
     * The restricted flag in the parser stays set once raised, so after one blocked part every
     * later check throws as well.
     */
    private void processCurrentFile() throws IOException, MultipartException.MultipartBlockedException {
        multipartParser.parseFile(currentFile);
        if (multipartParser.hasRestrictedFile()) {
            throw new MultipartException.MultipartBlockedException("Detected restricted content");
        }
    }

    /**
     * Matches the opening boundary byte by byte. Bytes before it are never written anywhere.
     */
    private void handleMultipartStart(final int value) throws IOException, MultipartException {
        if (fullBoundary[searchindex] == value) {
            searchindex++;
            if (searchindex == fullBoundary.length) {
                searchindex = 0;
                currentState = State.LOOKING_FOR_BOUNDARY;
                setNewOutFile();
            }
        } else {
            searchindex = 0;
        }
    }

    private void handleLookingForBoundary(final int value) throws IOException {
        if (fullBoundary[searchindex] == value) {
            boundaryBuffer[searchindex] = (byte) value;
            searchindex++;
            if (searchindex == fullBoundary.length) {
                // A full boundary is written to the current file because it becomes that file's
                // terminating boundary. Whether it closes the part or the whole stream is decided
                // by the next bytes.
                currentOutput.write(boundaryBuffer, 0, searchindex);
                searchindex = 0;
                currentState = State.CHECK_END_OF_MULTIPART;
            }
        } else {
            // On a mismatch, the held-back partial match and then the current byte are written as
            // ordinary content. For boundary "--xyz" and input "--xq", "--x" is flushed first and
            // then "q".
            currentOutput.write(boundaryBuffer, 0, searchindex);
            searchindex = 0;
            currentOutput.write(value);
        }
    }

    private void handleCheckEndOfMultipart(final int value) throws IOException, MultipartException {
        // Checks for the "--" that follows a final boundary. With delimiter "xyz", "--xyz--" ends
        // the whole stream.
        if (value == BOUNDARY_PADDING[searchindex]) {
            searchindex++;
            currentOutput.write(value);
            if (searchindex == BOUNDARY_PADDING.length) {
                currentState = State.MULTIPART_END_FOUND;
                multiPartEndFound();
                currentState = State.MULTIPART_ENDED;
                // The final file needs no synthetic closing: its last bytes are the real "--xyz--"
                // written above. It was closed first and is parsed only now.
                processCurrentFile();
                // Even a normal end is reported as an exception, so callers learn that no further
                // bytes will be accepted.
                throw new MultipartException.MultipartEndedException("Multipart ended");
            }
        } else {
            // Any byte other than "-" right after a boundary starts a new part. The old file is
            // finished and parsed, and the byte becomes the first content byte of the new file,
            // after its opening boundary.
            setNewOutFile();
            currentOutput.write(value);
            searchindex = 0;
            currentState = State.LOOKING_FOR_BOUNDARY;
        }
    }

    /**
     * Logs a failure to close instead of throwing it, so the move to MULTIPART_ENDED and the final
     * parse still happen.
     */
    private void multiPartEndFound() {
        try {
            this.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error closing outputStream - {0} - Reason : {1}", new String[]{this.toString(), CasbCommonUtils.getExceptionLogMessage(e)});
        }
    }

    public void flush() throws IOException {
        if (currentOutput != null) {
            currentOutput.flush();
        }
    }

    /**
     * Setting the field to null makes a repeated close() do nothing.
     */
    public void close() throws IOException {
        if (currentOutput != null) {
            currentOutput.flush();
            currentOutput.close();
            currentOutput = null;
        }
    }

    @Override
    public String toString() {
        return "MultipartLiveSlicer [fullBoundary=" + new String(fullBoundary) + ", currentState=" + currentState + ", currentFile=" + currentFile + "]";
    }
}
