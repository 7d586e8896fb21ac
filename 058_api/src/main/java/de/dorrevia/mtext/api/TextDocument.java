package de.dorrevia.mtext.api;

import de.dorrevia.mtext.api.databinding.DataMappingParameterNotSetException;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.TemplateInstantiationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * An interface to a text based document, which can be filled with a document data binding stream, 
 * formatted and printed.
 *
 */
public interface TextDocument {
	
	
	/**
	 * Return a transportable format representation of this document, that can be transported to client
	 * applications, enclosed into other structures and restored for usage.
	 * @param config a configuration selecting the language to be used in the returned document.
	 * @return a transportable representation of this document
	 * @throws MTextInstanceClosedException if the mtext instance was already closed
	 * @throws DocumentClosedException if the document was already used or closed.
	 * @throws DocumentTransportedException if this document object was already transported and can not be re-used.
	 * @throws JobTerminatedException  if the underlying job could not be accessed anymore
	 */
	TransportableDocumentFormat getTransportableFormat(Configuration config) throws MTextInstanceClosedException, DocumentClosedException,
																					DocumentTransportedException, JobTerminatedException;

	/**
	 * This method gets the data provider instance that belongs to
	 * the provided name. Used for additional data mapping
	 * 
	 * @param aName The name of the data provider that should be retrieved
	 * @return The IDataProvider instance or null if it does not exisit
	 * @throws JobTerminatedException 
	 * @throws DocumentTransportedException 
	 * @throws DocumentContentNotAvailableException 
	 */

	DataProvider getDataProvider(String aName) throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException, DocumentContentNotAvailableException;
	/**
	 * This method is used to connect additional data sources that should be mapped
	 * during the formatting operation. The data can either come from a data binding 
	 * stream or from a selectable content template script that is also bound to this
	 * document. Each name of the sources will be accessible through the document
	 * script engine, so that values can be retrieved later on
	 *
	 * @param aProvider The provider containing the data and the data mapping engine
	 * @throws DocumentReadOnlyException if the document is in read-only state
	 * @throws JobTerminatedException 
	 * @throws DocumentTransportedException 
	 * @throws DocumentClosedException 
	 * @throws MTextInstanceClosedException 
	 */
	void addDataProvider (DataProvider aProvider) throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException, DocumentReadOnlyException, DocumentContentNotAvailableException;
	
	/**
	 * Returns the names of all data providers bound to this document
	 * @return A string iterator with the names
	 */
	Iterator<String> getDataProviderNames();	

	/**
	 * This method loads a embedded object (stream) from the current document. This
	 * can currently only be a Jasper Report design document, that should be matched
	 * against the content of the document text 
	 * 
	 * @param aName Name of the embedded object
	 * @return The stream containing the embedded object.
	 * @throws DocumentContentNotAvailableException two problem situations can occur: either the document is already closed or the content was never available for that document.
	 * @throws JobTerminatedException  if the underlying job could not be accessed anymore
	 */
	InputStream getEmbeddedObject(String aName) throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException, DocumentContentNotAvailableException; 
	
	/**
	 * Used to add a Jasper Report source object to the document. Currently this property
	 * is used to pass the design report document before the document will be formatted.
	 * The design document gives additional layout and functionality to the document 
	 * to be printed.
	 * 
	 * @param aName Name of the embedded object
	 * @param aStream Input Stream for the embedded object
	 * @throws DocumentReadOnlyException if the document is in read-only state
	 * @throws IOException thrown whenever the underlying stream reports errors
	 * @throws DocumentContentNotAvailableException two problem situations can occur: 
	 *         either the document is already closed or the content was never available for that document. 
	 * @throws JobTerminatedException  if the underlying job could not be accessed anymore
	 */
	void addEmbeddedObject(String aName, InputStream aStream) throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException, DocumentReadOnlyException, IOException, DocumentContentNotAvailableException;

