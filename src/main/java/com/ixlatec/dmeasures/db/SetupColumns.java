/*
 * Column names and the query list for the setup table; the expiry date is wrapped in SQLite
 * DATETIME so it comes back as normalized date-time text.
 */
package com.ixlatec.dmeasures.db;

public class SetupColumns {
	public static final String EXPIREDATE = "expiredate";
	public static final String EXPIRED = "expired";
	public static final String FEATURESVERSION = "featuresversion"; 
	
	public static final int EXPIREDATE_INDEX = 0;
	public static final int EXPIRED_INDEX = 1;
	public static final int FEATURESVERSION_INDEX = 2;
	
	
	public static final String[] QUERY_COLUMNS = {"DATETIME(" + EXPIREDATE + ")", EXPIRED, FEATURESVERSION};
}
