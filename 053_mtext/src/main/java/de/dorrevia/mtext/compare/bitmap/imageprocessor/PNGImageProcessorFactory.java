/*
 * Declares the "png" source type and creates a new PNGImageProcessor per call, ignoring the type
 * argument and returning null if instantiation fails.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import java.util.Arrays;
import java.util.List;

/** Factory for native PNG image processor.
 * 
 *
 */
public class PNGImageProcessorFactory implements ImageProcessorFactory {

	public List<String> getSuportedSourceTypes() {
		return Arrays.asList(new String[] { "png" });
	}

	public ImageProcessor createImageProcessor(String type) {
		try {
			return PNGImageProcessor.class.newInstance();
		} catch (Exception e) {
			return null;
		}
	}
}
