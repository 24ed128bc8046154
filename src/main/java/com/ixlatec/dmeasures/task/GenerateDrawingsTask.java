/*
 * Exports drawings, given as id strings, to image files under a folder in the external pictures
 * directory, and optionally also inserts each one into the system image store. doInBackground
 * picks the folder ("share", emptied first, or the gallery bucket from settings), gives each
 * drawing a unique name, renders it with generateDrawing and records its file Uri in uris keyed by
 * the id string. Progress goes to the listener before each drawing and once more at the end.
 * onPostExecute passes the map to the listener and then, for media-store exports, asks the media
 * scanner to index the files.
 */
package com.ixlatec.dmeasures.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.widget.Toast;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generate drawing images and store into given folder.
 */
public class GenerateDrawingsTask extends AsyncTask<String, Void, HashMap<String, Uri>> {

    /**
     * Chooses the mode: false writes into the "share" folder and clears it, true writes into the
     * gallery bucket, keeps old files and inserts each image into the media store.
     */
    private boolean insertInMediaStore = false;
    private String fileExtension = "jpg";
    private String fileMimeType = "image/jpeg";
    private CompressFormat compressFormat = CompressFormat.JPEG;
    private Context context;
    private TaskListener listener;

    /**
     * Filled during doInBackground: key is the id string as passed in, value is the file Uri of
     * the written image; drawings whose row is missing or whose write failed have no entry.
     */
    HashMap<String, Uri> uris;

    public GenerateDrawingsTask(Context context, TaskListener listener) {
        this(context, listener, false);
    }

    public GenerateDrawingsTask(Context context, TaskListener listener, boolean insertMediaStore) {
        this.context = context;
        this.listener = listener;
        this.insertInMediaStore = insertMediaStore;
    }

