/*
 * Collects the chunks of one raw upload, one temp file per request, and assembles them into the
 * final file. mergeTempFiles closes every chunk and keeps those whose size matches their declared
 * length. It then looks for a contiguous run that starts at offset 0 and ends where the last chunk
 * in sort order ends. If such a run exists, its chunks are appended to the final file in order,
 * and deleteRawUploadFiles and purgeAll later remove the temp files and the final file.
 */
package com.calvodex.dsp.casb.gateway.parser.shadowfile.rawupload;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.ShadowFileUploadActionParams;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.ContentRange;
import com.calvodex.dsp.casb.gateway.parser.shadowfile.util.ShadowFileUtil;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FileUtils;

public class RawUploadTempFileManager {
	private static final Logger LOGGER = Logger.getLogger(RawUploadTempFileManager.class.getSimpleName());

	/**
	 * Keyed by the hex hash code of the request object, so requests with equal hash codes share
	 * one chunk.
	 */
	public ConcurrentHashMap<String, RawUploadTempFile> rawUploadTempFiles = new ConcurrentHashMap<>();

	private File finalFile;

	ShadowFileUploadActionParams shadowActionParams = null; 

	public static RawUploadTempFileManager init(File finalFile, ShadowFileUploadActionParams params) {
		return new RawUploadTempFileManager(finalFile, params);
	}
	
	private RawUploadTempFileManager(File finalFile, ShadowFileUploadActionParams params) {
		this.finalFile = finalFile;
		this.shadowActionParams = params;
	}

	public RawUploadTempFile getTempFile(Session flow) {
		String flowId = Integer.toHexString(flow.getFlowRequest().hashCode());

		if (rawUploadTempFiles.containsKey(flowId)) {
			return rawUploadTempFiles.get(flowId);
		}

		return setNewTempFile(flow);
	}

	/**
	 * Replaces any entry already stored for this request; the offset and length come from the
	 * request's content range.
	 */
	public RawUploadTempFile setNewTempFile(Session flow) {
		String flowId = Integer.toHexString(flow.getFlowRequest().hashCode());

		ContentRange contentRange = ShadowFileUtil.getContentRange(flow,shadowActionParams);
		RawUploadTempFile tempFile = new RawUploadTempFile(finalFile.getName(), contentRange.getOffset(), contentRange.getContentLength());
		rawUploadTempFiles.put(flowId, tempFile);

		return tempFile;
	}

	public void mergeTempFiles() {
		LinkedList<RawUploadTempFile> tempFilesToMerge = null;
		// Sorted by offset, then by end, so the predecessors of a chunk are searched among the
		// earlier entries.
		Comparator<RawUploadTempFile> offsetFileLengthSort = Comparator.comparing(RawUploadTempFile::getOffset).thenComparing(RawUploadTempFile::getExpectedFileLength);
		ArrayList<RawUploadTempFile> proccessedTempFiles = rawUploadTempFiles.values().stream()
				.map(ti -> {
					ti.closeTempOutStream();
					ti.updateFileProperties();
					return ti;
				})
				.filter(ti -> ti.isValid)
				.sorted(offsetFileLengthSort)
				.collect(Collectors.toCollection(ArrayList::new));

		// The target end comes from the last entry in sort order. Only entries with that same end
		// are tried, walking back from the end of the list. Example: chunks 0-100, 100-250 and
		// 250-300 give 300, and the chain found is all three in offset order.
		long finalFileLength = proccessedTempFiles.isEmpty() ? 0 : proccessedTempFiles.get(proccessedTempFiles.size()-1).expectedFinalFileLength;
		for (int i = proccessedTempFiles.size() - 1; i >= 0; i--) {
			final RawUploadTempFile validTempFile = proccessedTempFiles.get(i);
			if(validTempFile.expectedFinalFileLength != finalFileLength) {
				break;
			}
			tempFilesToMerge = filesToBeMerged(proccessedTempFiles, validTempFile, proccessedTempFiles.indexOf(validTempFile), finalFileLength);
			if (tempFilesToMerge != null) {
				break;
			}
		}

		if(tempFilesToMerge!=null && !tempFilesToMerge.isEmpty()) {
			mergeTempFilesToFinal(tempFilesToMerge);
		}
	}

	/**
	 * Builds the chain backwards by recursion. A chunk at offset 0 starts a new list; otherwise
	 * each earlier chunk ending exactly at this offset is tried as predecessor, and the first one
	 * that reaches offset 0 wins. Each return appends the current chunk, so the list is in
	 * ascending offset order, and null means no gapless chain exists.
	 */
	public LinkedList<RawUploadTempFile> filesToBeMerged(ArrayList<RawUploadTempFile> tempFilesList, RawUploadTempFile tempFile, int tempFileIndex, long finalFileLength) {

		if (tempFile.offset == 0) {
			LinkedList<RawUploadTempFile> result = new LinkedList<>();
			result.add(tempFile);
			return result;
		}
		for(int i=tempFileIndex-1;i>=0;i--) {
			if(tempFile.offset == tempFilesList.get(i).expectedFinalFileLength) {
				LinkedList<RawUploadTempFile> result = filesToBeMerged(tempFilesList,tempFilesList.get(i),i,finalFileLength);
				if(result!=null) {
					result.add(tempFile);
					return result;
				}
			}
		}
		
		return null;
	}

	private void mergeTempFilesToFinal(LinkedList<RawUploadTempFile> tempFilesToMerge) {

		// Opened in append mode, so chunks go one after another behind any bytes the file already
		// holds. Streams.copy with false leaves finalOut open for the next chunk.
		try (FileOutputStream finalOut = new FileOutputStream(finalFile,true)) {
			for (RawUploadTempFile tempFile : tempFilesToMerge) {
				try (FileInputStream tempIn = new FileInputStream(tempFile.tempFile)) {
					Streams.copy(tempIn, finalOut, false);
				} catch (IOException e1) {
					LOGGER.log(Level.SEVERE, "ShadowFile - Error while merging tempFile - {0} - {1}",
							new Object[]{tempFile.fileName(), CasbCommonUtils.getExceptionLogMessage(e1)});
					// Rethrown so the outer handler stops the merge and drops the partial final
					// file.
					throw e1;
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "ShadowFile - Error while writing finalFile - {0} - {1}",
					new Object[]{finalFile.getName(), CasbCommonUtils.getExceptionLogMessage(e)});
			// A final file with a missing segment is not classified: it is dropped, as when the chunks have a gap.
			deleteFile(finalFile);
		}
	}
	
	/**
	 * Failures are logged, not thrown, so cleanup goes on with the other files.
	 */
	private void deleteFile(File file) {
		try {
			if (file.exists()) {
				FileUtils.forceDelete(file);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ShadowFile - Error while deleting file {0} - {1}", new Object[]{file.getName(), CasbCommonUtils.getExceptionLogMessage(e)});
		}
	}

	public void deleteRawUploadFiles() {
		rawUploadTempFiles.values().forEach(tempFile->{
			// Closes the stream first, so no stream stays open on a file being deleted.
			tempFile.closeTempOutStream();
			deleteFile(tempFile.tempFile);
		});
		deleteFile(finalFile);
	}
	
	public ArrayList<File> getAllTempFiles() {
		return rawUploadTempFiles.values().stream()
				.map(tef -> tef.tempFile)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	public File getFinalFile() {
		return finalFile;
	}

	public void purgeAll() {
		deleteRawUploadFiles();
		// deleteRawUploadFiles leaves the entries in the map; clearing them here lets the manager
		// start again from an empty set.
		rawUploadTempFiles.clear();
	}
}
