/*
 * Restores database rows from an XML export by streaming it through a SAX parser that uses this
 * class as its content handler. The elements nest as database, table, row and col. startElement
 * and characters gather each row's column values, and endElement passes the finished row to
 * doUpsert. doUpsert either updates the row in place or inserts it and records an old-to-new id
 * mapping in keyMap. Foreign key columns are rewritten through that mapping, and references to
 * rows of the same table that are not yet imported are patched when the table ends.
 */
package com.ixlatec.dmeasures.restore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.util.Entities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DataXmlImporter extends DefaultHandler {
	/**
	 * Task driving this import, set through setTask; null when the importer runs on its own.
	 */
	protected ImportDataXmlTask task = null;
	protected int mMode = 0;
	
	protected SQLiteDatabase db;
	protected String importFilePath;
	protected Context mContext;
	/**
	 * Local name of the most recently started element, cleared on every end tag, so characters
	 * acts only on text directly inside a col element.
	 */
	protected String tagName;
	protected String tableName;
	protected ContentValues rowValues = null;
	protected String columnName;
	
	/**
	 * Exported _id of the row being written, set by beforeInsert or beforeUpdate and read
	 * afterwards by doUpdate and the after hooks, so these must run in that order.
	 */
	private long oldId = -1;
	/**
	 * True only when the export's device attribute equals this device's ANDROID_ID; only then can
	 * rows be updated in place.
	 */
	protected boolean isSameDevice = false;
	protected StringBuilder errorMessage = null;
	
	/**
	 * Table name to a map from exported _id to the _id in this database; kept for the whole import
	 * so later tables can translate references to earlier ones.
	 */
	protected HashMap<String,HashMap<Long,Long>> keyMap = new HashMap<String, HashMap<Long,Long>>();
	/**
	 * Column name to referenced table for the current table only.
	 */
	protected HashMap<String,String> foreignKeys = new HashMap<String, String>();
	// <columnName> -> <old id> -> <old key value>
	protected HashMap<String,HashMap<Long,Long>> parentKeyMap = new HashMap<String, HashMap<Long,Long>>();
	
	public DataXmlImporter(SQLiteDatabase db, Context context) {
		this.db = db;
		this.mContext = context;
	}
	
	public ImportDataXmlTask getTask() {
		return task;
	}

	public void setTask(ImportDataXmlTask task) {
		this.task = task;
	}

	protected boolean hasTask() {
		return task != null;
	}
	
    /**
     * args[0] is the XML file path; errors collected while parsing surface afterwards as one
     * RestoreException.
     */
    public void restore(String[] args, int mode) throws ParserConfigurationException, SAXException, FileNotFoundException, IOException, RestoreException {
    	importFilePath = args[0];
    	mMode = mode;
    	parseXml();
    	if (errorMessage != null && errorMessage.length() > 0) {
    		throw new RestoreException(errorMessage.toString());
    	}
    }

    protected void parseXml()throws ParserConfigurationException, 
		SAXException, FileNotFoundException, IOException{
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    // The handler matches local names, which only a namespace-aware parser hands over.
	    spf.setNamespaceAware(true);
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();
	    // External entity resolution is switched off; a parser that rejects either feature is used
	    // as it is.
	    try {
	    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (SAXException e) {
	    	// parser does not support these features
	    }
	    xr.setContentHandler(this);
	    InputStream in = getXmlInputStream();
	    try {
	    	xr.parse(new InputSource(in));
	    } finally {
	    	if (in != null) in.close();
	    }
    }
	    
    protected InputStream getXmlInputStream() throws FileNotFoundException {
    	return new FileInputStream(importFilePath);
	}
    
    /**
     * A before hook returning false skips the row; only inserts add to keyMap, because an updated
     * row keeps its _id.
     */
    protected void doUpsert(String tableName, ContentValues rowValues) throws RestoreException {
    	if (isRowUpdate(tableName, rowValues)) {
    		if (beforeUpdate(tableName, rowValues)) {
    			doUpdate(tableName, rowValues);
    			afterUpdate(tableName, rowValues, oldId);
    		}
    	} else {
    		if (beforeInsert(tableName, rowValues)) {
    			long newId = doInsert(tableName, rowValues);
    			afterInsert(tableName, rowValues, oldId, newId);
    		}
    	}
    }
    
    /**
     * A row is updated only when the export came from this device, it carries an _id, and a row
     * with that _id already exists; every other row is inserted.
     */
    protected boolean isRowUpdate(String tableName, ContentValues rowValues) {
    	boolean update = false;
    	String id = rowValues.getAsString("_id");
    	if (isSameDevice && id != null) {
    		Cursor c = db.rawQuery("SELECT _id FROM " + quoteIdentifier(tableName) + " WHERE _id=?", new String[] {id});
    		if (c != null && c.moveToFirst())
    			update = true;
    		if (c != null)
    			c.close();
    	}
    	
    	return update;
    }
    
    protected boolean beforeInsert(String tableName, ContentValues rowValues) {
    	// Removing _id lets SQLite assign a fresh one, while the exported value stays in oldId for
    	// afterInsert.
    	oldId = rowValues.getAsLong("_id");
		if (rowValues.containsKey("_id"))
			rowValues.remove("_id");
    	return true;
    }
    
    protected long doInsert(String tableName, ContentValues rowValues) {
    	// Returns the new row id, or -1 when SQLite rejects the row.
    	return db.insert(quoteIdentifier(tableName), "", rowValues);
    }
    
    protected void afterInsert(String tableName, ContentValues rowValues, long oldId, long newId) throws RestoreException {
    	setNewIdForOldId(tableName, newId, oldId);
    }

    protected boolean beforeUpdate(String tableName, ContentValues rowValues) {
    	oldId = rowValues.getAsLong("_id");
		if (rowValues.containsKey("_id"))
			rowValues.remove("_id");
    	return true;
    }
    
    protected long doUpdate(String tableName, ContentValues rowValues) {
    	// oldId is a long, so the where clause becomes a plain number such as _id = 42.
    	return doUpdate(tableName, rowValues, "_id = " + oldId, null);
    }

    protected long doUpdate(String tableName, ContentValues rowValues, String whereClause, String[] whereArgs) {
    	return db.update(quoteIdentifier(tableName), rowValues, whereClause, whereArgs);
    }

    private static String quoteIdentifier(String name) {
    	// Inner quotes are doubled so the name stays one identifier: a"b becomes "a""b".
    	return "\"" + (name == null ? "" : name.replace("\"", "\"\"")) + "\"";
    }

    protected void afterUpdate(String tableName, ContentValues rowValues, long id) {
    }

    protected long getNewIdByOldId(String tableName, long oldId) {
    	return getNewIdByOldId(tableName, oldId, true);
    }
    
    /**
     * Example: if keyMap holds folders {7→31}, old id 7 gives 31, and old id 8 gives 8 with
     * fallback or -1 without.
     */
    protected long getNewIdByOldId(String tableName, long oldId, boolean returnOldIdIfNotAvailable) {
    	long result = returnOldIdIfNotAvailable ? oldId : -1;
    	if (keyMap.containsKey(tableName)) {
    		HashMap<Long, Long> map = keyMap.get(tableName);
    		Long id = map.get(oldId);
    		if (id != null)
    			result = id;
    	}
    	
    	return result;
    }
    
    /**
     * Each table's map is created on first use; a repeated old id overwrites the earlier new id.
     */
    protected void setNewIdForOldId(String tableName, long newId, long oldId) {
    	HashMap<Long, Long> map;
    	if (!keyMap.containsKey(tableName))
    		map = new HashMap<Long, Long>();
    	else
    		map = keyMap.get(tableName);
    	
    	map.put(oldId, newId);
    	keyMap.put(tableName, map);
    }

    /**
     * Remembers that the row with exported id oldId pointed at exported id oldParentId, whose new
     * id is still unknown.
     */
    protected void addUnknownParentKey(String columnName, long oldId, long oldParentId) {
    	HashMap<Long, Long> map;
    	
    	if (!parentKeyMap.containsKey(columnName))
    		map = new HashMap<Long, Long>();
    	else
    		map = parentKeyMap.get(columnName);
    	
    	map.put(oldId, oldParentId);
    	parentKeyMap.put(columnName, map);
    }
    
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("database".equals(localName)) {
			String device = attributes.getValue("device");
			isSameDevice = (device != null && device.equals(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
		} else if ("table".equals(localName)) {
			tableName = attributes.getValue("name");
			// Both maps describe a single table, so they are replaced when a new table starts.
			foreignKeys = new HashMap<String, String>();
			parentKeyMap = new HashMap<String, HashMap<Long,Long>>();
			
			Cursor c = null;
			try {
				c = db.rawQuery("select sql from sqlite_master where type = 'table' and name = ?", new String[] {tableName});
				if (c != null && c.moveToFirst()) {
					String sql = c.getString(0);
					// Only single-column keys that reference _id are picked up; for example
					// FOREIGN KEY (folderId) REFERENCES folders(_id) maps folderId to folders.
					Pattern pattern = Pattern.compile("FOREIGN\\s+KEY\\s*\\((\\w+)\\)\\s+REFERENCES\\s*((\\w+))\\s*\\(\\s*_id\\s*\\)", Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(sql);
					while (matcher.find()) {
						foreignKeys.put(matcher.group(1), matcher.group(2));
					}
				}
			} catch (Exception e) {
				// A failed schema lookup is logged, and the table is then imported without foreign
				// key translation.
				Log.e(e.getMessage(), e);
			} finally {
				if (c != null)
					c.close();
			}
		} else if ("row".equals(localName)) {
			rowValues = new ContentValues();
			rowValues.clear();
		} else if ("col".equals(localName)) {
			columnName = attributes.getValue("name");
		}
		
		tagName = localName;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("row".equals(localName)) {
			try {
				doUpsert(tableName, rowValues);
			} catch (RestoreException e) {
				// SAX callbacks may only throw SAXException, so the RestoreException is wrapped to
				// reach restore's caller.
				throw new SAXException(e);
			}
		} else if ("table".equals(localName)) {
			// update parent keys
			if (parentKeyMap.size() > 0) {
				// Runs once every row of the table is in, with lookups falling back to the old
				// ids. Example: row 5 with parentId 9 came before row 9 and was inserted with
				// null; if 5 became 21 and 9 became 22, parentId 22 is written to row 21.
				for (String columnName: parentKeyMap.keySet().toArray(new String[] {})) {
					HashMap<Long, Long> tempMap = parentKeyMap.get(columnName);
					for (Long oldId: tempMap.keySet().toArray(new Long[] {})) {
						ContentValues values = new ContentValues(1);
						values.put(columnName, getNewIdByOldId(tableName, tempMap.get(oldId)));
						db.update(quoteIdentifier(tableName), values, "_id = " + getNewIdByOldId(tableName, oldId), null);
					}
				}
			}
		}
		
		// Stops text after a closing tag, such as whitespace between col elements, from being
		// taken as column data.
		tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if ("col".equals(tagName)) {
			// Only the slice from start to start+length belongs to this call.
			String text = (new String(ch)).substring(start, start + length);
			if (foreignKeys.containsKey(columnName)) {
				if (columnName.equals("parentId") && foreignKeys.get(columnName).equals("folders")) {
					System.out.println("Stop");
				}
				
				// For another table a missing mapping falls back to the exported id; for a self
				// reference it yields -1, because the parent row may still follow.
				long newId = getNewIdByOldId(foreignKeys.get(columnName), Long.parseLong(text), !tableName.equals(foreignKeys.get(columnName)));
				if (newId >= 0) {
					rowValues.put(columnName, newId);
				} else {
					if (tableName.equals(foreignKeys.get(columnName))) {
						addUnknownParentKey(columnName, rowValues.getAsLong("_id"), Long.parseLong(text));
						// Stored as null for now and set when the table ends.
						rowValues.put(columnName, (Long) null);
					} else {
						appendColumnValue(rowValues, columnName, text);
					}
				}
			} else {
				appendColumnValue(rowValues, columnName, text);
			}
		}
	}

	/**
	 * SAX may split one element's text over several characters calls, so each unescaped chunk is
	 * appended to the column's current value.
	 */
	protected void appendColumnValue(ContentValues rowValues, String columnName, String text) {
		String currentValue = "";
		if (rowValues.containsKey(columnName))
			currentValue = rowValues.getAsString(columnName);
		currentValue = (currentValue == null) ? "" : currentValue;
		rowValues.put(columnName, currentValue + Entities.XML.unescape(text));
	}
	
	/**
	 * Separates successive messages with a blank line.
	 */
	protected void appendErrorMessage(String message) {
		if (errorMessage == null)
			errorMessage = new StringBuilder();
		else
			errorMessage.append("\n\n");
		errorMessage.append(message);
	}
}
