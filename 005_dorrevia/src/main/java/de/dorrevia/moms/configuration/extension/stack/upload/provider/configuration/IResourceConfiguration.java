package de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration;

/**
 * 
 * This interface should be implemented from the to Upload objects, like Fileresource or Iocs-Resource 
 *
 */
public interface IResourceConfiguration
{
	/**
	 * UploadFileConfiguration, UploadDirectoryConfiguration and UploadResourceConfiguration each
	 * return one fixed constant from this enum.
	 */
	public enum ResourceType {FILE, DIRECTORY, RESOURCE};
	
	
	public ResourceType getResourceType();
}
