/*
 * Holds the printer queues and print types of a printing configuration and finds an entry in
 * either list by its nameId. Both lookups scan in list order, compare ignoring case and stop at
 * the first hit, so among IDs that differ only in case the earlier entry wins; no match gives
 * null.
 */
package de.dorrevia.moms.configuration.model.printer;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for PrintingParameters.
 * 
 */
public class PrintingParameters extends Node implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private List<PrinterQueue>	printerQueues;
	private List<PrintType>		printTypes;

	public PrintingParameters()
	{
		// Both lists start empty, so lookups on a fresh object return null instead of failing.
		this.printerQueues = new ArrayList<PrinterQueue>();
		this.printTypes = new ArrayList<PrintType>();
	}

	/**
	 * Returns printer queue identified by its name ID or null if not found.
	 */
	public PrinterQueue getPrinterQueueByNameId( String _printerQueueNameId )
	{
		PrinterQueue returnPrinterQueue = null;
		for(  int i = 0; i < printerQueues.size(); i++  )
		{
			PrinterQueue loopPrinterQueue = printerQueues.get( i );
			// An entry with a null nameId throws NullPointerException here; a null argument
			// matches nothing, since equalsIgnoreCase returns false for null.
			if(  loopPrinterQueue.getNameId().equalsIgnoreCase( _printerQueueNameId )  )
			{
				returnPrinterQueue = loopPrinterQueue;
				break;
			}
		}

		return returnPrinterQueue;
	}

	/**
	 * Returns print type identified by its name ID or null if not found.
	 */
	public PrintType getPrintTypeByNameId( String _printTypeNameId )
	{
		PrintType returnPrintType = null;
		for(  int i = 0; i < printTypes.size(); i++  )
		{
			PrintType loopPrintType = printTypes.get( i );
			// Same rule as the queue lookup, e.g. "jps" finds an entry whose nameId is "JPS".
			if(  loopPrintType.getNameId().equalsIgnoreCase( _printTypeNameId )  )
			{
				returnPrintType = loopPrintType;
				break;
			}
		}

		return returnPrintType;
	}

	public void setPrinterQueues( List<PrinterQueue> printerQueues )
	{
		// Replaces the list reference; after a null list both lookups throw on size().
		this.printerQueues = printerQueues;
	}

	public List<PrinterQueue> getPrinterQueues()
	{
		return printerQueues;
	}

	public void setPrintTypes( List<PrintType> printTypes )
	{
		this.printTypes = printTypes;
	}

	public List<PrintType> getPrintTypes()
	{
		return printTypes;
	}
}
