/*
 * Writes each drawing to a PDF file and then, if the user has chosen so, combines the PDFs into
 * one file per folder. The constructor sets up the parent task to produce PDF output that is not
 * added to the media store. The parent calls generateDrawing for each drawing, which renders the
 * file through PDFDrawingFactory. onPostExecute receives a map from drawing ids to saved file
 * URIs. When merging is on, it swaps that map for one keyed by folder id before passing it to the
 * parent.
 */
package com.ixlatec.dmeasures.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Folder;
import com.ixlatec.dmeasures.pdf.PDFDrawingFactory;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.dmeasures.util.PdfUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GeneratePDFsTask extends GenerateDrawingsTask {

	protected boolean mergePdfFolder = false;
	
	/**
	 * These output settings are fixed for every instance, so the parent needs no further setup
	 * before it runs.
	 */
	public GeneratePDFsTask(Context context, TaskListener listener) {
		super(context, listener);
		setFileExtension("pdf");
		setFileMimeType("application/pdf");
		setInsertInMediaStore(false);
	}
	
	@Override
	protected void generateDrawing(final Drawing drawing, final File fileDest, final SharedPreferences prefs) throws IOException {
		PDFDrawingFactory.generatePDF(getContext(), drawing, fileDest, PDFDrawingFactory.ULTIMATE_IMAGE_SIZE, true, false);
	}
	
	@Override
	protected void onPostExecute(final HashMap<String, Uri> savedUris) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		final boolean saveToSubFolder = prefs.getBoolean("save_to_subfolder", true);
		// This local is read from the default preferences on every call, defaults to false, and
		// decides alone whether merging happens.
		final boolean mergePdfFolder = prefs.getBoolean("merge_pdf_folder", false);

		HashMap<String, Uri> uris = savedUris;
		if (mergePdfFolder) {
			try {
				HashMap<Long, ArrayList<File>> folderFileList = new HashMap<Long, ArrayList<File>>();
				HashMap<Long, String> folderNames = new HashMap<Long, String>();
	    		Iterator<String> savedUriIt = uris.keySet().iterator();
	    		while (savedUriIt.hasNext()) {
					// If the drawing row cannot be read, the file is grouped under the key -1 and
					// no folder name is recorded for that key.
					long folderId = -1;
	    			String drawingId = savedUriIt.next();
	    			Uri fileUri = uris.get(drawingId);
					String folderName = FileUtil.getSafeFileName(Drawings.getFolderName(getContext(), Long.parseLong(drawingId)));

					Cursor drawingsCursor = Drawings.getDrawingCursor(getContext(), Long.parseLong(drawingId));
					if (drawingsCursor != null && drawingsCursor.moveToFirst()) {
						folderId = drawingsCursor.getLong(DrawingColumns.ID_FOLDER_INDEX);
						folderNames.put(folderId, folderName);
					}
					if (drawingsCursor != null) {
						drawingsCursor.close();
					}

					ArrayList<File> folderFiles;
					if (folderFileList.containsKey(folderId)) {
	    				folderFiles = folderFileList.get(folderId);
	    			} else {
	    				folderFiles = new ArrayList<File>();
	    			}
	    			// The URI string is turned back into a File, which needs a file-scheme URI.
	    			// Any other form throws before uris is replaced, so the unmerged map is passed
	    			// on.
	    			folderFiles.add(new File(new URI(fileUri.toString())));
	    			folderFileList.put(folderId, folderFiles);
	    		}
				// From here on, the keys are folder ids rather than drawing ids.
				uris = new HashMap<String, Uri>();
				Long[] folderIds = folderFileList.keySet().toArray(new Long[0]);
	    		for (int f = 0; f < folderIds.length; f++) {
					ArrayList<File> folderFiles = folderFileList.get(folderIds[f]);
					if (folderFiles.size() > 0) {
						File firstFile = folderFiles.get(0);
						// Only the first file's name is checked. If it lacks the ".pdf" ending,
						// the loop stops, and the folders that follow are left out of the new map.
						if (firstFile.getName().endsWith(".pdf")) {
							String pdfFileName;
							// With subfolders on, the short folder name is used. Otherwise the
							// full folder path is used, joined with "_", so that files sharing one
							// directory do not clash.
							if (saveToSubFolder) {
								pdfFileName = folderNames.get(folderIds[f]);
							} else {
								pdfFileName = Folder.getFolderPath(getContext(), folderIds[f], "_");
							}
							pdfFileName = FileUtil.getSafeFileName(pdfFileName);

							File resultFile = new File(firstFile.getParentFile(), pdfFileName + ".pdf");
							// A merged file left by an earlier export is removed first so that the
							// merge starts from an empty target.
							if (resultFile.exists()) {
								resultFile.delete();
							}
							PdfUtil.mergeFiles(resultFile, folderFiles.toArray(new File[0]));
							// The per-drawing PDFs are deleted once merged, so only the combined
							// file stays on disk for each folder.
							for (int i = 0; i < folderFiles.size(); i++) {
								folderFiles.get(i).delete();
							}
							uris.put(Long.toString(folderIds[f]), Uri.fromFile(resultFile));
						} else {
							break;
						}
					}
	    		}
			} catch (Exception e) {
				// An error part-way through leaves uris holding only the folders merged so far,
				// and it still goes to the parent below.
				Log.e(e.getMessage(), e);
			}
    	}
		super.onPostExecute(uris);
	}

}
