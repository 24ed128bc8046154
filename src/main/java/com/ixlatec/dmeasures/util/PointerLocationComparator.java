/*
 * Orders pointer locations by x then y, or by y then x when the constructor flag is false, for use
 * in sorting or sorted collections.
 */
package com.ixlatec.dmeasures.util;

import com.ixlatec.dmeasures.PointerLocation;

import java.util.Comparator;

public class PointerLocationComparator implements Comparator<PointerLocation> {
	
	private boolean xThenY = true; 
	
	public PointerLocationComparator(boolean xThenY) {
		this. xThenY = xThenY;
	}

	@Override
	public int compare(PointerLocation p1, PointerLocation p2) {
		if (xThenY) {
			if (p1.x > p2.x) { return 1; }
			if (p1.x < p2.x) { return -1; }
			if (p1.y > p2.y) { return 1; }
			if (p1.y < p2.y) { return -1; }
		} else {
			if (p1.y > p2.y) { return 1; }
			if (p1.y < p2.y) { return -1; }
			if (p1.x > p2.x) { return 1; }
			if (p1.x < p2.x) { return -1; }
		}
		// Ties on both coordinates fall back to index, so only locations with equal x, y and index
		// compare as 0.
		if (p1.index > p2.index) { return 1; }
		if (p1.index < p2.index) { return -1; }
		return 0;
	}
}
