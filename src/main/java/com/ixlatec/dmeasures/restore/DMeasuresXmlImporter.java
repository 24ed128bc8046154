/*
 * Restores a zipped backup: the XML entry dmeasures.xml feeds rows into the database through the
 * base importer's hooks, and the photos stored in the zip under original/, scaled/ and thumbnail/
 * are then written back to disk. The row hooks drop drawings whose images cannot be found, reuse
 * folders that already exist by name, and collect the backup ids of inserted drawings. endDocument
 * walks those ids to extract or regenerate each drawing's image files and store their URIs. The
 * zip is opened on first access and shared by all lookups until parseXml closes it.
 */
package com.ixlatec.dmeasures.restore;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DMeasuresXmlImporter extends DataXmlImporter {

	/**
	 * Shared by every entry lookup; null until getBackupFile opens it, and null again after
	 * parseXml closes it.
	 */
	ZipFile backupFile;
	/**
	 * Folder names keyed by the folder's id in this database, filled for inserted folders and for
	 * existing folders matched by name; used only to name the folder in the missing-image message.
	 */
	HashMap<Long, String> folderNames = new HashMap<Long, String>();
	/**
	 * Backup-side ids of the drawings inserted in this run, in insertion order; endDocument maps
	 * each one to its new id to restore images.
	 */
	ArrayList<Long> drawingIds = new ArrayList<Long>();
	public DMeasuresXmlImporter(SQLiteDatabase database, Context context) {
		super(database, context);
	}
	
	@Override
	protected InputStream getXmlInputStream() throws FileNotFoundException {
		return getEntryFromZip("dmeasures.xml");
	}

	/**
	 * The backup file stays open while the rows and images are read, and is closed after.
	 */
	@Override
	protected void parseXml() throws ParserConfigurationException, SAXException, FileNotFoundException, IOException {
		try {
			super.parseXml();
		} finally {
			// Clearing the field lets a later getBackupFile reopen the file instead of reusing a
			// closed one.
			if (backupFile != null) {
				backupFile.close();
				backupFile = null;
			}
		}
	}

	
	@Override
	protected boolean beforeInsert(String tableName, ContentValues rowValues) {
		// A drawing row is kept only if some image for it is available. The zip names images by
		// the backup's _id, for example original/12.jpg or scaled\12.png for _id 12.
		if ("drawings".equals(tableName)) {

			boolean imagesFound = false;
			// From another device the stored paths do not apply, so only the zip counts: the
			// original entry first, then the scaled one.
			if (!isSameDevice) {
				String entryName = findZipEntry("original[/\\\\]"+rowValues.getAsString("_id")+"\\.\\w+");
				imagesFound = entryName != null && entryName.length() > 0;
				if (!imagesFound) {
					entryName = findZipEntry("scaled[/\\\\]"+rowValues.getAsString("_id")+"\\.\\w+");
					imagesFound = entryName != null && entryName.length() > 0;
				}
			}
			else {
				// On the same device, an original that is still readable on disk counts as found;
				// otherwise the zip's original entry, and failing that its scaled entry.
				File fullImage = getImageFile(rowValues.getAsString("fullimage"));
				if (fullImage == null) {
					String entryName = findZipEntry("original[/\\\\]"+rowValues.getAsString("_id")+"\\.\\w+");
					imagesFound = entryName != null && entryName.length() > 0;
				}
				else {
					imagesFound = true;
				}
				if (!imagesFound) {
					String entryName = findZipEntry("scaled[/\\\\]"+rowValues.getAsString("_id")+"\\.\\w+");
					imagesFound = entryName != null && entryName.length() > 0;
				}
			}
			if (!imagesFound) {
				// The folder name comes from folderNames and prints as null if that folder id was
				// never recorded; returning false here skips the call to super.
				appendErrorMessage("Neither the original photo, nor the scaled down image of drawing "+rowValues.getAsString("name")+" in folder "+folderNames.get(rowValues.getAsLong("folderId"))+" could be found in the backup file or in the file system.");
				return false;
			}
		}
		return super.beforeInsert(tableName, rowValues);
	}
	
	@Override
	protected void afterInsert(String tableName, ContentValues rowValues, long oldId, long newId) throws RestoreException {
		// folderNames is keyed by newId, while drawings keep oldId because the zip entries are
		// named by the backup's ids.
		super.afterInsert(tableName, rowValues, oldId, newId);
		if (tableName.equals("folders")) {
			folderNames.put(newId, rowValues.getAsString("name"));
		}
		else if (tableName.equals("drawings")) {
			drawingIds.add(oldId);
		}
	}
	
	@Override
	protected boolean isRowUpdate(String tableName, ContentValues rowValues) {
		if (tableName.equals("folders")) {
			// A folder whose name already exists is matched instead of inserted. The existing
			// row's id is linked to the backup's _id through setNewIdForOldId, and the name is
			// recorded for error messages.
			Cursor c = db.rawQuery("SELECT _id FROM folders WHERE name = ?", new String[] {rowValues.getAsString("name")});
			if (c != null && c.moveToFirst()) {
				setNewIdForOldId(tableName, c.getLong(0), rowValues.getAsLong("_id"));
				folderNames.put(c.getLong(0), rowValues.getAsString("name"));
				c.close();
				return true;
			}
			if (c != null) {
				c.close();
			}
		}
		return false;
	}
	
	@Override
	protected boolean beforeUpdate(String table, ContentValues rowValues) {
		if (table.equals("folders")) {
			return false; // existing folders are not updated
		}
		return super.beforeUpdate(table, rowValues);
	}
	
	@Override
	public void endDocument() throws SAXException {
		// super.endDocument runs first; the image work below relies on drawingIds, which
		// afterInsert filled.
		super.endDocument();
		try {
			// Images are restored only when mMode is ImportDataXmlTask.MODE_PROCESS.
			if (mMode != ImportDataXmlTask.MODE_PROCESS) {
				return;
			}
			if (hasTask() && drawingIds.size() > 0) {
				getTask().updateProgressMessage(R.string.import_xml_progress_message_photos, drawingIds.size());
			}
			boolean scan = false;
			File fullImageDir = new File(FileUtil.getExternalPicturesDirectory(), "D-Photo Measures");
			if (!fullImageDir.exists()) {
				fullImageDir.mkdirs();
			}
			for (long oldId : drawingIds) {
				// Each drawing is re-read from the database by its new id. If the row is missing
				// it is skipped, but it still counts toward progress.
				long newId = getNewIdByOldId("drawings", oldId);
				Cursor c = Drawings.getDrawingCursor(mContext, newId);
				if (c.moveToFirst()) {
					Drawing d = new Drawing(c);
					c.close();
					
					try {
						// Any failure to upgrade the drawing's data aborts the whole restore with
						// a RestoreException naming the drawing.
						d.updateDrawingToDbVersion(db, d.dbversion);
					}
					catch (Exception e) {
						throw new RestoreException("Failed to upgrade data of drawing "+d.name+" to latest database version.");
					}

					boolean isFullImageModified = false;
					File fullImageFile = null;
					
					boolean createImage = false;
					boolean createThumbnail = false;
					
					File trueImageFile = null;
					File thumbFile = null;
					
					String trueImagePath = d.image;
					// Target names reuse the extension of the stored image path. For newId 40 and
					// an image ending in .png, the scaled image is <filesDir>/40.png, the
					// thumbnail is <filesDir>/40_thumb.jpg, and the full photo is
					// <pictures>/D-Photo Measures/40.png. An image path without a dot makes
					// substring throw, which ends the restore.
					String trueImageFilePath = mContext.getFilesDir()+"/"+newId+trueImagePath.substring(trueImagePath.lastIndexOf("."));
					String thumbFilePath = mContext.getFilesDir()+"/"+newId+"_thumb.jpg";
					String fullImageFilePath = fullImageDir.getAbsolutePath()+"/"+newId+trueImagePath.substring(trueImagePath.lastIndexOf("."));
					
					// From another device every file comes from the zip, and both derived images
					// are regenerated. The original is extracted to the full path; if it is
					// absent, the scaled image is extracted and copied there instead.
					if (!isSameDevice) {
						String imgEntry = findZipEntry("original[/\\\\]"+oldId+"\\.\\w+");
						if (imgEntry != null && imgEntry.length() > 0 && extractZipEntry(imgEntry, fullImageFilePath)) {
							fullImageFile = new File(fullImageFilePath);
						}
						if (fullImageFile == null) {
							imgEntry = findZipEntry("scaled[/\\\\]"+oldId+"\\.\\w+");
							if (imgEntry != null && imgEntry.length() > 0) {
								if (!extractZipEntry(imgEntry, trueImageFilePath)) {
									throw new RestoreException("Failed to extract file "+imgEntry+" from backup");
								}
								fullImageFile = new File(fullImageFilePath);
								trueImageFile = new File(trueImageFilePath);
								FileUtil.copyFile(trueImageFile, fullImageFile);
							}
						}
						if (fullImageFile == null) {
							throw new RestoreException("Failed to find original image original/"+oldId+" or scaled version in backup file");
						}
						isFullImageModified = true;
						createImage = true;
						createThumbnail = true;
					}
					else {
						// On the same device, an original already on disk is kept. Scaled and
						// thumbnail entries are taken from the zip when present, and each one is
						// regenerated only when it is absent.
						fullImageFile = getImageFile(d.fullImage);
						if (fullImageFile == null) {
							String imgEntry = findZipEntry("original[/\\\\]"+oldId+"\\.\\w+");
							if (imgEntry != null && imgEntry.length() > 0 && extractZipEntry(imgEntry, fullImageFilePath)) {
								fullImageFile = new File(fullImageFilePath);
								isFullImageModified = true;
							}
						}
						String imgEntry = findZipEntry("scaled[/\\\\]"+oldId+"\\.\\w+");
						if (imgEntry != null && imgEntry.length() > 0) {
							if (!extractZipEntry(imgEntry, trueImageFilePath)) {
								throw new RestoreException("Failed to extract file "+imgEntry+" from backup");
							}
							trueImageFile = new File(trueImageFilePath);
						}
						if (fullImageFile == null && trueImageFile == null) {
							throw new RestoreException("Failed to find original image original/"+oldId+" or scaled version scaled/"+oldId+" in backup file");
						}
						// With no original available anywhere, the extracted scaled image also
						// serves as the full photo, so both files hold the same picture.
						if (fullImageFile == null) {
							fullImageFile = new File(fullImageFilePath);
							FileUtil.copyFile(trueImageFile, fullImageFile);
							isFullImageModified = true;
						}
						imgEntry = findZipEntry("thumbnail[/\\\\]"+oldId+"\\.\\w+");
						if (imgEntry != null && imgEntry.length() > 0) {
							if (!extractZipEntry(imgEntry, thumbFilePath)) {
								throw new RestoreException("Failed to extract file "+imgEntry+" from backup");
							}
							thumbFile = new File(thumbFilePath);
						}
					
						if (trueImageFile == null) {
							createImage = true;
						}
						if (thumbFile == null) {
							createThumbnail = true;
						}
					}

					// URIs are stored as file: URIs. Files that do not exist yet get their planned
					// path here, so the writes below go to it.
					d.fullImage = fullImageFile.toURI().toString();
					if (trueImageFile == null) {
						trueImageFile = new File(trueImageFilePath);
					}
					d.image = trueImageFile.toURI().toString();
					if (thumbFile == null) {
						thumbFile = new File(thumbFilePath);
					}
					d.thumbnail = thumbFile.toURI().toString();
					
					// The scaled image is the full photo fitted into a square of the maximum image
					// size, with the drawing's orientation applied. The bitmap is recycled even if
					// writing fails.
					if (createImage) {
						Bitmap b = ImageUtil.getBitmap(fullImageFile, mContext);
						FileOutputStream fos = new FileOutputStream(trueImageFile);
						try {
							fos.write(ImageUtil.getBitmapBytes(
									ImageUtil.fitBitmapInRect(
										b, 
										new RectF(0, 0, ImageUtil.getMaxImageSize(mContext), ImageUtil.getMaxImageSize(mContext)), 
										true, 
										d.orientation
									)
							));
						} finally {
							fos.close();
							b.recycle();
						}
					}
					
					if (createThumbnail) {
						FileOutputStream fos = new FileOutputStream(thumbFile);
						try {
							// The thumbnail is rendered from the drawing object d, whose image
							// fields were just set, rather than copied from a file.
							fos.write(ImageUtil.getBitmapBytes(ImageUtil.getThumbnail(DrawingFactory.generateDrawing(mContext, d, false, true), mContext)));
						} finally {
							fos.close();
						}
					}
					
					// fullimage is written only when a new full-size file was produced, so an
					// intact original keeps its stored URI. image and thumbnail are always
					// rewritten.
					ContentValues updateValues = new ContentValues(3);
					if (isFullImageModified) {
						updateValues.put("fullimage", d.fullImage);	
					}
					updateValues.put("image", d.image);
					updateValues.put("thumbnail", d.thumbnail);
					Drawings.updateDrawing(mContext, newId, updateValues);
					
					scan = scan && isFullImageModified;
				} else {
					c.close();
				}
				if (hasTask()) {
					getTask().updateProgress(1);
				}
			}
			if (scan) {
				mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(fullImageDir)));
			}
		} catch (Exception e) {
			// Every failure, including a RestoreException, becomes a SAXException that carries the
			// original message, or a generic one if that message is null or empty.
			throw new SAXException((e.getMessage() != null && e.getMessage().length() != 0) ? e.getMessage() : "An unknown error has occurred.", e);
		}
	}
	
	/**
	 * Opened once and reused, until parseXml closes it. If opening fails, this throws with a
	 * message naming the file, and the next call tries again.
	 */
	private ZipFile getBackupFile() {
		if (backupFile == null) {
			try {
				backupFile = new ZipFile(importFilePath);
			} catch (IOException e) {
				Log.e(e.getMessage(), e);
				throw new RuntimeException("Failed to open backup file " + importFilePath + ": " + e.getMessage(), e);
			}
		}
		return backupFile;
	}
	
	/**
	 * Finds an entry by exact name with a linear scan. It returns null when the name is absent or
	 * its stream cannot be opened.
	 */
	private InputStream getEntryFromZip(String filePath) {
		Enumeration<? extends ZipEntry> entries = getBackupFile().entries();
		while(entries.hasMoreElements()) {
		    Object o = entries.nextElement();
		    if (!(o instanceof ZipEntry)) {
		    	continue;
		    }
		    ZipEntry entry = (ZipEntry) o;
		    if (entry.getName().equals(filePath)) {
		    	try {
					return getBackupFile().getInputStream(entry);
				} catch (IOException e) {
					Log.e(e.getMessage(), e);
				}
		    }
		}
		return null;
	}
	
	/**
	 * Returns the first entry whose whole name matches the pattern, because String.matches
	 * requires a full match. For example, original[/\\]12\.\w+ matches original/12.jpg but not
	 * original/123.jpg. Returns null if nothing matches.
	 */
	private String findZipEntry(String filePathRegExp) {
		Enumeration<? extends ZipEntry> entries = getBackupFile().entries();
		while(entries.hasMoreElements()) {
		    Object o = entries.nextElement();
		    if (!(o instanceof ZipEntry)) {
		    	continue;
		    }
		    ZipEntry entry = (ZipEntry) o;
		    if (entry.getName().matches(filePathRegExp)) {
				return entry.getName();
		    }
		}
		return null;
	}
	
	/**
	 * Copies an entry to a file in 2048-byte chunks. Any exception, including the null stream
	 * returned for a missing entry, is caught and reported as false; both streams are closed
	 * either way.
	 */
	private boolean extractZipEntry(String inFilePath, String outFilePath) {
		InputStream zin = null;
		BufferedOutputStream dest = null;
		int BUFFER = 2048;
		byte data[] = new byte[BUFFER];
		boolean success = false;
        try {
           zin = getEntryFromZip(inFilePath);
           
           // The output file is opened before the first read, so a missing entry can still leave
           // an empty file at outFilePath.
           FileOutputStream fos = new FileOutputStream(outFilePath);
           dest = new BufferedOutputStream(fos, BUFFER);
           int count;
           while ((count = zin.read(data, 0, BUFFER)) != -1) {
              dest.write(data, 0, count);
           }
	       dest.flush();
	       success = true;
        } catch(Exception e) {
           e.printStackTrace();
        } finally {
        	if (zin != null) {
        		try {
					zin.close();
				} catch (IOException e) {
					//ignore
				}
        	}
        	if (dest != null) {
        		try {
					dest.close();
				} catch (IOException e) {
					//ignore
				}
        	}
        }
        return success;
	}
	
	/**
	 * Resolves a stored image URI to a readable local file. file: URIs give their path directly;
	 * any other URI is looked up through MediaStore and its DATA column is used. Returns null when
	 * no path is found or the file is missing or unreadable. A null URI throws.
	 */
	protected File getImageFile(String fullImageUri) {
		String thePath = null;
		File imageFile = null;
		if (fullImageUri.startsWith("file:")) {
			thePath = Uri.parse(fullImageUri).getPath();
		}
		else {
			Cursor cursor = MediaStore.Images.Media.query(mContext.getContentResolver(), Uri.parse(fullImageUri), new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION });
			if (cursor != null && cursor.moveToFirst()) {
				thePath = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		if (thePath != null) {
			imageFile = new File(thePath);
			if (!imageFile.exists() || !imageFile.canRead()) {
				imageFile = null;
			}
		}
		return imageFile;
	}

}