    @Override
    protected HashMap<String, Uri> doInBackground(String... param) {
        ArrayList<String> fileNames = new ArrayList<String>();
        // Only the share folder is emptied; media-store exports keep earlier files and pick fresh
        // names instead.
        boolean clearFolder = !isInsertInMediaStore();
        uris = new HashMap<String, Uri>();

        // Check if no drawing should be generated
        if (param.length == 0)
            return uris;

        // Checked the destination folder, create if not existed
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String folderName = null;

        if (isInsertInMediaStore()) {
            String appName = context.getResources().getString(R.string.app_name);
            // The bucket name comes from the "gallery_bucket" setting, and a null or empty value
            // falls back to the app name.
            folderName = settings.getString("gallery_bucket", appName);
            if (folderName == null || folderName.length() == 0) {
                folderName = appName;
            }
        } else {
            folderName = "share";
        }

        File appDir = FileUtil.getExternalPicturesDirectory();
        if (appDir == null) {
            showToast(context, context.getString(R.string.error_generatedrawing_appdir));
            // A null result, unlike the empty map returned for no ids, makes onPostExecute skip
            // the media scan.
            return null;
        }

        File sdCardDir = new File(appDir, folderName);
        if (!sdCardDir.exists() && !sdCardDir.mkdirs()) {
            showToast(context, context.getString(R.string.error_generatedrawing_appdir));
            return null;
        }

        // Clear previous files in the bucket
        if (clearFolder) {
            File[] files = sdCardDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                // Only plain files are removed, and a ".nomedia" marker is kept.
                if (files[i].isFile() && !".nomedia".equals(files[i].getName())) {
                    try {
                        files[i].delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        for (int index = 0; index < param.length; index++) {
            Cursor cursor = null;
            try {
                // Progress is reported from the background thread with the zero-based index of the
                // drawing about to be processed.
                if (listener != null)
                    listener.onProgessUpdate(index);

                cursor = Drawings.getDrawingCursor(context, Long.parseLong(param[index]));

                // An id with no matching row is skipped silently, so it gets no entry in uris.
                if (cursor.moveToFirst()) {
                    Drawing drawing = new Drawing(cursor);

                    // Generate uniquely file name based on drawing title
                    String baseFileName = FileUtil.getSafeFileName(drawing.name);
                    String destFileName = baseFileName;
                    int counter = 1;
                    // Names are made unique within this run: a second drawing named "Plan" becomes
                    // "Plan_1", a third "Plan_2"; the base is first cut to 27 minus the counter's
                    // digit count, so a long name with counter 1 ends up 28 characters.
                    while (fileNames.contains(destFileName)) {
                        destFileName = baseFileName;
                        if (destFileName.length() > 27 - (Integer.toString(counter).length()))
                            destFileName = destFileName.substring(0, 27 - (Integer.toString(counter).length()));
                        destFileName += "_" + counter++;
                    }
                    fileNames.add(destFileName);

                    // Check for file existence and remove it if any
                    File destFile = new File(sdCardDir, destFileName + "." + getFileExtension());
                    // A file left from an earlier run is overwritten in share mode, but in
                    // media-store mode a numeric suffix is added until a free name is found, so
                    // "Plan.jpg" existing leads to "Plan_1.jpg".
                    if (destFile.exists()) {
                        if (clearFolder) {
                            destFile.delete();
                        } else {
                            int cnt = 0;
                            do {
                                cnt++;
                                destFile = new File(sdCardDir, destFileName + "_" + cnt + "." + getFileExtension());
                            } while (destFile.exists());
                            destFileName = destFile.getName();
                        }
                    }

                    // Generate the drawing and write it to external storage
                    generateDrawing(drawing, destFile, settings);

                    // Write drawing file into media store of Android system
                    if (isInsertInMediaStore()) {
                        ContentValues values = new ContentValues();
                        values.put(ImageColumns.TITLE, drawing.name);
                        values.put(ImageColumns.DISPLAY_NAME, drawing.name);
                        values.put(ImageColumns.DESCRIPTION, context.getResources().getString(R.string.export_description));
                        values.put(ImageColumns.DATE_ADDED, System.currentTimeMillis());
                        values.put(ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                        values.put(ImageColumns.DATE_MODIFIED, System.currentTimeMillis());
                        values.put(ImageColumns.MIME_TYPE, "image/jpeg");
                        // The bucket id is the hash code of the lower-cased folder name, so every
                        // export to the same folder lands in the same gallery bucket.
                        values.put(ImageColumns.BUCKET_ID, folderName.toLowerCase().hashCode());
                        values.put(ImageColumns.BUCKET_DISPLAY_NAME, folderName);

                        // The exported file is copied to a temporary sibling, which is decoded and
                        // recompressed into the store entry, then deleted.
                        File copyFile = new File(destFile.getParentFile(), destFile.getName().replaceAll(
                                "." + getFileExtension(), "_tmp." + getFileExtension()));
                        FileUtil.copyFile(destFile, copyFile);

                        Uri insertUri = context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
                        OutputStream out = context.getContentResolver().openOutputStream(insertUri);
                        try {
                            Bitmap bm = ImageUtil.getBitmap(copyFile, context);
                            // Media-store entries use a fixed quality of 80, while the file on
                            // disk uses the "export_quality" setting.
                            bm.compress(getCompressFormat(), 80, out);
                            out.flush();
                        } finally {
                            out.close();
                        }

                        copyFile.delete();
                    }

                    // The map stores the file on external storage, not the media-store Uri, and
                    // onPostExecute scans those paths.
                    uris.put(param[index], Uri.fromFile(destFile));
                }

            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                Log.e(getClass().getName(), e1);
                showToast(context, e1.getLocalizedMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(getClass().getName(), e);
                showToast(context, e.getLocalizedMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        // A last call with the total count marks completion.
        if (listener != null)
            listener.onProgessUpdate(param.length);

        return uris;
    }

    /**
     * Shows the text on the main thread, since the tasks work on a thread without a message loop.
     */
    static void showToast(final Context context, final String text) {
        // Posting to the main looper lets this be called from doInBackground; CreateZoomBitmapTask
        // also uses it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void generateDrawing(Drawing drawing, File destFile, SharedPreferences settings) throws IOException {

        // The drawing is first rendered with the flags (true, false); if that returns null, it is
        // rendered again with (false, true).
        Bitmap bm = DrawingFactory.generateDrawing(context, drawing, true, false);
        if (bm == null)
            bm = DrawingFactory.generateDrawing(context, drawing, false, true);

        FileOutputStream out = new FileOutputStream(destFile);
        try {
            // Quality comes from the "export_quality" setting, default 80, and the format from
            // compressFormat, which is JPEG unless changed.
            bm.compress(getCompressFormat(), settings.getInt("export_quality", 80), out);
            out.flush();
        } finally {
            out.close();
        }

    }

    @Override
    protected void onPostExecute(HashMap<String, Uri> result) {
        // The listener is told first, then the scan is started, and the scan runs only if result
        // is non-null, media-store mode is on and the "export_mediascan" setting (default true)
        // allows it.
        if (listener != null) {
            listener.onTaskExecuted(this, result);
        }

        // Trigger rescan Android file system so that the drawings can be loaded
        // into image gallery
        if (result != null && isInsertInMediaStore()
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("export_mediascan", true)) {

            String[] paths = new String[result.size()];
            String[] mimeTypes = new String[result.size()];

            String[] keys = result.keySet().toArray(new String[0]);
            for (int i = 0; i < keys.length; i++) {
                // Each stored file Uri is turned back into a filesystem path, and every file is
                // given the same MIME type from fileMimeType.
                paths[i] = new File(result.get(keys[i]).getPath()).toString();
                mimeTypes[i] = getFileMimeType();
            }
            MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        }

    }

    /**
     * @return the uris
     */
    public HashMap<String, Uri> getUris() {
        // Null until doInBackground has started; afterwards it holds the same map passed to
        // onPostExecute.
        return uris;
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return the fileExtension
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * @param fileExtension
     *            the fileExtension to set
     */
    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * @return the fileMimeType
     */
    public String getFileMimeType() {
        return fileMimeType;
    }

    /**
     * @param fileMimeType
     *            the fileMimeType to set
     */
    public void setFileMimeType(String fileMimeType) {
        this.fileMimeType = fileMimeType;
    }

    /**
     * @return the compressFormat
     */
    public CompressFormat getCompressFormat() {
        return compressFormat;
    }

    /**
     * @param compressFormat
     *            the compressFormat to set
     */
    public void setCompressFormat(CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }

    /**
     * @return the insertInMediaStore
     */
    public boolean isInsertInMediaStore() {
        return insertInMediaStore;
    }

    /**
     * @param insertInMediaStore
     *            the insertInMediaStore to set
     */
    public void setInsertInMediaStore(boolean insertInMediaStore) {
        this.insertInMediaStore = insertInMediaStore;
    }

}
