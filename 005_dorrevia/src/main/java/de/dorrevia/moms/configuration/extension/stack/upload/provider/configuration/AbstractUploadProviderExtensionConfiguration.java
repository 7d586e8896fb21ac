package de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration;

import de.dorrevia.moms.configuration.extension.stack.SingleEventConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This is a abstract extension configuration, which triggers on a SingleEvent.
 * It supports a list of ReourceConfiguration objects to Upload.
 *
 */
public abstract class AbstractUploadProviderExtensionConfiguration extends SingleEventConfiguration implements IUploadProvider
{
	/**
	 * The ID of the Server which is configured within the Server Configuration.
	 */
	private String serverID;
	
	/**
	 * The ID of the credentials which are configured within the Server Configuration.
	 */
	private String userID;
	
	/**
	 * Create directory if not exists on Server.
	 */
	private boolean createDirIfNotExist = false;
	
	/**
	 * A list which contains {@link IResourceConfiguration} instances (f.ex. filename or resourceName)
	 * Each instance should be uploaded to the server. The where it will be upload on the server depends 
	 * on the concrete class of {@link IResourceConfiguration} 
	 * 
	 */	
	private List<IResourceConfiguration> resourceToUpload = new ArrayList<IResourceConfiguration>();

	/**
	 * @return the resourceToUpload
	 */
	@Override
	public List<IResourceConfiguration> getResourcesToUpload ()
	{
		// Returns the field itself, so the result reflects every later add, in insertion order.
		return resourceToUpload;
	}
	
	/**
	 * @param resourceConfiguration the resourceConfiguration to set into the list of ResourcesToUpload
	 */
	@Override
	public void addResourceConfigurationToUpload ( IResourceConfiguration resourceConfiguration )
	{
		// Appends without a null or duplicate check, so the same configuration can be queued more
		// than once.
		this.resourceToUpload.add( resourceConfiguration );
	}
	
	/**
	 * @see IUploadProvider#getEvent()
	 */
	@Override
	public int getEvent ()
	{
		// Returns the event from SingleEventConfiguration unchanged; this is the value
		// IUploadProvider callers use as the upload trigger.
		return super.getEvent();
	}

	/**
	 * @return the serverID
	 */
	public String getServerID()
	{
		// Holds only the ID of a server entry in the server configuration; null until set.
		return serverID;
	}

	/**
	 * @param serverID the serverID to set
	 */
	public void setServerID ( String serverID )
	{
		this.serverID = serverID;
	}

	/**
	 * @return the userID
	 */
	public String getUserID ()
	{
		return userID;
	}

	/**
	 * @param userID the userID to set
	 */
	public void setUserID ( String userID )
	{
		this.userID = userID;
	}

	/**
	 * @return the createDirIfNotExist
	 */
	public boolean isCreateDirIfNotExist ()
	{
		// False unless set, so missing directories are not created by default.
		return createDirIfNotExist;
	}

	/**
	 * @param createDirIfNotExist the createDirIfNotExist to set
	 */
	public void setCreateDirIfNotExist ( boolean createDirIfNotExist )
	{
		this.createDirIfNotExist = createDirIfNotExist;
	}				
}
