package de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration;

import java.io.Serializable;

/**
 * Describes one named resource to upload. Its resource type is always RESOURCE.
 */
public class UploadResourceConfiguration implements Serializable, IResourceConfiguration
{
	private static final long serialVersionUID = 1L;

	/** <code>String</code> representing the configured name of 
	 * the resource. */
	private String nameOfResource;

	/** <code>boolean</code> flag denoting whether the configured
	 * resourceName  is a runTimeParameter or a real resourcename. */
	private boolean nameOfResourceIsRuntimePara = false;
	
	/** <code>String</code> representing the name on the server. */
	private String nameOnServer;
	
	/** <code>boolean</code> flag denoting whether the configured 
	 * name on the server is a runtimeParameter or a real name. */
	private boolean isNameOnServerRuntimePara = false;
	
	/** <code>boolean</code> to use a temporary extension for
	 * file on the server.
	 */
	private boolean useTmpExtension = false;
	
	/**
	 * Both names are taken as literal values. The runtime-parameter flags start false and must be
	 * set separately if either name is a parameter name.
	 */
	public UploadResourceConfiguration(String nameOfResource, String nameOnServer) 
	{
		super();
		this.nameOfResource = nameOfResource;
		this.nameOnServer = nameOnServer;
	}

	public String getNameOfResource() 
	{
		return nameOfResource;
	}

	public boolean isNameOfResourceIsRuntimePara() 
	{
		return nameOfResourceIsRuntimePara;
	}

	public void setNameOfResourceIsRuntimePara(boolean nameOfResourceIsRuntimePara) 
	{
		this.nameOfResourceIsRuntimePara = nameOfResourceIsRuntimePara;
	}

	public void setNameOfResource(String nameOfResource) 
	{
		this.nameOfResource = nameOfResource;
	}

	public String getNameOnServer() 
	{
		return nameOnServer;
	}

	public void setNameOnServer(String nameOnServer) 
	{
		this.nameOnServer = nameOnServer;
	}

	public boolean isNameOnServerRuntimePara() 
	{
		return isNameOnServerRuntimePara;
	}

	public void setNameOnServerRuntimePara(boolean isNameOnServerRuntimePara) 
	{
		this.isNameOnServerRuntimePara = isNameOnServerRuntimePara;
	}

	@Override
	public ResourceType getResourceType() 
	{
		// A constant, independent of the fields.
		return ResourceType.RESOURCE;
	}
	
	public void setUseTmpExtension(boolean useTmpExtension) 
	{
		this.useTmpExtension = useTmpExtension;
	}
	
	public boolean getUseTmpExtension() 
	{
		return useTmpExtension;
	}	
	
	@Override
	public String toString()
	{
		return "UploadResourceConfiguration [nameOfResource=" + nameOfResource 
				+ ", nameOfResourceIsRuntimePara=" + nameOfResourceIsRuntimePara 
				+ ", nameOnServer=" + nameOnServer + ", isNameOnServerRuntimePara=" 
				+ isNameOnServerRuntimePara + "]";
	}
}
