package com.ixlatec.dmeasures.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Creates a drawing row, or updates one, for an image. It optionally copies the source into
 * private storage, then writes a size-limited image and a thumbnail there, both named by the
 * drawing id.
 */
public class CreateDrawingTask {

    private static final String TAG = CreateDrawingTask.class.getName();

    private final int ACTION_CREATE = 0;
    private final int ACTION_EDIT = 1;

    /**
     * execute sets this to edit when it gets a positive drawingId, and nothing here sets it back.
     */
    private int action = ACTION_CREATE;
    private Context mContext;
    private long mFolderId;

    /**
     * The task that generates a drawing which can be run in background.
     * 
     * @param context
     *            The application context.
     * @param folderId
     *            The default folder to save the drawing.
     * 
     */
    public CreateDrawingTask(Context context, long folderId) {
        mContext = context;
        mFolderId = folderId;
    }

    /**
     * Execute the task to create a drawing. If #drawingId > 0, then the drawing
     * with id = #drawingId will be updated with the new image Uri.
     * 
     * @param imageUri
     *            The image Uri of drawing.
     * @param drawingId
     *            The drawing id.
     * @return The new inserted or updated drawing id.
     */
    public Long execute(Uri imageUri, long drawingId) {

        // Gets the image file path and the image rotation
        String imageFilePath = null;
        int orientation = 0;
        // Stays -1 when drawingId is not positive and no image path can be resolved, and is
        // returned as is.
        long _id = -1;

        if (drawingId > 0) {
            action = ACTION_EDIT;
            _id = drawingId;
        }

        // file: URIs take their rotation from EXIF; other URIs take the path and rotation from the
        // media store.
        if (imageUri.toString().startsWith("file:")) {
            imageFilePath = imageUri.getPath();
            // If EXIF cannot be read, orientation stays 0 and the path is still used.
            try {
                ExifInterface exif = new ExifInterface(imageFilePath);
                // A missing tag gives 0; any value other than the three rotate constants, flips
                // included, is treated as no rotation.
                int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (exifRotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                }
            } catch (IOException e) {

            }

        } else {
            // Column order matters: index 0 is the file path and index 1 is the rotation in
            // degrees.
            Cursor cursor = MediaStore.Images.Media.query(mContext.getContentResolver(), imageUri,
                    new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION });
            // With no row, imageFilePath stays null and nothing below runs.
            if (cursor != null && cursor.moveToFirst()) {
                imageFilePath = cursor.getString(0);
                orientation = cursor.getInt(1);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // Saves the drawing into the database, thumbnails and image will be
        // saved later
        if (imageFilePath != null && imageFilePath.length() > 0) {
            FileOutputStream fos = null;
            // The row is written before any file work so that its id exists to name the files
            // below.
            if (action == ACTION_CREATE) {
                ContentValues values = new ContentValues(4);
                values.put("folderId", mFolderId);
                values.put("name", Drawing.getDefaultName(mContext));
                values.put("fullimage", imageUri.toString());
                values.put("orientation", orientation);
                _id = Drawings.insertDrawing(mContext, values);
            } else {
                ContentValues values = new ContentValues(2);
                values.put("fullimage", imageUri.toString());
                values.put("orientation", orientation);
                Drawings.updateDrawing(mContext, _id, values);
            }

            // Copy the original image into app folder in case user
            // settings allow
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Copying is on by default. On success, later steps read the private "<id>_ori.jpg"
            // and the row points at it. If the copy fails, the row keeps the source URI.
            if (settings.getBoolean("copy_original", true)) {
                try {
                    // Deleting first lets a repeated edit of the same drawing replace the earlier
                    // copy.
                    File oriFile = new File(mContext.getFilesDir(), _id + "_ori.jpg");
                    if (oriFile.exists()) {
                        oriFile.delete();
                    }
                    FileUtil.copyFile(new File(imageFilePath), oriFile);
                    imageFilePath = oriFile.getAbsolutePath();
                    imageUri = Uri.fromFile(oriFile);
                    ContentValues values = new ContentValues(1);
                    values.put("fullimage", imageUri.toString());
                    Drawings.updateDrawing(mContext, _id, values);
                } catch (Exception e1) {
                    Log.e(TAG, e1);
                }
            }

            // File objects to hold the image and thumbnail file
            File imageFile = null;
            File thumbFile = null;

            try {

                Log.v(TAG, "Load image " + imageFilePath + ", orientation = " + orientation);
                byte[] bitmapBytes = new byte[0];

                // try to handle the OutOfMemory while generating image by trying
                // with 3 times, each time with less memory
                int maxWidth = ImageUtil.getMaxImageSize(mContext);
                boolean scaleDown = false;
                // There are at most three attempts: full size, then with scaleDown, then also with
                // a width reduced by a quarter. An OutOfMemoryError from the third attempt is an
                // Error, not an Exception, so it escapes the catch below and leaves execute.
                for (int i = 0; i <= 2; i++) {
                    try {
                        Log.v("Load image " + imageFilePath + ", max size = " + maxWidth + ", scale down = " + scaleDown);

                        File imgFile = new File(imageFilePath);
                        Bitmap bm = ImageUtil.getBitmap(imgFile, maxWidth, scaleDown);
                        // The image is bounded by a square of side maxWidth, and the orientation
                        // is passed along.
                        bm = ImageUtil.fitBitmapInRect(bm, new RectF(0, 0, maxWidth, maxWidth), false, orientation);
                        bitmapBytes = ImageUtil.getBitmapBytes(bm);
                        bm.recycle();
                        break;
                    } catch (OutOfMemoryError e) {
                        // Try to recover by calling GC to free the memory
                        System.gc();
                        if (i == 0) {
                            scaleDown = true;
                        } else if (i == 1) {
                            // For example, 2048 becomes 1536, and 1001 becomes ceil(750.75) = 751.
                            maxWidth = (int) Math.ceil(maxWidth * 0.75F);
                        } else {
                            throw e;
                        }
                    }
                }

                Log.v("Image loaded.");
                Log.v(TAG, "Save image to disk");
                Log.v(TAG, "image = " + bitmapBytes.length + " bytes");

                // Save the image into app folder
                imageFile = new File(mContext.getFilesDir(), _id
                        + imageFilePath.substring(imageFilePath.lastIndexOf(".")));
                // The name is the id plus the source extension, so "12_ori.jpg" gives "12.jpg". A
                // path with no dot makes substring(-1) throw, which is caught below.
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                // openFileOutput writes into getFilesDir by name only, which is the same directory
                // imageFile points to.
                fos = mContext.openFileOutput(imageFile.getName(), Context.MODE_PRIVATE);
                fos.write(bitmapBytes);
                fos.close();

                Log.v(TAG, "Generate thumbnail from image");

                // Generate thumbnail image and save into app folder
                Bitmap thumb = null;
                // Create builds the thumbnail straight from the image file. Edit re-renders the
                // stored drawing through DrawingFactory, using the newly written image.
                if (action == ACTION_CREATE) {
                    // Really create a thumbnail image from full image file
                    thumb = ImageUtil.getThumbnail(new File(imageFilePath), mContext);
                } else {
                    // Re-create the drawing instance to generate the thumbnail
                    // drawing
                    Cursor cursor = Drawings.getDrawingCursor(mContext, _id);
                    try {
                        cursor.moveToFirst();
                        Drawing d = new Drawing(cursor);
                        d.image = imageFile.toURI().toString();
                        thumb = DrawingFactory.generateDrawing(mContext, d, false, true);
                        thumb = ImageUtil.getThumbnail(thumb, mContext);
                    } finally {
                        cursor.close();
                    }
                }
                byte[] thumbBytes = ImageUtil.getBitmapBytes(thumb);

                thumbFile = new File(mContext.getFilesDir(), _id + "_thumb.jpg");
                if (thumbFile.exists()) {
                    thumbFile.delete();
                }
                fos = mContext.openFileOutput(thumbFile.getName(), Context.MODE_PRIVATE);
                fos.write(thumbBytes);
                fos.close();

            } catch (Exception e) {
                Log.e(TAG, e);
                // Any failure leaves both URIs unset in the database, even if the image file was
                // already written.
                imageFile = null;
                thumbFile = null;
            } finally {
                // This covers a write that threw before its own close.
                if (fos != null)
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
            }

            // Update the database with case of success generating full image and thumbnail
            Log.v(TAG, "Update drawing into database with image and thumbnail uri");
            try {
                ContentValues values = new ContentValues(2);
                // If both files failed, values is empty when it is passed to updateDrawing.
                if (imageFile != null)
                    values.put("image", imageFile.toURI().toString());
                if (thumbFile != null)
                    values.put("thumbnail", thumbFile.toURI().toString());
                Drawings.updateDrawing(mContext, _id, values);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }

        return _id;
    }
}