	/**
	 * Removes an embedded object from the current document's context.
	 *  
	 * @param aName to the embedded object to be removed
	 * @return true if the object was found, false otherwise
	 * @throws IOException Can be thrown whenever the underlying stream reports errors
	 * @throws JobTerminatedException  if the underlying job could not be accessed anymore 
	 * @throws DocumentReadOnlyException if the document is in read-only state
	 */
	boolean removeEmbeddedObject(String aName) throws MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentTransportedException, DocumentReadOnlyException, IOException, DocumentContentNotAvailableException;
	
	/**
	 * Return an iterator over all names of the mapped embedded objects available in this document.
	 * @return An iterator with the names so far defined in this document.
	 */
	Iterator<String> getEmbeddedObjectsNames() ;
	
	
	/**
	 * Allows to bind a data binding stream containing data to map for formatting
	 * from a stream or file. Do not use this method in client API, this is only applicable with dedicated mTEXT server API
	 * (class TextDocument from dedicated mTEXT server API in package de.dorrevia.mtext.mserver.api).
	 * 
	 * @param aStream Input Stream that gives the data binding
	 * @throws IOException
	 */
	void executeDocumentDataBinding (DocumentDataBinding aStream)  throws IOException, DocumentNotFoundException, DataSourceNotSetException, DataMappingParameterNotSetException, ScriptEvalException;

	/**
	 * Allows to bind a data binding stream containing data to map for formatting
	 * from a stream or file. Do not use this method in client API, this is only applicable with dedicated mTEXT server API
	 * (class TextDocument from dedicated mTEXT server API in package de.dorrevia.mtext.mserver.api).
	 * 
	 * @param aStream Input Stream that gives the data binding
	 * @throws IOException
	 * @throws TemplateInstantiationException 
	 * @throws ScriptEvalException 
	 * @throws DataMappingParameterNotSetException 
	 * @throws DataSourceNotSetException 
	 * @throws DocumentNotFoundException 
	 */
	void executeDocumentDataBinding (DocumentDataBinding aStream, Configuration aConfig)  throws IOException, DocumentNotFoundException, DataSourceNotSetException, DataMappingParameterNotSetException, ScriptEvalException, TemplateInstantiationException;

	/**
	 * Allows to bind a data binding stream containing data to map for formatting
	 * from a stream or file. Do not use this method in client API, this is only applicable with dedicated mTEXT server API
	 * (class TextDocument from dedicated mTEXT server API in package de.dorrevia.mtext.mserver.api). 
	 * This method has no configuration set so the client's default language is
	 * used instead.
	 * 
	 * @param aStream Input Stream that gives the data binding
	 * @param ignoreDataMappingErrors errors should be ignored
	 * @throws IOException
	 */
	void executeDocumentDataBinding (DocumentDataBinding aStream, boolean ignoreDataMappingErrors)  
			throws IOException, DocumentNotFoundException, DataSourceNotSetException, DataMappingParameterNotSetException, ScriptEvalException;

	/**
	 * Allows to bind a data binding stream containing data to map for formatting
	 * from a stream or file. Do not use this method in client API, this is only applicable with dedicated mTEXT server API
	 * (class TextDocument from dedicated mTEXT server API in package de.dorrevia.mtext.mserver.api). 
	 * 
	 * @param aStream Input Stream that gives the data binding
	 * @param ignoreDataMappingErrors errors should be ignored
	 * @throws IOException
	 * @throws TemplateInstantiationException 
	 * @throws ScriptEvalException 
	 * @throws DataMappingParameterNotSetException 
	 * @throws DataSourceNotSetException 
	 * @throws DocumentNotFoundException 
	 */
	void executeDocumentDataBinding (DocumentDataBinding aStream, boolean ignoreDataMappingErrors, Configuration aConfig)  
			throws IOException, DocumentNotFoundException, DataSourceNotSetException, DataMappingParameterNotSetException, ScriptEvalException, TemplateInstantiationException;
	
}
