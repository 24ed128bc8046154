/*
 * Stand-in for harmony.java.awt.Color of the Android port of iText, which is not served by any
 * registry. It extends java.awt.Color so that iText 2.1.7 takes it, with only the constructor
 * this code calls.
 */
package harmony.java.awt;

/**
 * Only the four-int RGBA constructor exists here.
 */
public class Color extends java.awt.Color {
	private static final long serialVersionUID = 1L;

	public Color(int r, int g, int b, int a) {
		super(r, g, b, a);
	}
}
