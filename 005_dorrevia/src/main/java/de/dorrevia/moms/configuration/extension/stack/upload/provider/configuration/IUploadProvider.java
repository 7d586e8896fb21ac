package de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration;

import java.util.List;

/**
 * 
 * This interface has to be implemented from each Extension which
 * can upload documents on a server.
 * 
 * One Implementation is e.g. the Ftp-Upload
 *
 */
public interface IUploadProvider
{  
	/**
	 * Returns a list which contains all resources to upload to the server.
	 *
	 * The item in the list have to be implement the {@link IResourceConfiguration} interface.
	 */
	public List<IResourceConfiguration> getResourcesToUpload ();
	
	/**
	 * Adds the given resourceConfiguration to the list of resources to upload.
	 * 
	 * @param resourceConfiguration
	 */
	public void addResourceConfigurationToUpload(IResourceConfiguration resourceConfiguration);
	
	/**
	 * Returns the Event on which the Upload should be triggered.
	 *
	 * @return The Event on which the Upload should be triggered
	 */
	public int getEvent ();
}
