/*
 * Turns image files, named by plain paths or "file:" URI strings, into bytes, bitmaps and JPEG
 * data, and draws the editor's magnifier bitmaps. Files are decoded through toFile, readFile and
 * then decode, so the whole file is held in memory and given to BitmapFactory as bytes. The sized
 * getBitmap decodes the bounds first to pick a power-of-two sample size, then decodes again with
 * it. fitRectInRect works out the fitted size that fitBitmapInRect draws through one Matrix of
 * rotation, translation and scale, and the thumbnail and JPEG helpers build on that pair. The
 * magnifiers map image pixels to circle pixels on a circle-clipped canvas.
 */
package com.ixlatec.dmeasures.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.graphics.BitmapRegionDecoder;
import com.ixlatec.dmeasures.graphics.MeasureFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

/**
 * Decoding, scaling, rotating and compressing of images. Files may be given as paths or as
 * "file:" URI strings (the form drawings store). Rotations are in degrees, clockwise on the
 * screen, as in Matrix.postRotate and the EXIF/MediaStore orientation.
 */
public class ImageUtil {

	/**
	 * Log tag for the read and decode failures that are caught and logged here.
	 */
	private static final String TAG = ImageUtil.class.getSimpleName();

	/** Quality of the JPEGs written for drawings. */
	private static final int JPEG_QUALITY = 90;
	/** Longest side of a stored drawing image. */
	private static final int MAX_IMAGE_SIZE = 2048;
	/** Longest side of a thumbnail, in dp. */
	private static final int THUMBNAIL_SIZE_DP = 96;
	/** Radius of the magnifier circle, in dp. */
	private static final int ZOOM_RADIUS_DP = 60;
	/** Magnification of the magnifier over the fitted image on the screen. */
	private static final float ZOOM_MAGNIFICATION = 2f;

	/**
	 * The file a path or a "file:" URI string names.
	 */
	private static File toFile(String pathOrUri) {
		if (pathOrUri.startsWith("file:")) {
			return new File(Uri.parse(pathOrUri).getPath());
		}
		// Anything else is taken as a path as it stands, relative paths included.
		return new File(pathOrUri);
	}

	/**
	 * A File built from a "file:" URI string (new File(drawing.image)) becomes the file it names.
	 */
	private static File toFile(File file) {
		return toFile(file.getPath());
	}

	/**
	 * Bytes of the named file, or an empty array when it cannot be read (see readFile).
	 */
	public static byte[] readFromFile(String pathOrUri) {
		return readFile(toFile(pathOrUri));
	}

