package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import java.util.Arrays;
import java.util.List;

/** Factory for the PCL image processor that renders PCL documents into page images.
 * 
 *
 */
public class PCLImageProcessorFactory implements ImageProcessorFactory {

	/**
	 * PCLImageProcessor processes pcl documents.
	 */
	public List<String> getSuportedSourceTypes() {
		return Arrays.asList(new String[] { "pcl" });
	}

	/**
	 * The type is ignored because only "pcl" is listed. Returns null if instantiation fails.
	 */
	public ImageProcessor createImageProcessor(String type) {
		try {
		    return PCLImageProcessor.class.newInstance();
		} catch (Exception e) {
			return null;
		}
	}

}
