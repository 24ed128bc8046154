/*
 * Renders, off the main thread, a zoom bitmap: the source image scaled to scaledSize, padded on
 * every side by zoomRadius pixels of black, with all measures except the one whose id equals
 * measureId drawn on top. doInBackground builds the padded canvas first, then draws each measure
 * into a viewport offset by zoomRadius so the measures line up with the copied image.
 * onPostExecute hands the result to the listener on the main thread. On out-of-memory, a toast is
 * posted and a 1x1 bitmap is returned instead.
 */
package com.ixlatec.dmeasures.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.util.HashMap;

public class CreateZoomBitmapTask extends AsyncTask<Void, Void, Bitmap> {

    Context context;
    Bitmap imageBitmap;
    RectF scaledSize;
    int rotation;
    /**
     * Measures keyed by id; every entry except the one matching measureId is drawn onto the zoom
     * bitmap.
     */
    HashMap<Long, Measure> measures;
    /**
     * Width in pixels of the black border added on each of the four sides of the scaled image.
     */
    int zoomRadius;
    long measureId;
    TaskListener listener;

    /*
     * Paint to draw the background of zoom bitmap
     */
    Paint mZoomBgPaint;

    public CreateZoomBitmapTask(Context context, TaskListener listener, Bitmap imageBitmap, int zoomRadius,
            RectF scaledSize, int rotation, HashMap<Long, Measure> measures, long measureId) {
        this.context = context;
        this.listener = listener;
        this.imageBitmap = imageBitmap;
        this.scaledSize = scaledSize;
        this.rotation = rotation;
        this.zoomRadius = zoomRadius;
        this.measures = measures;
        this.measureId = measureId;

        this.mZoomBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mZoomBgPaint.setStyle(Paint.Style.FILL);
        this.mZoomBgPaint.setColor(Color.BLACK);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {

        Bitmap zoomImageBitmap = null;

        try {
            // Create the image background for zooming
            zoomImageBitmap = ImageUtil.fitBitmapInRect(imageBitmap, scaledSize, true);
            // The canvas is the scaled image plus a zoomRadius border on both sides; for example,
            // a 400x300 scaled image with zoomRadius 50 gives a 500x400 bitmap.
            Bitmap tmpBitmap = Bitmap.createBitmap(zoomImageBitmap.getWidth() + 2 * zoomRadius,
                    zoomImageBitmap.getHeight() + 2 * zoomRadius, Bitmap.Config.ARGB_8888);
            Canvas zoomCanvas = new Canvas(tmpBitmap);
            zoomCanvas.drawRect(new RectF(0, 0, zoomCanvas.getWidth(), zoomCanvas.getHeight()), mZoomBgPaint);
            zoomCanvas.drawBitmap(zoomImageBitmap, zoomRadius, zoomRadius, null);

            // Draws other visible measures into zoom canvas. The drawing canvas
            // and paint will be shared to the measure factory for better
            // performance.
            RectF zoomViewPort = new RectF(zoomRadius, zoomRadius, zoomRadius + zoomImageBitmap.getWidth(), zoomRadius
                    + zoomImageBitmap.getHeight());
            Long[] measureIds = measures.keySet().toArray(new Long[0]);
            for (int i = 0; i < measureIds.length; i++) {
                // measureId is read here, when the background work runs, so a setMeasureId call
                // only affects the output if it happens before this loop.
                if (measureIds[i] != measureId) {
                    MeasureFactory.drawMeasure(context, zoomCanvas, MeasureFactory.getMeasurePaint(context),
                            measures.get(measureIds[i]), zoomViewPort, rotation);
                }
            }

            // The returned bitmap is the padded one, not the plain scaled image.
            zoomImageBitmap = tmpBitmap;

        } catch (OutOfMemoryError err) {
            GenerateDrawingsTask.showToast(context, context.getString(R.string.error_outofmemory_zoom));
            // A 1x1 placeholder keeps onPostExecute from receiving null after an out-of-memory
            // error.
            zoomImageBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        return zoomImageBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (listener != null) {
            listener.onTaskExecuted(this, result);
        }
    }

    /**
     * @return the measureId
     */
    public long getMeasureId() {
        return measureId;
    }

    /**
     * @param measureId
     *            the measureId to set
     */
    public void setMeasureId(long measureId) {
        this.measureId = measureId;
    }

}
