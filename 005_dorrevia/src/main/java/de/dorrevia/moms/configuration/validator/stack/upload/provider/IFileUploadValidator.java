package de.dorrevia.moms.configuration.validator.stack.upload.provider;

/**
 * Interface for validators of upload provider extensions which request runtime parameters and resources.
 */
public interface IFileUploadValidator {
	
	/**
	 * Adds a requested runtime parameter <em>name</em>.
	 * 
	 * @param paramName
	 *            the name of the parameter to add
	 * @param event
	 *            the event the parameter is requested for
	 */
	public void addRequestedRuntimeParameterName(String paramName, int event);

	/**
	 * Adds a requested resource <em>name</em>.
	 * 
	 * @param name
	 *            the name of the resource to add
	 * @param event
	 *            the event the resource is requested for
	 */
	public void addRequestedResourceName(String name, int event);
	
}
