/*
 * Replacement for ZBar's Java API (net.sourceforge.zbar), decoding with ZXing core: the scanner
 * settings the app names.
 */
package net.sourceforge.zbar;

public class Config {
	/** Spacing of the scanned columns and rows. */
	public static final int X_DENSITY = 1;
	public static final int Y_DENSITY = 2;
}
