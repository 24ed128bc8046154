/*
 * Tests GeneratePDFsTask by reading the PDFs it writes back with PdfReader. Before each test, two
 * drawings in folder 2 share one blue 60 by 80 JPEG and get one arrow measure each, and the paper
 * size preference is set to LETTER. export runs the task and waits for both the background work
 * and the listener call on the main looper. layerNames and contents then pull the optional-content
 * layer names and the form content streams out of a file. With these the tests check page size,
 * layers, stroke state, transforms, rotation and folder merging.
 */
package com.ixlatec.dmeasures.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.PointColumns;
import com.ixlatec.dmeasures.db.Points;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeneratePDFsTaskTest {
	private Context context;
	/**
	 * Ids of the two drawings as strings, which is the form the task takes as arguments and uses
	 * as keys in its result map.
	 */
	private String[] ids = new String[2];

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(context.getFilesDir(), "photo.jpg");
		Bitmap bm = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(photo);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		for (int i = 0; i < ids.length; i++) {
			Drawing drawing = new Drawing();
			drawing.id_folder = 2;
			drawing.name = "Plan " + i;
			// image, thumbnail and fullImage all name the one photo file, so whichever field the
			// task reads, it gets the same blue picture.
			drawing.image = drawing.thumbnail = drawing.fullImage = Uri.fromFile(photo).toString();
			long id = Drawings.insertDrawing(context, drawing.toContentValues());
			Measure measure = new Measure();
			measure.id_drawing = id;
			measure.type = Measure.TYPE_ARROW;
			measure.subtype = Measure.SUBTYPE_ARROW_START_END;
			measure.x1 = 10; measure.y1 = 10; measure.x2 = 50; measure.y2 = 70; measure.x3 = 30; measure.y3 = 40;
			measure.dimension = "1 m";
			Measures.insertMeasure(context, measure.toContentValues());
			ids[i] = Long.toString(id);
		}
		// commit writes the preference synchronously, so the task already sees LETTER when it
		// runs.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pdf_paper_size", "LETTER").commit();
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Uri> export() throws Exception {
		// A one-element array holds the result because the anonymous listener can only assign
		// through a final reference.
		final Object[] result = new Object[1];
		GeneratePDFsTask task = new GeneratePDFsTask(context, new TaskListener() {
			public void onMaximumUpdate(int count) {}
			public void onProgessUpdate(int count) {}
			public void onTaskExecuted(AsyncTask task, Object r) { result[0] = r; }
		});
		// get waits for the background work, but onTaskExecuted is posted to the main looper, so
		// the looper must run idle before result[0] is read.
		task.execute(ids).get();
		shadowOf(Looper.getMainLooper()).idle();
		return (HashMap<String, Uri>) result[0];
	}

	private static ArrayList<String> layerNames(PdfReader reader) {
		// Layer names are in the catalog's OCProperties dictionary; each entry of its OCGS array
		// is resolved to a dictionary, and that dictionary's Name string is collected.
		PdfDictionary ocProperties = reader.getCatalog().getAsDict(PdfName.OCPROPERTIES);
		ArrayList<String> names = new ArrayList<String>();
		for (Object ref : ocProperties.getAsArray(PdfName.OCGS).getArrayList()) {
			PdfDictionary ocg = (PdfDictionary) PdfReader.getPdfObject((PdfObject) ref);
			names.add(ocg.getAsString(PdfName.NAME).toUnicodeString());
		}
		return names;
	}

	@Test
	public void writesOnePdfPerDrawingWithPaperSizeAndLayers() throws Exception {
		HashMap<String, Uri> uris = export();
		assertEquals(2, uris.size());
		for (String id : ids) {
			PdfReader reader = new PdfReader(uris.get(id).getPath());
			assertEquals(1, reader.getNumberOfPages());
			Rectangle page = reader.getPageSize(1);
			assertEquals(PageSize.LETTER.getWidth(), page.getWidth(), 0.01f);
			assertEquals(PageSize.LETTER.getHeight(), page.getHeight(), 0.01f);
			ArrayList<String> layers = layerNames(reader);
			assertTrue(layers.toString(), layers.contains("Photo"));
			assertTrue(layers.toString(), layers.contains("Measures"));
			assertTrue(layers.toString(), layers.contains("Measures 1"));
			reader.close();
		}
	}

	/** The page's content, then that of each form it draws, nested forms after theirs. */
	private static void contents(PdfDictionary resources, ArrayList<String> out) throws Exception {
		// Only XObjects of subtype Form are kept, so images are skipped; their bytes are decoded
		// as ISO-8859-1 so each byte becomes one character, and a form with no resources ends the
		// recursion.
		PdfDictionary forms = resources == null ? null : resources.getAsDict(PdfName.XOBJECT);
		for (Object key : forms == null ? new ArrayList<Object>() : forms.getKeys()) {
			PdfObject form = PdfReader.getPdfObject(forms.get((PdfName) key));
			if (form instanceof PRStream && PdfName.FORM.equals(((PRStream) form).get(PdfName.SUBTYPE))) {
				out.add(new String(PdfReader.getStreamBytes((PRStream) form), "ISO-8859-1"));
				contents(((PRStream) form).getAsDict(PdfName.RESOURCES), out);
			}
		}
	}

	@Test
	public void slantedArrowsAreTurnedAndADottedTraceLeavesLaterLinesSolid() throws Exception {
		long drawingId = Long.parseLong(ids[0]);
		Measure trace = new Measure();
		trace.id_drawing = drawingId;
		trace.type = Measure.TYPE_FREEHAND;
		trace.subtype = 23; // dotted
		long traceId = Measures.insertMeasure(context, trace.toContentValues());
		for (int seq = 0; seq < 3; seq++) {
			ContentValues point = new ContentValues();
			point.put(PointColumns.ID_MEASURE, traceId);
			point.put(PointColumns.X, 0.2f + 0.2f * seq);
			// The trace passes through (0.2,0.5), (0.4,0.3) and (0.6,0.5), and the angle measure
			// is inserted after it, so the angle is drawn later on the page.
			point.put(PointColumns.Y, seq == 1 ? 0.3f : 0.5f);
			point.put(PointColumns.SEQUENCE, seq);
			Points.insertPoint(context, point);
		}
		Measure angle = new Measure();
		angle.id_drawing = drawingId;
		angle.type = Measure.TYPE_ANGLE;
		angle.x1 = 0.2f; angle.y1 = 0.2f; angle.x2 = 0.8f; angle.y2 = 0.3f; angle.x3 = 0.5f; angle.y3 = 0.8f;
		Measures.insertMeasure(context, angle.toContentValues());

		PdfReader reader = new PdfReader(export().get(ids[0]).getPath());
		String page = new String(reader.getPageContent(1), "ISO-8859-1");
		ArrayList<String> forms = new ArrayList<String>();
		contents(reader.getPageN(1).getAsDict(PdfName.RESOURCES), forms);
		reader.close();
		// the angle, drawn after the dotted trace, is stroked solid again with butt ends
		int dotted = page.indexOf("[0.1 ");
		// dotted is the position of the first [0.1, taken as the start of the trace's dash array;
		// both resets are searched for only after that point.
		assertTrue(page, dotted > 0);
		assertTrue(page, page.indexOf("[] 0 d", dotted) > dotted);
		assertTrue(page, page.indexOf("0 J", dotted) > dotted);
		// the slanted arrow's form turns its shapes before it draws them
		int turned = 0;
		for (String form : forms) {
			// In each form, the first cm transform must come before the first m move unless one of
			// them is missing, and turned counts the forms that have both.
			int cm = form.indexOf(" cm");
			int path = form.indexOf(" m\n");
			assertTrue(form, cm < 0 || path < 0 || cm < path);
			turned += cm >= 0 && path >= 0 ? 1 : 0;
		}
		assertTrue(forms.toString(), turned > 0);
	}

	@Test
	public void upsideDownPortraitPhotoKeepsAPortraitPage() throws Exception {
		ContentValues values = new ContentValues();
		values.put("fullimage", "content://gallery/images/1"); // not in the media store: the drawing's image is used
		values.put("orientation", 180);
		Drawings.updateDrawing(context, Long.parseLong(ids[0]), values);
		// The stored 60 by 80 image is portrait, and with orientation 180 the page, read with its
		// rotation, must still be LETTER height tall.
		PdfReader reader = new PdfReader(export().get(ids[0]).getPath());
		assertEquals(PageSize.LETTER.getHeight(), reader.getPageSizeWithRotation(1).getHeight(), 0.01f);
		reader.close();
	}

	@Test
	public void mergesTheFolderPdfsIntoOne() throws Exception {
		// With merge_pdf_folder set, both drawings' pages go into one file keyed by their folder
		// id 2, and the separate per-drawing files are gone, leaving the merged file alone in its
		// folder.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("merge_pdf_folder", true).commit();
		HashMap<String, Uri> uris = export();
		assertEquals(1, uris.size());
		File merged = new File(uris.get("2").getPath());
		assertTrue(merged.getName().endsWith(".pdf"));
		File[] left = merged.getParentFile().listFiles();
		assertEquals(1, left.length);
		PdfReader reader = new PdfReader(merged.getAbsolutePath());
		assertEquals(2, reader.getNumberOfPages());
		assertEquals(PageSize.LETTER.getHeight(), reader.getPageSize(2).getHeight(), 0.01f);
		reader.close();
	}
}
