/*
 * Turns the whole database into one XML document held in memory and writes it to a file. export
 * opens the document with the device id and the database name, then walks getTableNames. For each
 * table, exportTable runs one query whose rows pass through onExportTableRow and appendColumn, all
 * appending to the shared xml builder. Only then does writeToFile write the finished string. The
 * builder exists only during export, so the row and column methods may only run from inside it;
 * subclasses change the output by overriding getTableNames, onExportTableRow, writeToFile or
 * getExportDirectory.
 */
package com.ixlatec.dmeasures.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.util.Entities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes the rows of the tables getTableNames gives as the XML that restore/DataXmlImporter reads:
 * <database device="ANDROID_ID" name="..."><table name="..."><row><col name="_id">..</col>..</row>
 * </table></database>, _id first in each row, NULL as an empty col.
 * A value is escaped with Entities.XML and put in a CDATA section: the importer unescapes the text
 * the parser hands it, and the parser hands a CDATA section over in one piece, so a value holding
 * &, < or &amp;amp; comes back unchanged.
 *
 * export's arguments:
 * 0 - the database name, written as the name attribute of <database> (e.g. DatabaseHelper.DATABASE_NAME)
 * 1 - the file name without extension; the XML goes to <name>.xml (DMeasuresXmlExporter.XML_FILENAME)
 * 2 - the export folder path, a folder of the backup's own: subclasses put files beside the XML and
 *     DMeasuresXmlExporter leaves only its zip there
 */
public class DataXmlExporter {

	protected SQLiteDatabase db;
	protected Context mContext;
	private File exportDirectory;
	/**
	 * Built up by export and its helpers; null outside a call to export.
	 */
	private StringBuilder xml;

	public DataXmlExporter(SQLiteDatabase db, Context context) {
		this.db = db;
		this.mContext = context;
	}

	public void export(String[] args) throws IOException {
		// args must hold at least three entries; a shorter array throws
		// ArrayIndexOutOfBoundsException before anything is written.
		Log.i("exporting database " + args[0] + " to " + args[2] + "/" + args[1]);
		exportDirectory = new File(args[2]);
		// May be null; escapeAttribute then writes an empty attribute.
		String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xml.append("<database device=\"").append(escapeAttribute(device))
			.append("\" name=\"").append(escapeAttribute(args[0])).append("\">\n");
		for (String tableName : getTableNames()) {
			exportTable(tableName);
		}
		xml.append("</database>\n");
		String xmlString = xml.toString();
		// Dropping the builder before writing leaves only the finished string alive while the file
		// is written.
		xml = null;
		writeToFile(xmlString, args[1]);
	}

	/**
	 * All tables of the database but SQLite's and Android's own.
	 */
	protected ArrayList<String> getTableNames() {
		ArrayList<String> tableNames = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		try {
			while (c.moveToNext()) {
				String name = c.getString(0);
				// Skips Android's android_metadata table and SQLite's internal tables such as
				// sqlite_sequence.
				if (!name.equals("android_metadata") && !name.startsWith("sqlite_")) {
					tableNames.add(name);
				}
			}
		} finally {
			c.close();
		}
		return tableNames;
	}

	private void exportTable(String tableName) {
		xml.append("<table name=\"").append(escapeAttribute(tableName)).append("\">\n");
		// The name is quoted as an identifier with any double quote doubled, so a table named my"t
		// is queried as "my""t".
		Cursor c = db.rawQuery("SELECT * FROM \"" + tableName.replace("\"", "\"\"") + "\"", null);
		try {
			while (c.moveToNext()) {
				onExportTableRow(tableName, c);
			}
		} finally {
			c.close();
		}
		xml.append("</table>\n");
	}

	/**
	 * Writes the row the cursor stands on. Subclasses add to it.
	 */
	protected void onExportTableRow(String tableName, Cursor c) {
		xml.append("<row>");
		// -1 when the table has no _id column; all its columns are then written in cursor order.
		int idIndex = c.getColumnIndex("_id");
		if (idIndex >= 0) {
			appendColumn(c, idIndex);
		}
		for (int i = 0; i < c.getColumnCount(); i++) {
			if (i != idIndex) {
				appendColumn(c, i);
			}
		}
		xml.append("</row>\n");
	}

	private void appendColumn(Cursor c, int i) {
		xml.append("<col name=\"").append(escapeAttribute(c.getColumnName(i))).append("\">");
		if (!c.isNull(i)) {
			// Double.toString keeps every digit of a REAL, SQLite's text form only 15.
			String value = c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? Double.toString(c.getDouble(i)) : c.getString(i);
			// After escaping, the value holds no >, so the ]]> that ends a CDATA section can never
			// occur inside it.
			xml.append("<![CDATA[").append(Entities.XML.escape(value)).append("]]>");
		}
		xml.append("</col>");
	}

	/**
	 * Attribute text goes through the same escape, which turns " into &quot;, so a name or device
	 * id cannot end the attribute early.
	 */
	private static String escapeAttribute(String value) {
		return value == null ? "" : Entities.XML.escape(value);
	}

	/**
	 * Writes <exportFileName>.xml into the export folder, making the folder when missing.
	 */
	protected void writeToFile(String xmlString, String exportFileName) throws IOException {
		File dir = getExportDirectory();
		// An existing folder is used as it is; a failed mkdirs ends the export with no file
		// written.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder " + dir);
		}
		// An existing file of the same name is overwritten; the text is ASCII throughout, since
		// every value has passed through escape.
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, exportFileName + ".xml")), "UTF-8");
		try {
			out.write(xmlString);
		} finally {
			out.close();
		}
	}

	protected File getExportDirectory() {
		return exportDirectory;
	}
}
