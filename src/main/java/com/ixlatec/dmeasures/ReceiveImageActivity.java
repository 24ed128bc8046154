/*
 * Takes an image sent or opened from another app and turns it into a drawing for editing.
 * Initialization takes the image URI from EXTRA_STREAM or the intent data, and CreateTask builds a
 * drawing in the default folder. For ACTION_SEND, the editor opens and this activity finishes. For
 * any other action, the editor runs for a result, and then an overwrite / save-as / cancel dialog
 * picks outputFilePath. GenerateDrawingsTask renders the drawing, and onTaskExecuted moves the
 * rendered file to that path, scans it and shows a toast. exit deletes the temporary drawing and
 * finishes. The fields survive recreation through the saved Bundle.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixlatec.dialog.file.FileDialog;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.task.CreateDrawingTask;
import com.ixlatec.dmeasures.task.GenerateDrawingsTask;
import com.ixlatec.dmeasures.task.TaskListener;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.folder.util.FolderUtil;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ReceiveImageActivity extends Activity implements TaskListener {
	private static final String STATE_OUTPUTFILEPATH = "OUTPUTFILEPATH";
	private static final String STATE_DRAWING_ID = "DRAWING_ID";
	private static final String STATE_INPUT_URI = "INPUT_URI";
	private static final String STATE_INTENT_ACTION = "INTENT_ACTION";

	public static final int EDITIMAGE_RESULT = 1;
	public static final int PICK_FILE_RESULT = 2;

	/**
	 * Replaced from the saved state or the launching intent before any use.
	 */
	protected String intentAction = Intent.ACTION_SEND;
	protected Uri inputUri = null;
	/**
	 * Stays -1 unless the action is not ACTION_SEND; exit deletes only positive ids, so a drawing
	 * opened in the editor through ACTION_SEND is kept.
	 */
	protected long drawingId = -1;
	protected String outputFilePath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initialize(savedInstanceState);
	}

	private void initialize(Bundle savedInstanceState) {
		// setup the activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_edit);

		// restore previous state
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_INTENT_ACTION)) {
			intentAction = savedInstanceState.getString(STATE_INTENT_ACTION);

			if (savedInstanceState.containsKey(STATE_INPUT_URI)) {
				inputUri = savedInstanceState.getParcelable(STATE_INPUT_URI);
			}

			if (savedInstanceState.containsKey(STATE_DRAWING_ID)) {
				drawingId = savedInstanceState.getLong(STATE_DRAWING_ID);
			}

			if (savedInstanceState.containsKey(STATE_OUTPUTFILEPATH)) {
				outputFilePath = savedInstanceState.getString(STATE_OUTPUTFILEPATH);
			}
		} else {
			intentAction = getIntent().getAction();

			// get the URI for the input image
			if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
				inputUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			} else if (getIntent().getData() != null) {
				inputUri = getIntent().getData();
			} else {
				// drawingId is still -1 here, so exit deletes nothing and only finishes.
				exit();
			}

			// create the new drawing and open it for editing
			if (inputUri != null) {
				new CreateTask().execute(inputUri);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(STATE_INTENT_ACTION, intentAction);
		outState.putParcelable(STATE_INPUT_URI, inputUri);
		outState.putLong(STATE_DRAWING_ID, drawingId);

		// Stored only when already chosen, so a restore before the choice leaves it null.
		if (outputFilePath != null) {
			outState.putString(STATE_OUTPUTFILEPATH, outputFilePath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case EDITIMAGE_RESULT:
				// open overwrite/saveas dialog
				if (resultCode == Activity.RESULT_OK) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Not cancelable, so back or an outside tap cannot dismiss it; only the three
					// buttons end it.
					builder.setMessage(R.string.overwriteorsaveas_msg).setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exit();
						}
					}).setNeutralButton(R.string.overwriteorsaveas_overwrite, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Overwrite writes to the source image's own path, which is null when
							// getInputFilePath cannot resolve it.
							outputFilePath = getInputFilePath();

							generateFile();
						}
					}).setPositiveButton(R.string.overwriteorsaveas_saveas, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String defaultFolder = "";
							String imageFilePath = getInputFilePath();
							Intent saveIntent = new Intent();
							saveIntent.setClass(ReceiveImageActivity.this, FileDialog.class);
							// The file dialog starts in the source's folder with its name filled
							// in, but only when that file exists locally.
							if (imageFilePath != null && imageFilePath.length() > 0) {
								File imageFile = new File(imageFilePath);
								if (imageFile.exists()) {
									defaultFolder = imageFile.getParentFile().toString();
									saveIntent.putExtra("DEFAULT_FILENAME", imageFile.getName());
								}
							}

							if (defaultFolder.length() > 0) {
								saveIntent.putExtra("START_PATH", defaultFolder);
							}
							saveIntent.putExtra("FILENAME_REGEXP", ".*\\.(jpg|jpeg|JPG|JPEG)");
							startActivityForResult(saveIntent, PICK_FILE_RESULT);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					exit();
				}
				break;

			case PICK_FILE_RESULT:
				if (resultCode == Activity.RESULT_OK) {
					outputFilePath = data.getStringExtra("RESULT_PATH");
					if (outputFilePath != null && outputFilePath.length() > 0) {
						// The check ignores case: "photo" becomes "photo.jpg", while "a.JPEG" is
						// kept as it is.
						if (!outputFilePath.toLowerCase().endsWith(".jpg") && !outputFilePath.toLowerCase().endsWith(".jpeg")) {
							outputFilePath = outputFilePath + ".jpg";
						}

						generateFile();
					} else {
						exit();
					}
				} else {
					exit();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * A file: URI gives its path directly; any other URI is looked up through MediaStore's DATA
	 * column. Any exception is swallowed, and the result is null when no path is found.
	 */
	protected String getInputFilePath() {
		String imageFilePath = null;
		try {
			if (inputUri.toString().startsWith("file:")) {
				imageFilePath = inputUri.getPath();
			} else {
				Cursor cursor = MediaStore.Images.Media.query(
						getContentResolver(),
						inputUri,
						new String[] {
								MediaStore.Images.ImageColumns.DATA}
						);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst() == true) {
							imageFilePath = cursor.getString(0);
						}
					} finally {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
		}

		return imageFilePath;
	}

	protected void generateFile() {
		try {
			// Requests a garbage collection and pauses 50 ms before rendering starts; an interrupt
			// only cuts the pause short.
			System.gc();
			Thread.sleep(50);
		} catch (InterruptedException e1) {
		}

		GenerateDrawingsTask task = new GenerateDrawingsTask(this, this);
		// The task takes drawing ids as strings; its result arrives in onTaskExecuted.
		task.execute(new String[] {Long.toString(drawingId)});
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	protected void exit() {
		if (drawingId > 0) {
			Drawings.deleteDrawing(this, drawingId);
		}

		finish();
	}

	@Override
	public void onTaskExecuted(AsyncTask task, Object result) {
		// A null or empty result ends the activity with no toast.
		if (result == null) {
			exit();
		} else {
			@SuppressWarnings ("unchecked")
			HashMap<String, Uri> uris = (HashMap<String, Uri>) result;
			if (uris.size() == 0) {
				exit();
			} else {
				boolean hasErrors = false;
				List<String> sdPath = FolderUtil.getStorageDirectoriesList();
				Iterator<String> it = uris.keySet().iterator();
				// Only the first entry of the map is used.
				if (it.hasNext()) {
					// This local shadows the field; the key is the drawing id as a string.
					String drawingId = it.next();
					Uri fileUri = uris.get(drawingId);
					try {
						// new File(URI) accepts only file: URIs; any other scheme throws, which
						// counts as an error.
						File oriFile = new File(new URI(fileUri.toString()));
						File destFile = new File(outputFilePath);
						// The existing target is removed first so that the rename or copy does not
						// meet an existing file.
						if (destFile.exists()) {
							destFile.delete();
						}

						// on one of the storage directories the file is copied instead of renamed
						boolean isExternalSd = false;
						for (String sd : sdPath) {
							if (destFile.getAbsolutePath().startsWith(sd)) {
								isExternalSd = true;
								break;
							}
						}

						// Under a listed storage directory, the file is copied and the original
						// deleted; elsewhere it is renamed. hasErrors is still false here, so only
						// a failed rename sets it.
						if (isExternalSd) {
							FileUtil.copyFile(oriFile, destFile);
							oriFile.delete();
						} else if (hasErrors || !oriFile.renameTo(destFile)) {
							hasErrors = true;
						}

						if (!hasErrors) {
							// Registers the new file so that media apps can list it.
							MediaScannerConnection.scanFile(this, new String[] {destFile.getAbsolutePath()}, new String[] {"image/*"}, null);
						}
					} catch (Exception e) {
						hasErrors = true;
						e.printStackTrace();
					}
				}

				Toast toast;
				if (hasErrors) {
					String message = String.format(getResources().getString(R.string.msg_save_error), outputFilePath);

					toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
				} else {
					String message = String.format(getResources().getString(R.string.msg_save_done), outputFilePath);

					toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
				}
				toast.show();

				// Runs after either toast, so the temporary drawing is deleted whether the save
				// worked or not.
				exit();
			}
		}
	}

	@Override
	public void onProgessUpdate(int newProgress) {
	}

	@Override
	public void onMaximumUpdate(int newMax) {
	}

	private class CreateTask extends AsyncTask<Uri, Void, Long> {
		@Override
		protected Long doInBackground(Uri... params) {
			Uri imageUri = params[0];
			// Used when the default-folder lookup finds no row.
			long folderId = 2;

			// get the default folder
			Cursor folderCursor = Folders.getFolderCursor(ReceiveImageActivity.this, getResources().getString(R.string.default_folder_name));
			if (folderCursor != null) {
				if (folderCursor.moveToFirst()) {
					folderId = folderCursor.getLong(0);
				}
				folderCursor.close();
			}
			
			// If the URI passed in is null, it is read again from the intent in the same order as
			// in initialization.
			if(imageUri == null) {
				if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
					imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				} else if (getIntent().getData() != null) {
					imageUri = getIntent().getData();
				}
			}

			// The returned drawing id becomes the result handed to onPostExecute.
			return new CreateDrawingTask(ReceiveImageActivity.this, folderId).execute(imageUri, -1L);
		}

		@Override
		protected void onPostExecute(Long result) {
			Intent intent = new Intent();
			// ACTION_SEND hands the drawing to the editor and finishes at once. Other actions keep
			// the id so that exit can delete it, and wait for EDITIMAGE_RESULT.
			if (intentAction.equals(Intent.ACTION_SEND)) {	
				intent.setClass(ReceiveImageActivity.this, EditDrawingActivity.class);

				intent.putExtra("ID_DRAWING", result);
				startActivity(intent);

				finish();
			} else {
				ReceiveImageActivity.this.drawingId = result;
				intent.setClass(ReceiveImageActivity.this, EditExternalPictureActivity.class);
				intent.putExtra("ID_DRAWING", result);
				startActivityForResult(intent, EDITIMAGE_RESULT);
			}
		}
	}
}
