/*
 * Declares the "pdf" source type and creates a new PDFImageProcessor per call, ignoring the type
 * argument and returning null if instantiation fails.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import java.util.Arrays;
import java.util.List;

/** Factory for native PDF image processor.
 * 
 *
 */
public class PDFImageProcessorFactory implements ImageProcessorFactory {

	public List<String> getSuportedSourceTypes() {
		return Arrays.asList(new String[] { "pdf" });
	}

	public ImageProcessor createImageProcessor(String type) {
		try {
			return PDFImageProcessor.class.newInstance();
		} catch (Exception e) {
			return null;
		}
	}
}
