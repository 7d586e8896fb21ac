/*
 * Factory contract: configure from a stream, hand out DocumentProcessor instances, set a resource
 * timestamp and close, with failures reported as DocumentProcessorFactoryException.
 */
package de.dorrevia.moms.documentprocessor;

import java.io.InputStream;
import java.util.Date;

public interface DocumentProcessorFactory
{
	void configure(final InputStream configStream) throws DocumentProcessorFactoryException;
	
	DocumentProcessor getDocumentProcessor() throws DocumentProcessorFactoryException;

	void close() throws DocumentProcessorFactoryException;
	
	void setResourceTimestamp(final Date resourceTimestamp);

}
