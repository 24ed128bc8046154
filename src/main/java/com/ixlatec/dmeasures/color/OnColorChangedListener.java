/*
 * Callback HueSelectionView invokes with its id, new color, reset false.
 */
package com.ixlatec.dmeasures.color;

public interface OnColorChangedListener {
	
	public void colorChanged(int viewId, int color, boolean reset);
}
