/*
 * Replacement for ZBar's Java API (net.sourceforge.zbar), decoding with ZXing core: a camera
 * frame to scan. Only "Y800" is read: width * height bytes of luminance at the start of the data
 * (so an NV21 preview frame can be passed as it is).
 */
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		// Unlike ZBar, which converts other formats, this stub throws.
		if (!"Y800".equals(format)) {
			throw new UnsupportedOperationException("only Y800 images are read: " + format);
		}
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
