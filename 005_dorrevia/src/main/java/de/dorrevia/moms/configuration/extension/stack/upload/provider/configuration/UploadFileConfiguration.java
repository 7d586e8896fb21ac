package de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration;

import java.io.Serializable;

/**
 * Describes one local file to upload. Its resource type is always FILE.
 */
public class UploadFileConfiguration implements Serializable, IResourceConfiguration
{ 
	private static final long serialVersionUID = 1L;
	
	/** <code>boolean</code> denoting whether the configured 
	 * file is a runtimeParameter. */
	private boolean isRuntimeParameter = false;
	
	/** <code>String</code> representing a localFile path */
	private String localFile = "";
	
	/** <code>String</code> representing the path and name on the 
	 * ftp server */
	private String pathAndNameOnFtpServer = "";
	
	/** <code>boolean</code> denoting whether the configured 
	 * name on the server is a runtimeParameter. */
	private boolean nameOnServerIsRuntimeParameter = false;
	
	/** <code>boolean</code> denoting whether the local filename 
	 * should also applied to the file 
	 * hold on the server. e.g. /home/workspace/upload/test.txt will be
	 * uploaded on the server as test.txt.
	 */
	private boolean maintainLocalFileName = true;
	
	/** <code>boolean</code> to use a temporary extension for
	 * file on the server.
	 * 
	 */
	private boolean useTmpExtension = false;	

	/**
	 * The "" field defaults are overwritten by whatever is passed here, null included.
	 * maintainLocalFileName stays true and useTmpExtension stays false.
	 */
	public UploadFileConfiguration(boolean isRuntimeParameter, 
									String localFile, 
									String pathAndNameOnFtpServer, 
									boolean nameOnServerIsRuntimeParameter) 
	{
		super();
		this.nameOnServerIsRuntimeParameter = nameOnServerIsRuntimeParameter;
		this.isRuntimeParameter = isRuntimeParameter;
		this.localFile = localFile;
		this.pathAndNameOnFtpServer = pathAndNameOnFtpServer;
	}

	public boolean isNameOnServerIsRuntimeParameter() 
	{
		return nameOnServerIsRuntimeParameter;
	}

	public void setNameOnServerIsRuntimeParameter(boolean nameOnServerIsRuntimeParameter) 
	{
		this.nameOnServerIsRuntimeParameter = nameOnServerIsRuntimeParameter;
	}

	public boolean isRuntimeParameter() 
	{
		return isRuntimeParameter;
	}

	public void setRuntimeParameter(boolean isRuntimeParameter) 
	{
		this.isRuntimeParameter = isRuntimeParameter;
	}

	public String getLocalFile() 
	{
		return localFile;
	}

	public void setLocalFile(String localFile) 
	{
		this.localFile = localFile;
	}

	public String getPathAndNameOnFtpServer() 
	{
		return pathAndNameOnFtpServer;
	}

	public void setPathAndNameOnFtpServer(String pathAndNameOnFtpServer) 
	{
		this.pathAndNameOnFtpServer = pathAndNameOnFtpServer;
	}

	/**
	 * Defaults to true, the only flag in this class that starts true.
	 */
	public boolean maintainLocalFileName() 
	{
		return maintainLocalFileName;
	}
	
	public void setUseTmpExtension(boolean useTmpExtension) 
	{
		this.useTmpExtension = useTmpExtension;
	}
	
	public boolean getUseTmpExtension() 
	{
		return useTmpExtension;
	}	

	public void setMaintainLocalFileName(boolean maintainLocalFileName) 
	{
		this.maintainLocalFileName = maintainLocalFileName;
	}

	@Override
	public ResourceType getResourceType() 
	{
		// A constant, independent of the fields.
		return ResourceType.FILE;
	}
	
	@Override
	public String toString()
	{
		return "FtpFileConfiguration [isRuntimeParameter=" + isRuntimeParameter + ", localFile=" + localFile
				+ ", pathAndNameOnFtpServer=" + pathAndNameOnFtpServer + ", nameOnServerIsRuntimeParameter=" 
				+ nameOnServerIsRuntimeParameter + ", maintainLocalFileName=" + maintainLocalFileName + "]";
	}
}
