package de.dorrevia.moms.configuration.extension.stack.upload.provider.configuration;

import java.io.Serializable;

/**
 * Describes one directory to upload. Its resource type is always DIRECTORY, whatever the fields
 * hold.
 */
public class UploadDirectoryConfiguration implements Serializable, IResourceConfiguration
{
	private static final long serialVersionUID = 1L;

	/** <code>boolean</code> flag denoting whether the source 
	 * is a runTimeParameter or a real non changing Value. */
	private boolean isRuntimeParamter = false;
	
	/** The path to the directory to upload */
	private String directoryPath;
	
	/** The path on the server where the directory should be placed to */
	private String directoryOnFtpServer;
	
	/** <code>String</code> representing the regEx Filter. */
	private String regexFilter = null;
	
	/** <code>boolean</code> flag denoting whether the process should 
	 * stop if Filecount is smaller 0 */
	private boolean stopIfSmallerZero;
	
	/** <code>boolean</code> flag denoting whether the regexfilter is
	 * a runtimeParameter or not */
	private boolean filterIsRunTimepara = false;
	
	/** <code>boolean</code> flag denoting whether the name on the server
	 * is a runtimeParameter or not */
	private boolean nameOnServerIsRunTimeParameter = false;
	
	/** <code>boolean</code> to use a temporary extension for
	 * file on the server.
	 * 
	 */
	private boolean useTmpExtension = false;
	
	
	/**
	 * Sets only the source flag and both paths. The regex filter stays null and the filter,
	 * server-name, stop and temporary-extension flags stay false until their setters run.
	 */
	public UploadDirectoryConfiguration(boolean isRuntimeParamter, String directoryPath, String directoryOnFtpServer) 
	{
		super();
		this.isRuntimeParamter = isRuntimeParamter;
		this.directoryPath = directoryPath;
		this.directoryOnFtpServer = directoryOnFtpServer;
	}

	public boolean isRuntimeParamter() 
	{
		return isRuntimeParamter;
	}

	public void setRuntimeParamter(boolean isRuntimeParamter) 
	{
		this.isRuntimeParamter = isRuntimeParamter;
	}

	public String getDirectoryPath() 
	{
		return directoryPath;
	}

	public void setDirectoryPath(String directoryPath) 
	{
		this.directoryPath = directoryPath;
	}

	public String getDirectoryOnFtpServer() 
	{
		return directoryOnFtpServer;
	}

	public void setDirectoryOnFtpServer(String directoryOnFtpServer) 
	{
		this.directoryOnFtpServer = directoryOnFtpServer;
	}

	/**
	 * Null unless set. When filterIsRunTimepara is true, the value is read as a runtime parameter
	 * name rather than as the expression itself.
	 */
	public String getRegexFilter() 
	{
		return regexFilter;
	}

	public void setRegexFilter(String regexFilter) 
	{
		this.regexFilter = regexFilter;
	}

	public boolean isStopIfSmallerZero() 
	{
		return stopIfSmallerZero;
	}

	public void setStopIfSmallerZero(boolean stopIfSmallerZero) 
	{
		this.stopIfSmallerZero = stopIfSmallerZero;
	}

	@Override
	public ResourceType getResourceType() 
	{
		// A constant, independent of any field, so callers can rely on it to pick the concrete
		// type.
		return ResourceType.DIRECTORY;
	}
	
	public boolean isFilterIsRunTimepara()
	{
		return this.filterIsRunTimepara;
	}
	
	public void setFilterIsRunTimepara(boolean runTimepara)
	{
		this.filterIsRunTimepara = runTimepara;
	}

	public boolean isNameOnServerIsRunTimeParameter() 
	{
		return nameOnServerIsRunTimeParameter;
	}

	public void setNameOnServerIsRunTimeParameter(boolean nameOnServerIsRunTimeParameter) 
	{
		this.nameOnServerIsRunTimeParameter = nameOnServerIsRunTimeParameter;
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
		return "UploadDirectoryConfiguration [isRuntimeParamter=" + isRuntimeParamter 
				+ ", directoryPath=" + directoryPath + ", directoryOnFtpServer=" + directoryOnFtpServer 
				+ ", regexFilter=" + regexFilter + ", filterIsRunTimepara=" + filterIsRunTimepara 
				+ ", nameOnServerIsRunTimeParameter=" + nameOnServerIsRunTimeParameter + "]";
	}
}
