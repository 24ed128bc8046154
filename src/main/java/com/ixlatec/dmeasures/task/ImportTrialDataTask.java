/*
 * Copies every folder, drawing, measure and point from the trial version's database, read through
 * its demo content URIs, into this version's database inside a single transaction. doInBackground
 * walks folders, then the drawings of each folder, the measures of each drawing and the points of
 * each measure, inserting each row with its parent reference changed to the new id. Drawing images
 * and thumbnails are decoded from Base64 columns into private files, and their file URIs are
 * stored on the new drawing rows. Folder parent links are rewritten in a second pass, once
 * folderIds maps every trial folder id to its new id. The result is null on success or an error
 * message, and onPostExecute passes it to the listener.
 */
package com.ixlatec.dmeasures.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.vending.licensing.util.Base64;
import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.DatabaseHelper;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Folder;
import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.MeasureColumns;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.db.PointColumns;
import com.ixlatec.dmeasures.db.Points;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Task for importing the folders, drawings, measures and points of the trial version's database.
 */
public class ImportTrialDataTask extends AsyncTask<Void, Void, String> {

	/**
	 * Used as the log tag when the import fails.
	 */
	private static final String TAG = "ImportTrialDataTask";

	private Context mContext;
	/**
	 * May be null; every call through it is guarded, so the task also runs without progress
	 * reporting.
	 */
	private TaskListener mListener;

