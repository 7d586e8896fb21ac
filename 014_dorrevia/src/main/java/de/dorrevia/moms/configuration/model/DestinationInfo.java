/*
 * Describes one output destination and derives a target format from its name by dropping an
 * "export-" prefix. The other fields are plain settings read and written through accessors.
 */
package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

public class DestinationInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The prefix is compared against the lower-cased destination name, and its length is cached
	 * for the substring cut.
	 */
	private static final String DESTINATION_PREFIX = "export-";
	private static final int DESTINATION_PREFIX_LEN = DESTINATION_PREFIX.length();

	private String destinationName;
	private String targetFormat;
	private String resourceName;
	private String fileType;
	private boolean storePersitent;
	private boolean printToOms;
	private String inputIdParamName;

	public String getDestinationName()
	{
		return (destinationName);
	}

	/**
	 * Also sets targetFormat, which has no setter of its own and changes only here. "Export-PDF"
	 * matches regardless of case and gives "PDF", because the cut at index 7 keeps the original
	 * case. "pdf" is copied unchanged, and null sets both fields to null.
	 */
	public void setDestinationName(String destinationName)
	{
		this.destinationName = destinationName;
		this.targetFormat = destinationName;

		if (destinationName == null || !destinationName.toLowerCase().startsWith(DESTINATION_PREFIX))
			return;

		this.targetFormat = destinationName.substring(DESTINATION_PREFIX_LEN);
	}

	public String getResourceName()
	{
		return (resourceName);
	}

	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	public String getFileType()
	{
		return (fileType);
	}

	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}

	public boolean isStorePersitent()
	{
		return (storePersitent);
	}

	public void setStorePersitent(boolean storePersitent)
	{
		this.storePersitent = storePersitent;
	}

	public String getTargetFormat()
	{
		return (targetFormat);
	}

	public boolean isPrintToOms()
	{
		return (printToOms);
	}

	public void setPrintToOms(boolean printToOms)
	{
		this.printToOms = printToOms;
	}

	public String getInputIdParamName()
	{
		return (inputIdParamName);
	}

	public void setInputIdParamName(String inputIdParamName)
	{
		this.inputIdParamName = inputIdParamName;
	}

	/**
	 * Prints every field except targetFormat, which follows from destinationName.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("DestinationInfo[");

		sb.append("destinationName: ").append(destinationName);
		sb.append(", resourceName: ").append(resourceName);
		sb.append(", fileType: ").append(fileType);
		sb.append(", storePersitent: ").append(storePersitent);
		sb.append(", printToOms: ").append(printToOms);
		sb.append(", inputIdParamName").append(inputIdParamName);
		sb.append("]");

		return (sb.toString());
	}
}
