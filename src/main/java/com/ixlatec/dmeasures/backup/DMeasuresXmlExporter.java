/*
 * Extends the base XML export with optional per-drawing image copies and a final zip step. The
 * image flags come from the export arguments. While rows are exported, each "drawings" row copies
 * its images into subfolders of the export directory, each file named after the drawing id. After
 * the XML is written, the whole export directory except existing .zip files is packed into one
 * archive, and everything but .zip files is then deleted.
 */
package com.ixlatec.dmeasures.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DMeasuresXmlExporter extends DataXmlExporter {
	public static final String XML_FILENAME = "dmeasures";
	public static final String FOLDER_ORIGINAL = "original";
	public static final String FOLDER_SCALED = "scaled";
	public static final String FOLDER_THUMBNAIL = "thumbnail";
	static final int ZIP_BUFFER = 2048;
	
	protected boolean exportOriginalImages = false;
	protected boolean exportWorkImages = false;
	
	public DMeasuresXmlExporter(SQLiteDatabase db, Context context) {
		super(db, context);
	}
	
	/**
	 * Overriding to parse additional args as:
	 * 3 - true/false to export full size images
	 * 4 - true/false to export work images size 
	 */
	@Override
	public void export(String[] args) throws IOException {
		// Arguments 3 and 4 must exist, and anything but a case-insensitive "true" gives false.
		// Both flags are set before delegating so they are in place for any row exports that
		// follow.
		exportOriginalImages = Boolean.parseBoolean(args[3]);
		exportWorkImages = Boolean.parseBoolean(args[4]);
		super.export(args);
	}

	@Override
	protected void onExportTableRow(String tableName, Cursor c) {
		super.onExportTableRow(tableName, c);
		// Images are copied only for rows of "drawings", and only when one of the flags is on.
		if ((exportOriginalImages || exportWorkImages) && "drawings".equals(tableName)) {
			long drawingId = c.getLong(c.getColumnIndex("_id"));
			if (exportOriginalImages) {
	    		int fullImageIndex = c.getColumnIndex("fullimage");
				try {
					File saveDir = new File(getExportDirectory(), FOLDER_ORIGINAL);
					if (!saveDir.exists())
						saveDir.mkdirs();
			   		File sourceFile = getImageFile(c.getString(fullImageIndex));
			   		// The drawing id is kept with the source extension; for example, id 12 and
			   		// source "IMG_3.jpg" give "12.jpg". Each copy has its own try, so one failed
			   		// image is logged and the others continue.
			   		File destFile = new File(saveDir, drawingId + sourceFile.getName().substring(sourceFile.getName().lastIndexOf(".")));
			   		FileUtil.copyFile(sourceFile, destFile);
				} catch (Exception e) {
					Log.e(e.getMessage(), e);
				}
			}
			if (exportWorkImages) {
	    		int imageIndex = c.getColumnIndex("image");
				try {
					File saveDir = new File(getExportDirectory(), FOLDER_SCALED);
					if (!saveDir.exists())
						saveDir.mkdirs();
			   		File sourceFile = getImageFile(c.getString(imageIndex));
			   		File destFile = new File(saveDir, drawingId + sourceFile.getName().substring(sourceFile.getName().lastIndexOf(".")));
			   		FileUtil.copyFile(sourceFile, destFile);
				} catch (Exception e) {
					Log.e(e.getMessage(), e);
				}
				
	    		// Thumbnails go with the work images, not with the originals.
	    		int thumbIndex = c.getColumnIndex("thumbnail");
				try {
					File saveDir = new File(getExportDirectory(), FOLDER_THUMBNAIL);
					if (!saveDir.exists())
						saveDir.mkdirs();
			   		File sourceFile = getImageFile(c.getString(thumbIndex));
			   		File destFile = new File(saveDir, drawingId + sourceFile.getName().substring(sourceFile.getName().lastIndexOf(".")));
			   		FileUtil.copyFile(sourceFile, destFile);
				} catch (Exception e) {
					Log.e(e.getMessage(), e);
				}
			}
		}
	}

	@Override
	protected ArrayList<String> getTableNames() {
		// Tables are exported in this order, with names used as they stand.
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("folders");
		tableNames.add("drawings");
		tableNames.add("measueres");
		tableNames.add("points");
		return tableNames;
	}

	@Override
	protected void writeToFile(String xmlString, String exportFileName) throws IOException {
		super.writeToFile(xmlString, exportFileName);
		// zip content
		FileFilter excludeZipFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Skipping .zip files keeps the archive being written out of itself, and the same
				// filter later stops it being deleted.
				return file.isDirectory() || !file.getName().endsWith(".zip");
			}};
		// The archive is created inside the same directory it packs, named after the export file.
		FileOutputStream dest = new FileOutputStream(new File(getExportDirectory(), exportFileName + ".zip"));
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		try {
			writeDirectoryToZip(out, getExportDirectory(), "", excludeZipFilter);
		} finally {
			// Closing finishes the zip structure and also closes the file stream beneath it.
			out.close();
		}
		// delete all intermediate files, but not zip
		FileUtil.deleteAllFilesInFolder(getExportDirectory(), excludeZipFilter);
	}
	
	/**
	 * Recursively adds the files and non-empty directories that pass the filter, naming each entry
	 * by its path relative to the export root with "/" separators. File data is copied in
	 * `ZIP_BUFFER`-sized chunks. `putNextEntry` closes any open entry, so file entries need no
	 * explicit `closeEntry`.
	 */
	protected void writeDirectoryToZip(ZipOutputStream out, File dir, String parentFolder, FileFilter fileFilter) throws IOException { 
		byte data[] = new byte[ZIP_BUFFER];
		File[] files = dir.listFiles(fileFilter);
		for (File file : files) {
			if (!file.isDirectory()) {
				ZipEntry entry = new ZipEntry(parentFolder + file.getName());
				out.putNextEntry(entry);
				FileInputStream origin = new FileInputStream(file);
				int count;
				try {
					while ((count = origin.read(data, 0, ZIP_BUFFER)) != -1)
						out.write(data, 0, count);
				} finally {
					origin.close();
				}
			} else {
				// The emptiness check uses the unfiltered listing, so a folder holding only .zip
				// files still gets a directory entry.
				if (file.list().length > 0) {
					ZipEntry entry = new ZipEntry(parentFolder + file.getName() + "/");
					out.putNextEntry(entry);
					out.closeEntry();
					writeDirectoryToZip(out, file, parentFolder + file.getName() + "/", fileFilter);
				}
			}
		}
	} 	
	
	/**
	 * Maps a stored image URI to a file. A "file:" URI yields its path directly, while any other
	 * URI is looked up in MediaStore, where the path comes from the first projected column, DATA.
	 * The result is null when the lookup finds no row.
	 */
	protected File getImageFile(String imageUri) {
		String imageFilePath = null;
		if (imageUri.startsWith("file:"))
			imageFilePath = Uri.parse(imageUri).getPath();
		else {
			Cursor c = MediaStore.Images.Media.query(mContext.getContentResolver(),
                	Uri.parse(imageUri),
                	new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION});
    		if (c != null && c.moveToFirst())
    			imageFilePath = c.getString(0);
    		if (c != null)
    			c.close();
		}
		return imageFilePath==null ? null : new File(imageFilePath);
	}
	
}
