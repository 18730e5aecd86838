/*
 * Replacement for ZBar's Java API (net.sourceforge.zbar), decoding with ZXing core: one code
 * found in an image.
 */
package net.sourceforge.zbar;

/**
 * Only the text, unlike ZBar's Symbol.
 */
public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	/** The decoded text. */
	public String getData() {
		return data;
	}
}
