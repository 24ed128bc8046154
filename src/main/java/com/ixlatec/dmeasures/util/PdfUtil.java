/*
 * Concatenates PDF files into one output file with iText's PdfCopy. The first source sets the
 * Document's page size, taken from its first page with rotation, and every source's pages are then
 * imported one by one into the same stream.
 */
package com.ixlatec.dmeasures.util;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PDF helpers on iText.
 */
public class PdfUtil {

	/**
	 * Copies every page of the sources, in order, into result. Each reader is closed once its
	 * pages are copied, so the caller may delete the sources afterwards.
	 */
	public static void mergeFiles(File result, File[] sources) throws IOException, DocumentException {
		Document document = null;
		PdfCopy copy = null;
		FileOutputStream out = new FileOutputStream(result);
		try {
			for (File source : sources) {
				PdfReader reader = new PdfReader(source.getAbsolutePath());
				try {
					// The Document is opened only with the first reader, so an empty sources array
					// leaves result an empty file.
					if (document == null) {
						document = new Document(reader.getPageSizeWithRotation(1));
						copy = new PdfCopy(document, out);
						document.open();
					}
					for (int p = 1; p <= reader.getNumberOfPages(); p++) {
						copy.addPage(copy.getImportedPage(reader, p));
					}
					copy.freeReader(reader);
				} finally {
					reader.close();
				}
			}
		} finally {
			if (document != null) {
				document.close();
			}
			out.close();
		}
	}
}