	/**
	 * Constructor
	 * @param context application context
	 */
	public ImportTrialDataTask (Context context, TaskListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected String doInBackground(Void... arg0) {

		// Staying null means success. The finally block relies on this to decide whether to
		// commit.
		String nestedErrorMessage = null;
		// Maps each trial folder id to the id of the matching folder in this version.
		HashMap<Long, Long> folderIds = new HashMap<Long, Long>();
		// Counts the drawings handled so far; it is the value sent as progress.
		int progress = 0;

		// The transaction starts before any insert so that an error leaves it unmarked and the
		// finally block rolls back the writes made through this database.
		try {
			// Begin database transaction
			Folders.getDatabaseHelper(mContext).getWritableDatabase().beginTransaction();

			// Get maximum count
			if (mListener != null) {
				// The number of trial drawings becomes the progress maximum, since progress rises
				// by one per drawing. An empty result gives 0.
				Cursor c = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(DrawingColumns.CONTENT_URI), new String[]{ "count(*)" }, null, null, null);
				int count = (c.moveToFirst()) ? c.getInt(0) : 0;
				mListener.onMaximumUpdate(count);
				c.close();
			}

			// For each folder on the trial version
			Cursor foldersCursor = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(FolderColumns.CONTENT_URI), FolderColumns.QUERY_COLUMNS, null, null, null);
			if (foldersCursor.moveToFirst()) {
				do {
					// Look up whether a folder with that name already exists on this version, if not then create it
					// and store the id mapping in folderIds for later.
					Folder currentFolderTrial = new Folder(foldersCursor);
					// The trial id is kept here because currentFolderTrial.id may be overwritten
					// with the new id below.
					long id = currentFolderTrial.id;
					// Larger ids are matched by folder name (column 2). Folders matched or created
					// here are recorded in folderIds, and the others under their own id.
					if (id > 2) { // Folders with an id up to 2 keep their id
						String name = foldersCursor.getString(FolderColumns.FOLDER_NAME_INDEX);
						// Do we have this one in our folder list?
						Cursor currentFolderPaidCursor = Folders.getFolderCursor(mContext, name);
						// A folder with the same name is reused rather than duplicated. For
						// example, trial folder 7 "Kitchen" that matches local folder 4 maps 7 to
						// 4.
						if (currentFolderPaidCursor != null && currentFolderPaidCursor.moveToFirst()) {
							// yes
							currentFolderTrial.id = currentFolderPaidCursor.getLong(0);
							folderIds.put(id, currentFolderTrial.id);
						} else {
							// no, create it
							ContentValues values = new ContentValues();
							values.put("name", name);
							// The new folder gets only a name here; its parent is set in the
							// second pass.
							currentFolderTrial.id = Folders.insertFolder(mContext, values);
							folderIds.put(id, currentFolderTrial.id);
						}
						if (currentFolderPaidCursor != null) currentFolderPaidCursor.close();
					} else {
						// The id stays the same, so drawings of these folders are filed under that
						// same id in this version.
						folderIds.put(id, id);
					}

					// For each drawing in this folder on the trial version
					Cursor drawingsCursor = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(DrawingColumns.CONTENT_URI), DrawingColumns.QUERY_COLUMNS, "folderId = ?", new String[]{Long.toString(id)}, null);
					if (drawingsCursor.moveToFirst()) {
						do {
							// Progress is reported before each drawing is copied, so the first
							// value sent is 0.
							if (mListener != null) mListener.onProgessUpdate(progress++);

							Drawing importedDrawing = new Drawing(drawingsCursor);

							// copy the drawing from the trial version
							long oldDrawingId = drawingsCursor.getLong(DrawingColumns.ID_DRAWING_INDEX);
							ContentValues values = new ContentValues();
							values.put("folderId", currentFolderTrial.id);
							values.put("name", drawingsCursor.getString(DrawingColumns.DRAWING_NAME_INDEX));
							values.put("fullimage", drawingsCursor.getString(DrawingColumns.DRAWING_FULLIMAGE_INDEX));
							values.put("dbversion", drawingsCursor.getInt(DrawingColumns.DRAWING_DBVERSION_INDEX));
							values.put("orientation", drawingsCursor.getInt(DrawingColumns.DRAWING_ORIENTATION_INDEX));

							importedDrawing.id = Drawings.insertDrawing(mContext, values);

							// Handle full image
							Cursor queryCursor = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(Uri.withAppendedPath(DrawingColumns.CONTENT_URI, "image")), new String[]{ "_id", "image" }, "_id = ?", new String[]{Long.toString(oldDrawingId)}, null);
							// A missing image row throws, which ends the whole import and rolls
							// back the transaction.
							if (queryCursor == null || !queryCursor.moveToFirst()) {
								throw new Exception("Error transferring image of drawing " + importedDrawing.name + " in folder " + currentFolderTrial.name);
							}
							try {
								byte[] imageBytes = Base64.decode(queryCursor.getString(1)); // Base64 encoded image column
								// The file is named after the new drawing id; for example, id 42
								// gives "42.jpg". openFileOutput writes by that name into the same
								// files directory, so the File path and the written file match.
								File imageFile = new File(mContext.getFilesDir(), importedDrawing.id + ".jpg");
								FileOutputStream fos = mContext.openFileOutput(imageFile.getName(), Context.MODE_PRIVATE);
								try {
									fos.write(imageBytes);
								} finally {
									fos.close();
								}

								ContentValues drawingContentValues = new ContentValues();
								drawingContentValues.put("image", imageFile.toURI().toString());
								Drawings.updateDrawing(mContext, importedDrawing.id, drawingContentValues);
							} catch (Exception e) {
								throw new Exception("Error transferring image of drawing " + importedDrawing.name + " in folder " + currentFolderTrial.name);
							}
							if (queryCursor != null) queryCursor.close();

							// Handle thumbnail image
							queryCursor = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(Uri.withAppendedPath(DrawingColumns.CONTENT_URI, "thumbnail")), new String[]{ "_id", "thumbnail" }, "_id = ?", new String[]{Long.toString(oldDrawingId)}, null);
							if (queryCursor == null || !queryCursor.moveToFirst()) {
								throw new Exception("Error transferring thumbnail of drawing " + importedDrawing.name + " in folder " + currentFolderTrial.name);
							}
							try {
								byte[] imageBytes = Base64.decode(queryCursor.getString(1)); // Base64 encoded thumbnail column
								// The thumbnail follows the same steps as the image, but the file
								// gets the "_thumb.jpg" ending; for example, "42_thumb.jpg".
								File thumbFile = new File(mContext.getFilesDir(), importedDrawing.id+ "_thumb.jpg");
								FileOutputStream fos = mContext.openFileOutput(thumbFile.getName(), Context.MODE_PRIVATE);
								try {
									fos.write(imageBytes);
								} finally {
									fos.close();
								}

								ContentValues drawingContentValues = new ContentValues();
								drawingContentValues.put("thumbnail", thumbFile.toURI().toString());
								Drawings.updateDrawing(mContext, importedDrawing.id, drawingContentValues);
							} catch (Exception e) {
								throw new Exception("Error transferring thumbnail of drawing " + importedDrawing.name + " in folder " + currentFolderTrial.name);
							}
							if (queryCursor != null) queryCursor.close();

							// For each measure in this drawing
							Cursor measureCursor = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(MeasureColumns.CONTENT_URI), MeasureColumns.QUERY_COLUMNS, "drawingId = ?", new String[]{Long.toString(oldDrawingId)}, null);
							if (measureCursor.moveToFirst()) {
								do {
									Measure importedMeasure = new Measure(measureCursor);

									// The trial measure id is kept to find its points, because
									// importedMeasure.id becomes the new row id.
									long oldMeasureId = measureCursor.getLong(MeasureColumns.ID_MEASURE_INDEX);
									values = new ContentValues();
									// The measure is tied to the new drawing id, and its
									// coordinates, type and text fields are copied as they are.
									values.put("drawingId", importedDrawing.id);
									values.put("x1", measureCursor.getFloat(MeasureColumns.MEASURE_X1_INDEX));
									values.put("x2", measureCursor.getFloat(MeasureColumns.MEASURE_X2_INDEX));
									values.put("x3", measureCursor.getFloat(MeasureColumns.MEASURE_X3_INDEX));
									values.put("y1", measureCursor.getFloat(MeasureColumns.MEASURE_Y1_INDEX));
									values.put("y2", measureCursor.getFloat(MeasureColumns.MEASURE_Y2_INDEX));
									values.put("y3", measureCursor.getFloat(MeasureColumns.MEASURE_Y3_INDEX));
									values.put("type", measureCursor.getInt(MeasureColumns.MEASURE_TYPE_INDEX));
									values.put("subtype", measureCursor.getInt(MeasureColumns.MEASURE_SUBTYPE_INDEX));
									values.put("measureText", measureCursor.getString(MeasureColumns.MEASURE_TEXT_INDEX));
									values.put("dimension", measureCursor.getString(MeasureColumns.MEASURE_DIMENSION_INDEX));
									values.put("color", measureCursor.getString(MeasureColumns.MEASURE_COLOR_INDEX));
									values.put("textcolor", measureCursor.getString(MeasureColumns.MEASURE_TEXTCOLOR_INDEX));
									values.put("measureComment", measureCursor.getString(MeasureColumns.MEASURE_COMMENT_INDEX));

									importedMeasure.id = Measures.insertMeasure(mContext, values);

									// For each point in this measure
									Cursor pointCursor = mContext.getContentResolver().query(DatabaseHelper.getDemoContentUri(PointColumns.CONTENT_URI), PointColumns.QUERY_COLUMNS, "measureId = ?", new String[]{Long.toString(oldMeasureId)}, null);
									if (pointCursor.moveToFirst()) {
										do {
											Point importedPoint = new Point(pointCursor);

											values = new ContentValues();
											values.put("measureId", importedMeasure.id);
											values.put("x", pointCursor.getFloat(PointColumns.POINT_X_INDEX));
											values.put("y", pointCursor.getFloat(PointColumns.POINT_Y_INDEX));
											// The sequence value is copied unchanged, so the point
											// order within a measure is kept.
											values.put("seq", pointCursor.getLong(PointColumns.SEQUENCE_INDEX));

											importedPoint.id = Points.insertPoint(mContext, values);
										} while (pointCursor.moveToNext());
									}
									pointCursor.close();
								} while (measureCursor.moveToNext());
							}
							measureCursor.close();
						} while (drawingsCursor.moveToNext());
					}
					drawingsCursor.close();
				} while (foldersCursor.moveToNext());
			}
			foldersCursor.close();

			// Outside of for loop of folders, this is so we are sure all folder ids are inserted first.
			// A parent id is just a row ID, so needs updating to be the mapped row ID
			foldersCursor = mContext.getContentResolver().query(
					DatabaseHelper.getDemoContentUri(FolderColumns.CONTENT_URI),
					FolderColumns.QUERY_COLUMNS, "parentId IS NOT NULL", null, null);
			// Only folders with a parent are updated. Folders without one keep the parent they
			// received when inserted or matched.
			if (foldersCursor.moveToFirst()) {
				do {
					long id = foldersCursor.getLong(FolderColumns.ID_FOLDER_INDEX);
					long parentId = foldersCursor.getLong(FolderColumns.ID_PARENT_INDEX);
					ContentValues cv = new ContentValues(1);
					// Both the folder and its parent are translated through folderIds, which by
					// this point holds every folder of the trial version.
					cv.put("parentId", folderIds.get(parentId));
					// Both ids go through the map; for example, trial folder 7 with parent 3,
					// where 7 maps to 4 and 3 maps to 9, sets parent 9 on local folder 4.
					Folders.updateFolder(mContext, folderIds.get(id), cv);
				} while (foldersCursor.moveToNext());
			}
			foldersCursor.close();

			// The final value equals the number of drawings copied, which matches the maximum when
			// every trial drawing belongs to a trial folder.
			if (mListener != null) mListener.onProgessUpdate(progress);
		} catch (Exception e) {
	        Log.e(TAG, e);

			try {
				nestedErrorMessage = e.getMessage();
				// An empty message falls back to the cause's message. If there is no cause, the
				// resulting exception is caught below and "Unknown error." is used, so the message
				// is never left empty.
				if (nestedErrorMessage == null || nestedErrorMessage.length() == 0) {
					nestedErrorMessage = e.getCause().getMessage();
				}
			} catch (Exception e1) {
				nestedErrorMessage = "Unknown error.";
			}
        } finally {
			// End transaction - commit changes if there is no error message
			if (nestedErrorMessage == null || nestedErrorMessage.length() == 0) {
				Folders.getDatabaseHelper(mContext).getWritableDatabase().setTransactionSuccessful();
			}
			Folders.getDatabaseHelper(mContext).getWritableDatabase().endTransaction();
		}

		return nestedErrorMessage;
	}

	@Override
	protected void onPostExecute(final String result) {
		if (mListener != null) {
			mListener.onTaskExecuted(this, result);
		}
	}

}
