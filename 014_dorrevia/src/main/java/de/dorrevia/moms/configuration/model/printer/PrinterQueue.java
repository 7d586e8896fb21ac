/*
 * Holds one printer queue entry as plain mutable state: an identifier, a display name, a
 * description, a location and the nameId of the print type it uses. No value is checked, so any
 * field may stay null, and toString then prints the text "null" for it.
 */
package de.dorrevia.moms.configuration.model.printer;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

/**
 * Class for PrinterQueue.
 * 
 */
public class PrinterQueue extends Node implements Serializable
{
	private static final long	serialVersionUID							= 1L;
	/**
	 * Key constant only; this class never reads it.
	 */
	public static final String	STACK_EXTENSION_CONTEXT_PARAMETER_KEY_4_REPRINT	= "PrinterQueue4Reprint";
	private String				nameId;
	private String				nameOfPrinterQueue;
	private String				descriptionOfPrinterQueue;
	private String				locationOfPrinterQueue;
	/**
	 * Holds the nameId of a PrintType, not the object; PrintingParameters.getPrintTypeByNameId can
	 * resolve it, ignoring case.
	 */
	private String				printTypeId;

	/**
	 * Leaves every field null, so setters must fill whatever a caller needs.
	 */
	public PrinterQueue()
	{
	}

	/**
	 * Each argument is stored as given, without trimming or checks.
	 */
	public PrinterQueue(
			String nameId,
			String nameOfPrinterQueue,
			String descriptionOfPrinterQueue,
			String locationOfPrinterQueue,
			String printTypeId )
	{
		this.nameId = nameId;
		this.nameOfPrinterQueue = nameOfPrinterQueue;
		this.descriptionOfPrinterQueue = descriptionOfPrinterQueue;
		this.locationOfPrinterQueue = locationOfPrinterQueue;
		this.printTypeId = printTypeId;
	}

	public String getNameId()
	{
		return nameId;
	}

	public void setNameId( String nameId )
	{
		this.nameId = nameId;
	}

	public String getNameOfPrinterQueue()
	{
		return nameOfPrinterQueue;
	}

	public void setNameOfPrinterQueue( String nameOfPrinterQueue )
	{
		this.nameOfPrinterQueue = nameOfPrinterQueue;
	}

	public String getDescriptionOfPrinterQueue()
	{
		return descriptionOfPrinterQueue;
	}

	public void setDescriptionOfPrinterQueue( String descriptionOfPrinterQueue )
	{
		this.descriptionOfPrinterQueue = descriptionOfPrinterQueue;
	}

	public String getLocationOfPrinterQueue()
	{
		return locationOfPrinterQueue;
	}

	public void setLocationOfPrinterQueue( String locationOfPrinterQueue )
	{
		this.locationOfPrinterQueue = locationOfPrinterQueue;
	}

	public void setPrintTypeId( String printTypeId )
	{
		this.printTypeId = printTypeId;
	}

	public String getPrintTypeId()
	{
		return printTypeId;
	}

	@Override
	public String toString()
	{
		return "PrinterQueue: nameId=" + nameId + ", nameOfPrinterQueue=" + nameOfPrinterQueue + ", descriptionOfPrinterQueue=" + descriptionOfPrinterQueue + ", locationOfPrinterQueue=" + locationOfPrinterQueue + ", printTypeId=" + printTypeId + ".";
	}

}
