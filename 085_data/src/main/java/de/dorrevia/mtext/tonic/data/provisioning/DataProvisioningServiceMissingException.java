/*
 * Provisioning failure that also carries a project name and a separate message meant for a
 * workbench user.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

public class DataProvisioningServiceMissingException extends DataProvisioningException
{
	private String mProject;
	private String mWorkbenchMessage;

	public DataProvisioningServiceMissingException(String name, String message, String workbenchMessage, String project)
	{
		super(name, message);
		mProject = project;
		mWorkbenchMessage = workbenchMessage;
	}

	public DataProvisioningServiceMissingException(String name, String message, String workbenchMessage, String project, Throwable cause)
	{
		super(name, message, cause);
		mProject = project;
		mWorkbenchMessage = workbenchMessage;
	}
	
	/** Return the project name of the project to be opened to solve the issue. */
	public String getProjectName()
	{
		return mProject;
	}
	
	/**
	 * Joins the localized message and the workbench message with " - "; a null workbench message
	 * appears as the text null.
	 */
	public String getWorkbenchMessage()
	{
		StringBuilder sb = new StringBuilder(getLocalizedMessage());
		sb.append(" - ");
		sb.append(mWorkbenchMessage);
		return sb.toString();
	}
}
