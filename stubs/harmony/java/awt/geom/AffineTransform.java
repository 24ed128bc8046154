/*
 * Stand-in for harmony.java.awt.geom.AffineTransform of the Android port of iText, which is not
 * served by any registry. It extends java.awt.geom.AffineTransform so that iText 2.1.7 takes it,
 * with only the constructor this code calls.
 */
package harmony.java.awt.geom;

/**
 * Only the six-float matrix constructor exists here.
 */
public class AffineTransform extends java.awt.geom.AffineTransform {
	private static final long serialVersionUID = 1L;

	public AffineTransform(float m00, float m10, float m01, float m11, float m02, float m12) {
		super(m00, m10, m01, m11, m02, m12);
	}
}
