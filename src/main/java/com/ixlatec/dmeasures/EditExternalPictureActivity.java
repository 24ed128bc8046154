/*
 * Keeps all of the drawing editor and changes only how it ends: once everything is stored, it sets
 * RESULT_OK and then finishes.
 */
package com.ixlatec.dmeasures;

/**
 * The editor started by ReceiveImageActivity for ACTION_EDIT. Done leaves with RESULT_OK once
 * everything is stored, Back with RESULT_CANCELED. The temporary drawing is left for
 * ReceiveImageActivity, which writes the picture and deletes it.
 */
public class EditExternalPictureActivity extends EditDrawingActivity {

	@Override
	protected void onStored() {
		setResult(RESULT_OK);
		finish();
	}
}
