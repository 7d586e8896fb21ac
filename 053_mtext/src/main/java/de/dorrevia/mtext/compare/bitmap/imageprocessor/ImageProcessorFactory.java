package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import java.util.List;

/** Creates image processors used to load image data and provide page data that can be compared. 
 * This interface is currently used by {@link ImageProcessorRegistry} to identify processors. 
 * 
 *
 */
public interface ImageProcessorFactory {
	/** This method is called by ImageProcessorRegistry.getImageProcessor to identify the processor suited for a source data type.
	 * @return The list of supported source types.
	 */
	List<String> getSuportedSourceTypes();
	
	/** Create a new processor suited for the provided type.
	 * 
	 * @param type Type of the source data.
	 * @return Returns an image processor suited for the provided type.
	 */
	ImageProcessor createImageProcessor(String type);

}
