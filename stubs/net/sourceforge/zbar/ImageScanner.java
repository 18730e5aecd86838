/*
 * Replacement for ZBar's Java API (net.sourceforge.zbar), decoding with ZXing core: finds every
 * barcode of any format in a Y800 image (ZXing's GenericMultipleBarcodeReader over a
 * MultiFormatReader, on the hybrid-binarized luminance).
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageScanner {
	private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

	/** ZXing looks at every pixel, so the scan densities have no counterpart here: left aside. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Scans the image; returns the number of codes found, which getResults() then holds. */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
				image.data, image.width, image.height, 0, 0, image.width, image.height, false)));
		try {
			// Every format is decoded; unlike ZBar, setConfig cannot disable a symbology.
			for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap)) {
				found.add(new Symbol(r.getText()));
			}
		} catch (NotFoundException e) {
			// No code in this image.
		}
		results = new SymbolSet(found);
		return found.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
