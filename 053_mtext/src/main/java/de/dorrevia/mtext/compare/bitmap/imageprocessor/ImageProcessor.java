package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;
import de.dorrevia.mtext.compare.bitmap.ThreadExceptionListener;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Interface to be implemented by classes that create or convert bitmap pages from document sources.
 * After initialization the implementation should run page by page and write each page into the queue.
 * Set stopper page in queue or register queue by setQueue to add the stopper page if provided when finished reading the source.
 * A stopper page is a PageWrapper instance with image== null indicating the end of the stream. If one uses null elements to stop the
 * reading that element must also be provided in the queue to register the comparator that uses the queue.
 * 
 * In case of an error publish the exception by using setException.
 *
 */
public interface ImageProcessor extends Runnable {
	/** Defines the type of source data and thus the name of the ImageProcessor to create or configure.
	 * @param type
	 */
	void setType(String type);
	
	/** Set the filename of the source data.
	 * @param filename
	 */
	void setFilename(String filename);
	
	/** Set the InputStream that provides the source data. Required if usesInputStream returns true.
	 * @param in An InputStream that returns source data.
	 */
	void setInput(InputStream in);
	
	/** Set the BlockingQueue that will be used to write the pages into.
	 * 
	 * @param queue A queue that may be shared between several image processors.
	 */
	void setQueue(BlockingQueue<PageWrapper> queue);
	
	/** Interface to be implemented by image processors that allow to set the DPI.
	 *
	 */
	public interface SetableDPI {
		/** Set the DPI to be used by the processor.
		 * @param dpi
		 */
		void setDPI(int dpi);
	}

	/** Provides the DPI for the pages written to queue. 
	 *  @return Returns the target DPI of images written to queue.
	 */
	int getDpi();
	
	/**
	 * Set the properties that may be specific for this processor. 
	 * @param imageProcProperties The properties of this image processor.
	 * @throws CompareException If the properties cannot be applied.
	 */
	void setProperties(Properties imageProcProperties) throws CompareException;

	/** Returns true if data is to be provided via an InputStream set using setInput. The returned value not must not depend on the
	 * setting of a value. This means that you can always check for usesInputStream before setting the InputStream. On the other hand
	 * this also means that the data must be set via setInput in case usesInputStream() returns true.
	 * 
	 * @return True if the InputStream is to be used for supplying the data to process.
	 */
	Boolean usesInputStream();

	/** Set a listener that will be notified when a run finished exceptionally. 
	 * 
	 * @param el The exception listener to be notified.
	 */
	void setExceptionListener(ThreadExceptionListener el);

	/** Set a first page barrier. <tt>null</tt> is allowed. In such a case the setting has no effect.
	 * @param barriere The barrier to be used.
	 */
	void setFirstPageBarriere(CountDownLatch barriere);

	/** Set request specific properties.
	 * @param props
	 */
	void setRequestSpecificProperties(Properties props);
}