	/**
	 * Bytes of the file a "file:" URI names; an empty array when it cannot be read.
	 */
	public static byte[] readFromFile(URI uri) {
		try {
			// new File(URI) throws IllegalArgumentException for any URI that is not an absolute
			// "file:" URI without authority, query or fragment, such as a content URI; read errors
			// are already turned into an empty array by readFile.
			return readFile(new File(uri));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e);
			return new byte[0];
		}
	}

	private static byte[] readFile(File file) {
		try {
			// A missing file throws FileNotFoundException, which is an IOException, so it too ends
			// in an empty array; read closes the stream on every path.
			return read(new FileInputStream(file));
		} catch (IOException e) {
			Log.e(TAG, e);
			return new byte[0];
		}
	}

	/**
	 * All bytes of the stream, which is then closed.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// InputStream.read returns -1 at the end and never 0 for a non-empty buffer, so > 0
			// ends the loop only at the end of the stream.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			// Closing in finally releases the stream even when a read fails; an IOException from
			// close itself is thrown on to the caller.
			in.close();
		}
	}

	/**
	 * Size of the image in the file, read without decoding it; empty when it is no image.
	 */
	public static Rect getBitmapSize(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds BitmapFactory allocates no pixels and only fills outWidth and
		// outHeight; for bytes that are no image they stay -1, which Math.max turns into 0.
		options.inJustDecodeBounds = true;
		decode(toFile(file), options);
		return new Rect(0, 0, Math.max(0, options.outWidth), Math.max(0, options.outHeight));
	}

	/**
	 * BitmapFactory.decodeFile read through our own stream: null when the file cannot be read.
	 */
	private static Bitmap decode(File file, BitmapFactory.Options options) {
		// An unreadable file gives an empty array, which decodes to null and leaves the bounds at
		// -1. The file's bytes and the bitmap are both in memory while decoding.
		byte[] bytes = readFile(file);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	/**
	 * The largest power of two that still leaves the longest side at least maxSize.
	 */
	private static int getSampleSize(int width, int height, int maxSize) {
		// Example: 4000x3000 with maxSize 1000: 2000 >= 1000 gives 2, 1000 >= 1000 gives 4, 500 <
		// 1000 stops, so the result is 4 and the decode is 1000x750. A maxSize of 0 or less, or
		// Integer.MAX_VALUE, leaves 1, and so do the -1 bounds of a non-image with any positive
		// maxSize.
		int sample = 1;
		int longest = Math.max(width, height);
		while (maxSize > 0 && longest / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Decodes the whole image at its full size, trying again at lower sizes when memory runs out.
	 * Null when the file holds no image.
	 */
	public static Bitmap getBitmap(File file, Context context) {
		// Integer.MAX_VALUE keeps the sample size at 1, so only an OutOfMemoryError lowers the
		// size, halving it on each retry.
		return getBitmap(file, Integer.MAX_VALUE, false, true);
	}

	/**
	 * Decodes the image a "file:" URI names, or a content URI through the context's resolver.
	 * Null when it cannot be read.
	 */
	public static Bitmap getBitmap(URI uri, Context context) {
		// Only the "file" scheme goes the subsampled, retrying way; other schemes are read whole
		// through the resolver and decoded at full size.
		if ("file".equals(uri.getScheme())) {
			return getBitmap(new File(uri), context);
		}
		try {
			byte[] bytes = read(context.getContentResolver().openInputStream(Uri.parse(uri.toString())));
			// Any Exception, e.g. FileNotFoundException for missing content, gives null; an
			// OutOfMemoryError is no Exception and passes on.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			Log.e(TAG, e);
			return null;
		}
	}

	/**
	 * Decodes the image subsampled by a power of two, keeping the longest side at least maxSize
	 * where the image has it; scaleDown halves it once more. An OutOfMemoryError is passed on.
	 */
	public static Bitmap getBitmap(File file, int maxSize, boolean scaleDown) {
		return getBitmap(file, maxSize, scaleDown, false);
	}

	/**
	 * As getBitmap(File, int, boolean); with retry an OutOfMemoryError makes it halve the image
	 * and try again (down to 1/64), otherwise it is passed on.
	 */
	public static Bitmap getBitmap(File file, int maxSize, boolean scaleDown, boolean retry) {
		// toFile turns a File made from a "file:" URI string into the file it names before any
		// read.
		File imageFile = toFile(file);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// First pass: bounds only, to choose the sample size.
		decode(imageFile, options);
		int sample = getSampleSize(options.outWidth, options.outHeight, maxSize);
		if (scaleDown) {
			// scaleDown halves both sides once more, e.g. sample 4 becomes 8.
			sample *= 2;
		}
		// Fresh options, so the bounds-only flag of the first pass does not carry into the real
		// decode.
		options = new BitmapFactory.Options();
		while (true) {
			try {
				options.inSampleSize = sample;
				// Every attempt reads the file again; a non-image returns null at once rather than
				// retrying.
				return decode(imageFile, options);
			} catch (OutOfMemoryError e) {
				// Without retry the first OutOfMemoryError passes on. With retry, a decode
				// starting at sample 1 is tried at 1, 2, 4 and on up to 64, seven attempts in all,
				// before the error passes on.
				if (!retry || sample >= 64) {
					throw e;
				}
				// Asks for a collection before the smaller retry so the failed attempt's memory
				// can be reclaimed.
				System.gc();
				sample *= 2;
			}
		}
	}

	/**
	 * Decodes the image scaled by the factor.
	 */
	public static Bitmap getScaledBitmap(File file, float scale) {
		// The target is rounded and kept at least 1x1; e.g. 1000x600 at 0.3 gives 300x180. The
		// decode samples by the power of two that still covers 300 (2, a 500x300 bitmap), and
		// createScaledBitmap does the rest. A scale above 1 decodes at full size and scales up. A
		// non-image gives a 1x1 target and returns null.
		Rect size = getBitmapSize(file);
		int width = Math.max(1, Math.round(size.width() * scale));
		int height = Math.max(1, Math.round(size.height() * scale));
		Bitmap bm = getBitmap(file, Math.max(width, height), false, false);
		// When subsampling already hit the target, the decoded bitmap is returned as it is.
		if (bm == null || (bm.getWidth() == width && bm.getHeight() == height)) {
			return bm;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bm, width, height, true);
		// createScaledBitmap can return its source, which then must not be recycled.
		if (scaled != bm) {
			bm.recycle();
		}
		return scaled;
	}

	/**
	 * The size of src scaled to fit in dst with its aspect kept, centred in dst. Without scaleUp
	 * a src smaller than dst keeps its size.
	 */
	public static RectF fitRectInRect(Rect src, RectF dst, boolean scaleUp) {
		// Example: src 400x300 in a 200x200 dst: min(0.5, 0.667) = 0.5 gives 200x150 at left 0,
		// top 25. Without scaleUp a 100x50 src stays 100x50, placed at (50, 75). The division is
		// in float, so a src side of 0 gives an infinite ratio and the other side decides.
		float scale = Math.min(dst.width() / src.width(), dst.height() / src.height());
		if (!scaleUp && scale > 1f) {
			scale = 1f;
		}
		float width = src.width() * scale;
		float height = src.height() * scale;
		float left = dst.left + (dst.width() - width) / 2f;
		float top = dst.top + (dst.height() - height) / 2f;
		return new RectF(left, top, left + width, top + height);
	}

	public static Bitmap fitBitmapInRect(Bitmap bm, RectF rect) {
		// Fits with scaling up allowed and no rotation.
		return fitBitmapInRect(bm, rect, true, 0);
	}

	public static Bitmap fitBitmapInRect(Bitmap bm, RectF rect, boolean scaleUp) {
		return fitBitmapInRect(bm, rect, scaleUp, 0);
	}

	/**
	 * The bitmap turned by rotation degrees, then scaled to fit in the rectangle (see
	 * fitRectInRect). The source is left as it is; it is returned itself when nothing changes.
	 */
	public static Bitmap fitBitmapInRect(Bitmap bm, RectF rect, boolean scaleUp, int rotation) {
		Matrix matrix = new Matrix();
		// Rotation is about the origin; mapRect then gives the turned image's bounds, e.g. 90
		// degrees of 400x300 gives (-300, 0, 0, 400), 300 wide and 400 high.
		matrix.postRotate(rotation);
		RectF rotated = new RectF(0, 0, bm.getWidth(), bm.getHeight());
		matrix.mapRect(rotated);
		// Rounding clears float noise in the mapped rectangle, e.g. 299.99998 for 300, before the
		// turned size is fitted.
		RectF fitted = fitRectInRect(new Rect(0, 0, Math.round(rotated.width()), Math.round(rotated.height())), rect,
				scaleUp);
		int width = Math.max(1, Math.round(fitted.width()));
		int height = Math.max(1, Math.round(fitted.height()));
		// The source itself is returned only when nothing turns and the size is kept, so callers
		// compare before recycling. Any multiple of 360, negative ones too, counts as no turn.
		if (rotation % 360 == 0 && width == bm.getWidth() && height == bm.getHeight()) {
			return bm;
		}
		// Moves the turned bounds back to the origin, then scales them onto the rounded target, so
		// the drawing fills the new bitmap exactly.
		matrix.postTranslate(-rotated.left, -rotated.top);
		matrix.postScale(width / rotated.width(), height / rotated.height());
		Bitmap result = Bitmap.createBitmap(width, height,
				bm.getConfig() != null ? bm.getConfig() : Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// FILTER_BITMAP_FLAG gives bilinear filtering while scaling.
		canvas.drawBitmap(bm, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * JPEG of the bitmap.
	 */
	public static byte[] getBitmapBytes(Bitmap bm) {
		// Compressed at JPEG_QUALITY; any alpha is lost, since JPEG has none.
		return compress(bm, JPEG_QUALITY);
	}

	public static byte[] getBitmapBytes(String pathOrUri, int maxSize) {
		return getBitmapBytes(pathOrUri, maxSize, JPEG_QUALITY);
	}

	/**
	 * JPEG of the image file at the given quality, fitted in a square of side maxSize when it is
	 * larger; a maxSize of 0 or less keeps the full size.
	 */
	public static byte[] getBitmapBytes(String pathOrUri, int maxSize, int quality) {
		File file = toFile(pathOrUri);
		// No retry here: an OutOfMemoryError passes on to the caller.
		Bitmap bm = getBitmap(file, maxSize > 0 ? maxSize : Integer.MAX_VALUE, false, false);
		// Example: 3000x2000 with maxSize 1000 decodes at sample 2 as 1500x1000, then fits to
		// 1000x667. 4000x3000 decodes at sample 4 as 1000x750, which already fits, so
		// fitBitmapInRect returns the same bitmap and nothing is recycled.
		if (maxSize > 0) {
			Bitmap fitted = fitBitmapInRect(bm, new RectF(0, 0, maxSize, maxSize), false);
			if (fitted != bm) {
				bm.recycle();
				bm = fitted;
			}
		}
		byte[] bytes = compress(bm, quality);
		// The bitmap is only used here, so it is recycled once the bytes are out.
		bm.recycle();
		return bytes;
	}

	private static byte[] compress(Bitmap bm, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	private static int getThumbnailSize(Context context) {
		// dp to pixels, e.g. 96 dp at density 2 is 192 px.
		return Math.round(THUMBNAIL_SIZE_DP * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Thumbnail of an image file, turned upright by the file's EXIF orientation.
	 */
	public static Bitmap getThumbnail(File file, Context context) {
		int size = getThumbnailSize(context);
		File imageFile = toFile(file);
		// Decoded so the longest side stays at least the thumbnail size, then shrunk exactly by
		// fitBitmapInRect.
		Bitmap bm = getBitmap(imageFile, size, false, true);
		int rotation = 0;
		try {
			// Only the three plain turns are followed; mirrored, transposed and undefined
			// orientations leave the image as decoded.
			switch (new ExifInterface(imageFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			}
		} catch (IOException e) {
			// A file whose EXIF cannot be read gives an unturned thumbnail.
			Log.e(TAG, e);
		}
		// Turning and shrinking happen in one drawing. At density 2 a 4000x3000 photo decodes at
		// sample 16 as about 250x187, which ends up about 192x144 (144x192 when turned by 90 or
		// 270).
		Bitmap thumb = fitBitmapInRect(bm, new RectF(0, 0, size, size), false, rotation);
		if (thumb != bm) {
			bm.recycle();
		}
		return thumb;
	}

	/**
	 * Thumbnail of a bitmap; the bitmap itself is left as it is.
	 */
	public static Bitmap getThumbnail(Bitmap bm, Context context) {
		int size = getThumbnailSize(context);
		// With no scaling up, a bitmap no larger than the thumbnail square comes back as the very
		// same object, so do not recycle both.
		return fitBitmapInRect(bm, new RectF(0, 0, size, size), false);
	}

	/**
	 * Longest side of the stored drawing image: twice the screen's longest side, at most 2048.
	 */
	public static int getMaxImageSize(Context context) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		// E.g. a 1080x1920 screen gives min(2048, 3840) = 2048, and a 480x800 one gives 1600.
		return Math.min(MAX_IMAGE_SIZE, 2 * Math.max(width, height));
	}

	public static boolean isHardwareAccelerated(Canvas canvas) {
		return canvas.isHardwareAccelerated();
	}

	public static int getMaximumBitmapWidth(Canvas canvas) {
		return canvas.getMaximumBitmapWidth();
	}

	public static int getMaximumBitmapHeight(Canvas canvas) {
		return canvas.getMaximumBitmapHeight();
	}

	/**
	 * Radius of the magnifier circle in pixels.
	 */
	public static int getZoomCircleRadius(Context context) {
		// 60 dp at density 1.5 is 90 px; the magnifier bitmap is twice that on each side.
		return Math.round(ZOOM_RADIUS_DP * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The magnifier read from the full image: a new bitmap of 2 * getZoomCircleRadius pixels square
	 * holding a circle of the image around (relX, relY), given as fractions of the image turned by
	 * imageRotation, at twice the fitted size, with the measures drawn over it. zoomRadiusRel is the
	 * circle radius as a fraction of the fitted image width. Black outside the image and the
	 * circle.
	 */
	public static Bitmap getZoomCircle(Context context, BitmapRegionDecoder decoder, float relX, float relY,
			float zoomRadiusRel, HashMap<Long, Measure> measures, Paint paint, int imageRotation, int measuresRotation) {
		// Circle radius in bitmap pixels; the result is 2 * radius on each side.
		int radius = getZoomCircleRadius(context);

		// raw image -> image turned by imageRotation, moved back to the origin
		Matrix rotate = new Matrix();
		// Rotating about the origin puts part of the turned image at negative coordinates.
		// Translating by the mapped bounds' corner brings it back to (0, 0) to (width, height),
		// the space in which relX and relY are fractions.
		rotate.postRotate(imageRotation);
		RectF rotated = new RectF(0, 0, decoder.getWidth(), decoder.getHeight());
		rotate.mapRect(rotated);
		rotate.postTranslate(-rotated.left, -rotated.top);
		float width = rotated.width();
		float height = rotated.height();

		// image pixels -> circle pixels
		float scale = ZOOM_MAGNIFICATION * radius / (zoomRadiusRel * width);
		float cx = relX * width;
		float cy = relY * height;
		// toCircle takes a raw pixel, turns it, moves it so the centre point is at the origin,
		// scales it, then moves it to the circle's centre (radius, radius).
		Matrix toCircle = new Matrix(rotate);
		toCircle.postTranslate(-cx, -cy);
		toCircle.postScale(scale, scale);
		toCircle.postTranslate(radius, radius);

		Bitmap result = Bitmap.createBitmap(2 * radius, 2 * radius, Bitmap.Config.ARGB_8888);
		// The canvas stays clipped, so the image and measures drawn below land only inside the
		// circle.
		Canvas canvas = circleCanvas(result, radius);

		// the part of the raw image under the circle
		Matrix inverse = new Matrix();
		// The square the circle covers, in turned coordinates, is mapped back to raw pixels;
		// mapRect gives its bounds, and floor and ceil widen them to whole pixels. Example: centre
		// (1500, 1000) with 150 each way gives (1350, 850, 1650, 1150).
		rotate.invert(inverse);
		RectF region = new RectF(cx - radius / scale, cy - radius / scale, cx + radius / scale, cy + radius / scale);
		inverse.mapRect(region);
		Rect decodeRect = new Rect((int) Math.floor(region.left), (int) Math.floor(region.top),
				(int) Math.ceil(region.right), (int) Math.ceil(region.bottom));
		// intersect clips the rectangle to the image in place and is false when the two do not
		// meet, e.g. for a centre far outside the image, which leaves the circle black.
		if (decodeRect.intersect(0, 0, decoder.getWidth(), decoder.getHeight())) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Largest power of two that keeps scale * inSampleSize at most 1, so each decoded
			// pixel covers at most one circle pixel. A scale of 0.6 stays at 1; 0.2 becomes 4,
			// since 0.2 * 8 = 1.6 > 1.
			while (scale * options.inSampleSize * 2 <= 1f) {
				options.inSampleSize *= 2;
			}
			Bitmap part = decoder.decodeRegion(decodeRect, options);
			if (part != null) {
				Matrix matrix = new Matrix();
				// Whatever size the part comes back at, it is first stretched to decodeRect's size
				// and placed at its raw position, then follows the image through toCircle.
				matrix.postScale(1f * decodeRect.width() / part.getWidth(), 1f * decodeRect.height() / part.getHeight());
				matrix.postTranslate(decodeRect.left, decodeRect.top);
				matrix.postConcat(toCircle);
				canvas.drawBitmap(part, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
				// The part is needed only for this drawing.
				part.recycle();
			}
		}

		if (measures != null) {
			// Where the whole turned image lies in circle pixels: its origin at radius - cx *
			// scale, e.g. 90 - 1500 * 0.6 = -810, and its far edge at radius + (width - cx) *
			// scale, e.g. 990. Every measure is drawn against this rectangle with
			// measuresRotation.
			RectF viewPort = new RectF(radius - cx * scale, radius - cy * scale, radius + (width - cx) * scale, radius
					+ (height - cy) * scale);
			for (Measure measure : measures.values()) {
				MeasureFactory.drawMeasure(context, canvas, paint, measure, viewPort, measuresRotation);
			}
		}
		return result;
	}

	/**
	 * A canvas on the bitmap clipped to the circle of the given radius around its centre, painted
	 * black.
	 */
	private static Canvas circleCanvas(Bitmap bitmap, int radius) {
		// Clipping before the fill keeps the black inside the circle, while the corners keep the
		// new bitmap's transparent pixels. The clip stays on the returned canvas for the caller's
		// drawing.
		Canvas canvas = new Canvas(bitmap);
		Path circle = new Path();
		circle.addCircle(radius, radius, radius, Path.Direction.CW);
		canvas.clipPath(circle);
		canvas.drawColor(Color.BLACK);
		return canvas;
	}

	/**
	 * The magnifier read from the prepared zoom bitmap (the image with the other measures drawn,
	 * its image area at zoomViewPort): a new bitmap of 2 * zoomRadius pixels square holding a circle
	 * of it around (relX, relY), fractions of zoomViewPort, enlarged by scale, with a fine cross in
	 * the colour of the measure being edited marking the point. Black outside the circle.
	 */
	public static Bitmap getZoomCircle(Context context, Bitmap zoomBitmap, float relX, float relY, int zoomRadius,
			Measure measure, Paint paint, RectF zoomViewPort, int imageRotation, int measuresRotation, float scale) {
		// Centre in zoomBitmap pixels, e.g. zoomViewPort (0, 0, 1000, 800) with relX 0.5 and relY
		// 0.25 gives (500, 200).
		float cx = zoomViewPort.left + relX * zoomViewPort.width();
		float cy = zoomViewPort.top + relY * zoomViewPort.height();

		Bitmap result = Bitmap.createBitmap(2 * zoomRadius, 2 * zoomRadius, Bitmap.Config.ARGB_8888);
		Canvas canvas = circleCanvas(result, zoomRadius);

		// Centre to the origin, enlarged by scale, then to the circle's centre, so the marked
		// point sits in the middle of the result.
		Matrix matrix = new Matrix();
		matrix.postTranslate(-cx, -cy);
		matrix.postScale(scale, scale);
		matrix.postTranslate(zoomRadius, zoomRadius);
		canvas.drawBitmap(zoomBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

		Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		crossPaint.setStyle(Paint.Style.STROKE);
		// At least one pixel wide, whatever MeasureFactory.getScaleFactor returns.
		crossPaint.setStrokeWidth(Math.max(1f, MeasureFactory.getScaleFactor(context)));
		// measure.color holds hex digits without '#', e.g. "00ff00"; without a measure, the given
		// paint's colour is used.
		crossPaint.setColor(measure != null ? Color.parseColor("#" + measure.color) : paint.getColor());
		// Each arm reaches a quarter of the radius from the centre, e.g. 22.5 px for a radius of
		// 90.
		float arm = zoomRadius / 4f;
		canvas.drawLine(zoomRadius - arm, zoomRadius, zoomRadius + arm, zoomRadius, crossPaint);
		canvas.drawLine(zoomRadius, zoomRadius - arm, zoomRadius, zoomRadius + arm, crossPaint);
		return result;
	}
}
