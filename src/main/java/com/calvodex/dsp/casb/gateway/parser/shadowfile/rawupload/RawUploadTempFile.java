/*
 * Holds one chunk of a raw upload, stored in its own temp file, together with the byte offset and
 * length the request declared for it. Bytes are written through a lazily opened stream. Once that
 * stream is closed, updateFileProperties compares the bytes on disk with the declared length and
 * records where the chunk ends, which the manager uses to chain chunks together.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.rawupload;

import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.gateway.utils.TTLOutputStream;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RawUploadTempFile {
	private static final Logger LOGGER = Logger.getLogger(RawUploadTempFile.class.getSimpleName());
	static String tempFileDir = CasbPath.shadowFilesTempFolder;

	public File tempFile = null;

	public long offset;
	public long tempFileLength;
	public long contentLength;
	public long expectedFinalFileLength;
	public boolean isValid = false;

	private OutputStream outStreamTemp;

	/**
	 * Starts at 1 and is shared by all instances, so each temp file name in this process gets a
	 * distinct prefix, e.g. "1_7_report.pdf".
	 */
	private static AtomicLong tempFileCounter = new AtomicLong(1);

	public RawUploadTempFile(String filename, Long offset, Long contentLength) {
		String tempFileName = Long.toString(tempFileCounter.getAndIncrement()) + "_" + filename;
		tempFile = new File(tempFileDir + tempFileName);
		this.offset = offset;
		this.contentLength = contentLength;
	}

	public Long tempFileLength() {
		return tempFile.length();
	}

	public String fileName() {
		return tempFile.getName();
	}

	public Long getExpectedFileLength() {
		return expectedFinalFileLength;
	}

	public Long getOffset() {
		return offset;
	}

	public OutputStream getOutputStream() throws FileNotFoundException {
		// Opened on first use and then reused; closeTempOutStream sets it to null, so the next
		// call opens a new stream.
		if (outStreamTemp == null) {
			outStreamTemp = TTLOutputStream.getBufferedFileOutputStream(tempFile);
		}
		return outStreamTemp;
	}

	public void closeTempOutStream() {
		try {
			if (outStreamTemp != null) {
				outStreamTemp.close();
				outStreamTemp = null;
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "ShadowFile - Error while closing FileOutputStream - {0} - {1}",
					new String[] {this.toString(), CasbCommonUtils.getExceptionLogMessage(e)});
		}
	}

	/**
	 * Call only after the stream is closed, so buffered bytes are on disk. Example: offset 100 and
	 * contentLength 50 give an end of 150, valid only if the file holds exactly 50 bytes.
	 */
	public void updateFileProperties() {
		tempFileLength = tempFileLength();
		expectedFinalFileLength = offset + contentLength;
		isValid = tempFileLength == contentLength;
	}

	@Override
	public String toString() {
		// addExact throws ArithmeticException on overflow instead of wrapping.
		return tempFile.getName() + " - <" + offset + "-" + Math.addExact(offset, contentLength) + ">";
	}

}
