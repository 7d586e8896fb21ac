package de.dorrevia.mtext.compare.bitmap.imageprocessor;

/** Marker interface for image processors that may use external
 * resources.
 * 
 *
 */
public interface MayUseExternalResources {
	/** Set the resources.
	 * @param resources Path to the resources to be used if needed.
	 */
	void setResources(String resources);
}
