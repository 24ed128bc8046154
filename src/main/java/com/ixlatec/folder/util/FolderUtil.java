/*
 * Lists mounted storage directories by scanning /proc/mounts line by line and keeping the mount
 * point of each line that passes the filters below; the array variant just copies that list. A
 * read failure ends the scan quietly and returns whatever was collected, which may be an empty
 * list.
 */
package com.ixlatec.folder.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FolderUtil {

	public static String[] getStorageDirectories() {
        List<String> dirList = getStorageDirectoriesList();
        return dirList.toArray(new String[] {});
    }

	public static List<String> getStorageDirectoriesList() {
        List<String> results = new ArrayList<String>();
        BufferedReader bufReader = null;
        try {
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
	        String line;
	        while ((line = bufReader.readLine()) != null) {
	        	// Only vfat or /mnt lines are examined, and the second space-separated field is
	        	// the mount point, e.g. "/dev/block/vold/179:1 /mnt/sdcard vfat rw 0 0" gives
	        	// /mnt/sdcard.
	        	if (line.contains("vfat") || line.contains("/mnt")) {
	        		StringTokenizer tokens = new StringTokenizer(line, " ");
	        		tokens.nextToken(); //device
	        		String mount = tokens.nextToken(); //mount point
	    			// The primary external storage path is kept whatever its device, while other
	    			// mounts need a vold block device.
	    			if (mount.equals(Environment.getExternalStorageDirectory().getPath())) {
	    				results.add(mount);
	    			} else {
	    				if (line.contains("/dev/block/vold")) {
							// skip secure, asec, obb, device-mapper and tmpfs mounts
	    					if (!line.contains("/mnt/secure") &&
	    						!line.contains("/mnt/asec") &&
	    						!line.contains("/mnt/obb") &&
	    						!line.contains("/dev/mapper") &&
	    						!line.contains("tmpfs")) {
	    							results.add(mount);
	    					}
	    				}
	    			}
	        	}
	        }
		} catch (FileNotFoundException e) {
			// return what was collected
		} catch (IOException e) {
			// return what was collected
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
        return results;
    }
}
