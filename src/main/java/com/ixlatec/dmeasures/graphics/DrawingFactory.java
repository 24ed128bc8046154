/*
 * Produces a bitmap of a drawing's photo with its measures painted on it. generateDrawing picks
 * the source file, decodes and fits it, and makes sure the bitmap is mutable. drawMeasures then
 * sets MeasureFactory's static scale factor from the bitmap-to-screen ratio, paints every measure
 * and resets the factor. That factor is shared state, so it is non-zero only while drawMeasures
 * runs.
 */
package com.ixlatec.dmeasures.graphics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.File;

/**
 * Renders a drawing: its photo with its measures drawn over it, as MeasureFactory draws them on
 * the screen.
 */
public class DrawingFactory {

	private static final String TAG = DrawingFactory.class.getSimpleName();

	/**
	 * Longest side of a drawing rendered from the full image.
	 */
	public static final int ULTIMATE_IMAGE_SIZE = 4096;

	/**
	 * Renders the drawing. With fullImage the original photo (drawing.fullImage, turned upright
	 * by drawing.orientation) is used at up to ULTIMATE_IMAGE_SIZE, otherwise the stored scaled
	 * image (drawing.image, already upright). Measures are scaled with the image as they look on
	 * a screen showing the whole photo. With retry a lack of memory makes it try again at half the
	 * size, up to three times.
	 * 
	 * @return a new mutable bitmap, or null on failure
	 */
	public static Bitmap generateDrawing(Context context, Drawing drawing, boolean fullImage, boolean retry) {
		String imagePath;
		int rotation;
		if (fullImage) {
			imagePath = getFullImagePath(context, drawing);
			rotation = drawing.orientation;
		} else {
			imagePath = drawing.image;
			rotation = 0;
		}
		if (imagePath == null) {
			return null;
		}

		File imageFile = new File(imagePath);
		// Integer.MAX_VALUE marks no limit; the retry path replaces it with the image's real
		// longest side.
		int maxSize = fullImage ? ULTIMATE_IMAGE_SIZE : Integer.MAX_VALUE;
		// Runs attempts 0, 1 and 2, and an OutOfMemoryError in attempt 2 ends with null; for the
		// full image the limits are 4096, then 2048, then 1024.
		for (int attempt = 0;; attempt++) {
			try {
				Bitmap photo = ImageUtil.getBitmap(imageFile, maxSize, false, false);
				if (photo == null) {
					return null;
				}
				// Without a size limit the image keeps its own size (rotation is 0 then).
				Bitmap result = maxSize == Integer.MAX_VALUE ? photo
						: ImageUtil.fitBitmapInRect(photo, new RectF(0, 0, maxSize, maxSize), false, rotation);
				// Canvas needs a mutable bitmap, so an immutable one is replaced by a mutable
				// ARGB_8888 copy; when a mutable result is a new bitmap from fitBitmapInRect, the
				// decoded photo is released.
				if (!result.isMutable()) {
					Bitmap copy = result.copy(Bitmap.Config.ARGB_8888, true);
					result.recycle();
					result = copy;
				} else if (result != photo) {
					photo.recycle();
				}
				drawMeasures(context, drawing, new Canvas(result), result.getWidth(), result.getHeight());
				return result;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of memory rendering drawing " + drawing.id);
				if (!retry || attempt >= 2) {
					return null;
				}
				// Asks for a collection before the smaller try.
				System.gc();
				if (maxSize == Integer.MAX_VALUE) {
					// On the first retry for a scaled image, a 3000 by 2000 file gives 3000,
					// halved below to 1500 and then 750; from then on fitBitmapInRect is used too.
					Rect size = ImageUtil.getBitmapSize(imageFile);
					maxSize = Math.max(size.width(), size.height());
				}
				maxSize /= 2;
			} catch (Exception e) {
				Log.e(TAG, e);
				return null;
			}
		}
	}

	/**
	 * The path of the drawing's original photo: from a "file:" URI, or from the media store row a
	 * content URI names. Null when there is none.
	 */
	private static String getFullImagePath(Context context, Drawing drawing) {
		if (drawing.fullImage == null) {
			return null;
		}
		if (drawing.fullImage.startsWith("file:")) {
			return Uri.parse(drawing.fullImage).getPath();
		}
		String path = null;
		Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), Uri.parse(drawing.fullImage),
				new String[] { MediaStore.Images.Media.DATA });
		// The query gives null when no provider resolves the content URI; a missing row also
		// leaves the path null.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Draws the drawing's measures over the whole canvas, at the scale the photo would have fitted
	 * on the screen, and then resets MeasureFactory's scale factor.
	 */
	private static void drawMeasures(Context context, Drawing drawing, Canvas canvas, int width, int height) {
		Cursor cursor = Measures.getMeasuresCursor(context, drawing.id);
		try {
			if (!cursor.moveToFirst()) {
				return;
			}
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			float screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
			float screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
			// The larger of the two side ratios, which is how much the bitmap exceeds the screen
			// when fitted to it: 4000 by 3000 on a 1920 by 1080 screen gives max(2.08, 2.78) =
			// 2.78.
			float ratio = Math.max(Math.max(width, height) / screenLong, Math.min(width, height) / screenShort);
			MeasureFactory.setScaleFactor(MeasureFactory.getDimensionThicknessFactor(context) * metrics.density * ratio);
			try {
				RectF viewPort = new RectF(0, 0, width, height);
				do {
					Measure measure = new Measure(cursor, true, context);
					MeasureFactory.drawMeasure(context, canvas, MeasureFactory.getMeasurePaint(context), measure, viewPort,
							drawing.orientation);
				} while (cursor.moveToNext());
			} finally {
				// Reset even when drawing throws, so later on-screen drawing does not inherit this
				// scale.
				MeasureFactory.setScaleFactor(0);
			}
		} finally {
			cursor.close();
		}
	}
}
