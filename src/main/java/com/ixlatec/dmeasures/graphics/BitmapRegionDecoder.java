/*
 * Wraps the platform region decoder so that a rectangle of a large image can be decoded without
 * loading the whole image.
 */
package com.ixlatec.dmeasures.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes rectangles of a large image for the magnifier, handing on to
 * android.graphics.BitmapRegionDecoder.
 */
public class BitmapRegionDecoder {

	private final android.graphics.BitmapRegionDecoder mDecoder;

	/**
	 * Reads the image from the stream, which is closed afterwards.
	 */
	public BitmapRegionDecoder(InputStream is, boolean isShareable) throws IOException {
		try {
			mDecoder = android.graphics.BitmapRegionDecoder.newInstance(is, isShareable);
		} finally {
			// The stream is closed even when newInstance throws.
			is.close();
		}
		// Checked only after the stream is closed, so a failed build still releases the stream.
		if (mDecoder == null) {
			throw new IOException("Image cannot be decoded");
		}
	}

	/**
	 * rect is in the full image's pixels, within getWidth by getHeight.
	 */
	public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
		return mDecoder.decodeRegion(rect, options);
	}

	public int getWidth() {
		return mDecoder.getWidth();
	}

	public int getHeight() {
		return mDecoder.getHeight();
	}
}
