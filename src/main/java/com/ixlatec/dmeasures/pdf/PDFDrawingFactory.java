/*
 * Renders one saved drawing into a PDF file. generatePDF finds the photo file and its rotation,
 * chooses a page orientation, and places the photo in its own layer using calculateImageMatrix. It
 * then draws each stored measure in a child layer through PDFMeasureFactory. The placed-photo
 * rectangle is the frame handed to every drawMeasure call. PDFMeasureFactory's static scale factor
 * is set before the measure loop and reset to 0 after it. An OutOfMemoryError makes generatePDF
 * call itself with a smaller subsample.
 */
package com.ixlatec.dmeasures.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.graphics.DrawingFactory;
import com.ixlatec.dmeasures.util.ImageUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfLayer;
import com.lowagie.text.pdf.PdfWriter;

import harmony.java.awt.geom.AffineTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;

public class PDFDrawingFactory extends DrawingFactory {
	
	/**
	 * The factor used when shrinking for a retry: a pre-subsampled bitmap is laid out at 0.7 of
	 * its file size, and a retry subsample is 0.7 of the shorter side.
	 */
	private static float RETRY_SCALE = 0.7f;

	/**
	 * Returns the closed Document on success and null on any caught failure. With subsample 0, the
	 * image comes from drawing.image and drawing.orientation; a positive value first looks up the
	 * full image and its rotation.
	 */
	public static Document generatePDF(Context context, Drawing drawing, 
			File pdfFile, int subsample, boolean retryScale, boolean scaleMax) {
		Document document = null;
		FileOutputStream pdfStream = null;
		String imageFilePath = null;
		try {
			if (drawing != null) { 
			    Rect bitmapSize;
			    Rectangle pdfSize;
				
				System.gc();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				 
				int rotation = 0;
				if (subsample>0) {
					// A file: URI is read directly, and its rotation comes from the EXIF
					// orientation tag. Only the three pure rotations are mapped, so flipped or
					// undefined orientations stay at 0, as does a failed EXIF read.
					if (drawing.fullImage.startsWith("file:")) {
						Uri uri = Uri.parse(drawing.fullImage);
						imageFilePath = uri.getPath();
				        try {
				        	ExifInterface exif = new ExifInterface(imageFilePath);
				        	int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				            switch (exifRotation) {
				                case ExifInterface.ORIENTATION_ROTATE_270:
				                    rotation =  270;
				                    break;
				                case ExifInterface.ORIENTATION_ROTATE_180:
				                    rotation = 180;
				                    break;
				                case ExifInterface.ORIENTATION_ROTATE_90:
				                    rotation = 90;
				                    break;
				            }
				      } catch (IOException e) {
				        Log.e("DrawingFactory", e);
				      }
					} else {
						// Other URIs go through the media store: column 0 is the file path and
						// column 1 the rotation in degrees. A null or empty cursor leaves
						// imageFilePath null, which triggers the fallback below.
						Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), 
								Uri.parse(drawing.fullImage), new String[]{
										MediaStore.Images.Media.DATA, 
										MediaStore.Images.Media.ORIENTATION});
						if (cursor != null && cursor.moveToFirst()) {
							imageFilePath = cursor.getString(0);
							rotation = cursor.getInt(1);
						}
						if (cursor != null) {
						    cursor.close();
						}
					}
				}
				// Fallback for subsample 0 and for failed lookups.
				if (imageFilePath == null) {
					imageFilePath = new URI(drawing.image).getPath();
					rotation = drawing.orientation;
				}
				byte[] drawingData = null;
				bitmapSize = ImageUtil.getBitmapSize(new File(imageFilePath));
				// A subsample below ULTIMATE_IMAGE_SIZE loads the bytes now and scales the
				// measured size by RETRY_SCALE, so a 4000x3000 file is laid out as 2800x2100.
				if (subsample>0 && subsample< ULTIMATE_IMAGE_SIZE) {
					bitmapSize = new Rect(bitmapSize.left, bitmapSize.top, 
							bitmapSize.left + Math.round((bitmapSize.right - bitmapSize.left) * RETRY_SCALE),
							bitmapSize.top + Math.round((bitmapSize.bottom - bitmapSize.top) * RETRY_SCALE));
					drawingData = ImageUtil.getBitmapBytes(imageFilePath, subsample);
				}
				// The page keeps its configured orientation for a bitmap with width <= height that
				// is unrotated or turned 180, or for a wider bitmap rotated 90 or 270. Every other
				// case uses the rotated page.
				if ((bitmapSize.width() <= bitmapSize.height() && (rotation%180) == 0) || 
						(bitmapSize.width() > bitmapSize.height() && (rotation%180) != 0)) {
					pdfSize = getPageSize(context);
					document = new Document(pdfSize, 25, 25, 25, 25);
				} else {
					pdfSize = getPageSize(context).rotate();
					document = new Document(pdfSize, 25, 25, 25, 25);
				}
			    if (pdfFile.exists()) {
			    	pdfFile.delete();
			    }
				PdfWriter writer = PdfWriter.getInstance(document, pdfStream = new FileOutputStream(pdfFile));
				// PDF y grows upward, so RectF.top here holds the lower edge and RectF.bottom the
				// upper one; calculateImageMatrix keeps that convention.
				RectF pdfRect = new RectF(document.left(document.leftMargin()), document.bottom(document.bottomMargin()), 
						document.right(document.rightMargin()), document.top(document.topMargin()));
				document.open();
				
			    PdfContentByte cb = writer.getDirectContent();
			    
			    PdfLayer imageLayer = new PdfLayer("Photo", writer); 
			    cb.beginLayer(imageLayer);
			    
	            // Also shrinks pdfRect to the placed image's bounds. drawMeasure later gets that
	            // same rectangle, so measures line up with the photo.
	            // The photo is turned back by -rotation, while measures are drawn with +rotation.
	            Matrix matrix = calculateImageMatrix(bitmapSize, pdfRect, -rotation);
			    float[] values = new float[9];
			    matrix.getValues(values);
			    if (drawingData == null) {
			    	drawingData = ImageUtil.getBitmapBytes(imageFilePath, subsample, prefs.getInt("export_quality_pdf", 80));
			    }
			    Image img = Image.getInstance(drawingData);
			    // The image sits in unit space, and the six matrix values map that unit square
			    // onto the page.
			    img.setAbsolutePosition(0, 0);
			    cb.addImage(img, values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y], values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y], 
			    		values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], true);
			    cb.endLayer();
				//draw measures
			    Cursor cursor = Measures.getMeasuresCursor(context, drawing.id);
				// Both the screen and the printable page are taken in portrait, and the label
				// drawable's width is removed from the screen height. The larger page-to-screen
				// ratio, times the thickness factor and the density, becomes the shared scale. On
				// A4 with 25-point margins and a 1080-pixel-wide screen, widthRatio is 545 / 1080,
				// about 0.505.
				if(cursor.moveToFirst()){
					DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
					float width = 0;
					float height = 0;
					if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
						width = displaymetrics.heightPixels;
						height = displaymetrics.widthPixels;
					} else {
						width = displaymetrics.widthPixels;
						height = displaymetrics.heightPixels;
					}
					Drawable labelBackground = context.getResources().getDrawable(R.drawable.ic_arrow1);
					height -= labelBackground.getBounds().width();
					float widthPage;
					float heightPage;
					if (document.getPageSize().getWidth() > document.getPageSize().getHeight()) {
						widthPage = document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin();
						heightPage = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
					} else {
						widthPage = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
						heightPage = document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin();
					} 
					float widthRatio = 1f * widthPage / width;
					float heightRatio = 1f * heightPage / height;
					float scaleFactor = PDFMeasureFactory.getDimensionThicknessFactor(context) * displaymetrics.density * Math.max(widthRatio, heightRatio);
					PDFMeasureFactory.setScaleFactor(scaleFactor);
					
					int count = 0;
					String name = context.getResources().getString(R.string.button_shape);
					// A parent layer named after the shape label holds one numbered child layer
					// per measure row ("name 1", "name 2", and so on), so each measure can be
					// toggled on its own.
					PdfLayer gLayer = new PdfLayer(name, writer); 
					PdfLayer layer;
					do{
						layer = new PdfLayer(name+" "+Integer.toString(++count), writer); 
						gLayer.addChild(layer);
						cb.beginLayer(layer);
						Measure measure = new Measure(cursor,true, context);
					    PDFMeasureFactory.drawMeasure(context, cb, BaseFont.createFont(), 16 * PDFMeasureFactory.getScaleFactor(context), 
					    		measure, pdfRect, rotation);
						cb.endLayer();
					}while(cursor.moveToNext());
					PDFMeasureFactory.setScaleFactor(0);
				}
				cursor.close();
	        	Log.v("PDF saved as "+pdfFile.getAbsolutePath());
			}	
		} catch (OutOfMemoryError e) {
			Log.e("OUT OF MEMORY !!!", new Exception(e));
			if (retryScale) {
				if (e.getMessage()!=null)
					Log.e(e.getMessage());
				System.gc();
				// retry with a smaller image
				int subSampleNew = 0;
				// Only a run at ULTIMATE_IMAGE_SIZE gets a new positive subsample, 70% of the
				// shorter side: 4000x3000 gives 2100. Any other failing run, or a failed size
				// read, retries with 0 and retryScale false, so that attempt does not retry again.
				if (subsample==ULTIMATE_IMAGE_SIZE) {
					if(imageFilePath!=null)
						try {
							Rect r = ImageUtil.getBitmapSize(new File(imageFilePath));
							subSampleNew = Math.min(r.width(), r.height());
							subSampleNew = Math.round(subSampleNew * RETRY_SCALE);
						} catch (Exception e2) {
							subSampleNew = 0;
						}
				}
				// The half-built document is closed before the recursive call reopens the same
				// file.
				if (document != null) {
					document.close();
					document = null;
				}
				return generatePDF(context, drawing, pdfFile, subSampleNew, subSampleNew>0, scaleMax);
			}
			document = null;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Log.e(e.getMessage(), e);
			document = null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(e.getMessage(), e);
			document = null;
		} finally {
			if (document != null) {
				document.close();	
			} else if (pdfStream != null) {
				// A failed run returns null, but the file it was writing is still closed.
				try {
					pdfStream.close();
				} catch (IOException e) {
				}
			}
		}
		return document;
	}

	/**
	 * Copies the affine part of an Android 3x3 matrix, dropping the perspective row, in the
	 * argument order the AWT constructor takes.
	 */
	public static AffineTransform matrixToAffineTransform(Matrix matrix) {
	    float[] values = new float[9];
	    matrix.getValues(values);
	    return new AffineTransform(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y], values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y], 
	    		values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
	}
	
	/**
	 * Fits the bitmap into pdfRect, keeping its aspect ratio and centring it, and overwrites
	 * pdfRect with the placed bounds. For example, 4000x3000 at -90 counts as 3000 wide by 4000
	 * high. In a 545x792 frame the scale is min(0.182, 0.198) = 0.182, giving 545x727 shifted up
	 * about 33.
	 */
	public static Matrix calculateImageMatrix(Rect bitmapSize, RectF pdfRect, int rotation) {
        float bitmapWidth = rotation % 180==0 ? bitmapSize.width() : bitmapSize.height();
        float bitmapHeight = rotation % 180==0 ? bitmapSize.height() : bitmapSize.width();
        float scaleX = pdfRect.width() / bitmapWidth;
        float scaleY = pdfRect.height() / bitmapHeight;
        float scale = scaleX <= scaleY ? scaleX : scaleY;
        float left = pdfRect.left + (pdfRect.width() - bitmapWidth * scale)/2;
        float top = pdfRect.top + (pdfRect.height() - bitmapHeight * scale)/2;
        Matrix matrix = new Matrix();
        // Rotating about the unit square's centre before scaling keeps the turned image inside the
        // square, which is then stretched to the swapped width and height.
        if (rotation!=0)
        	matrix.postRotate(rotation, 0.5f, 0.5f);
        matrix.postScale(bitmapWidth * scale, bitmapHeight * scale);
        matrix.postTranslate(left, top);
        
		pdfRect.left = left;
		pdfRect.top = top;
		pdfRect.right = pdfRect.left + bitmapWidth * scale;
		pdfRect.bottom = pdfRect.top + bitmapHeight * scale;
        return matrix;
	}

	/**
	 * Maps the pdf_paper_size preference (default A4) to the PageSize constant of that name by
	 * reflection, so LETTER gives PageSize.LETTER. An unknown name, a non-Rectangle field or any
	 * other failure is logged and yields A4.
	 */
	public static Rectangle getPageSize(Context context) {
		Rectangle size = PageSize.A4;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String sizeStr = settings.getString("pdf_paper_size", "A4");
		try {
            Field f  = PageSize.class.getField(sizeStr);
            size = (Rectangle)f.get(null);
        } catch (SecurityException e1) {
        	Log.e("PDFDrawingFactory", e1);
        	size = PageSize.A4;
        } catch (NoSuchFieldException e1) {
        	Log.e("PDFDrawingFactory", e1);
        	size = PageSize.A4;
        } catch (IllegalArgumentException e) {
        	Log.e("PDFDrawingFactory", e);
        	size = PageSize.A4;
        } catch (IllegalAccessException e) {
        	Log.e("PDFDrawingFactory", e);
        	size = PageSize.A4;
        } catch (Exception e) {
        	Log.e("PDFDrawingFactory", e);
        	size = PageSize.A4;
		}		
		return size;
	}
}
