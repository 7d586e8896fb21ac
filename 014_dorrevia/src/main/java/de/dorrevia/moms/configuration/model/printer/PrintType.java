package de.dorrevia.moms.configuration.model.printer;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class for PrintType.
 * 
 */
public class PrintType extends Node implements Serializable
{
	public static final String	PRINT_TYPE_JPS								= "JPS";
	public static final String	PRINT_TYPE_COMMAND							= "COMMAND";
	public static final String	PRINT_TYPE_WINCOPY							= "WinCopy";
	private static final long	serialVersionUID							= 1L;
	/**
	 * The list of the valid print type strings to use with the setter.
	 */
	public static final List<String>	VALID_PRINT_TYPES							= Arrays.asList(			PRINT_TYPE_JPS,			PRINT_TYPE_COMMAND,			"PrintSystem implementation class name"	);
																												
	/**
	 * The list of the valid print dir and file mode strings.
	 */
	public static final List<String>	VALID_PRINT_DIR_AND_FILE_MODES				= Arrays.asList(			"PERSIST",			"DEL_FILE",			"DEL_DIR"	);
																												
	/**
	 * The default is the first list entry, "PERSIST", so reordering VALID_PRINT_DIR_AND_FILE_MODES
	 * changes the default.
	 */
	public static final String	DEFAULT_PRINT_DIR_AND_FILE_MODE				= VALID_PRINT_DIR_AND_FILE_MODES.get( 0 );
	private String				nameId;
	private String				descriptionOfPrintType;
	private String				wayOfPrinting;
	private String				descriptionOfWayOfPrinting;
	/**
	 * The field starts as null rather than the default, and the setter stores any string without
	 * checking it against the list.
	 */
	private String				printDirFileMode;				// see also
																// VALID_PRINT_DIR_AND_FILE_MODES
	private String				printCommand;
	// the print timeout in seconds
	private int					printTimeOutSec;
	
	// The list of parameters that are used by the PrintSystem implementation.
	private List<PrintSystemParameter> printSystemParameters = new ArrayList<PrintSystemParameter>();
	
	public String getNameId()
	{
		return nameId;
	}
	
	public void setNameId( String nameId )
	{
		this.nameId = nameId;
	}
	
	public String getDescriptionOfPrintType()
	{
		return descriptionOfPrintType;
	}
	
	public void setDescriptionOfPrintType( String descriptionOfPrintType )
	{
		this.descriptionOfPrintType = descriptionOfPrintType;
	}
	
	public String getWayOfPrinting()
	{
		return wayOfPrinting;
	}
	
	/**
	 * Sets the way of printing. It should be one of the valid print type strings in
	 * {@link #VALID_PRINT_TYPES}.
	 * 
	 * @param wayOfPrinting the way of printing
	 */
	public void setWayOfPrinting( String wayOfPrinting )
	{
		this.wayOfPrinting = wayOfPrinting;
	}
	
	public String getDescriptionOfWayOfPrinting()
	{
		return descriptionOfWayOfPrinting;
	}
	
	public void setDescriptionOfWayOfPrinting( String descriptionOfWayOfPrinting )
	{
		this.descriptionOfWayOfPrinting = descriptionOfWayOfPrinting;
	}
	
	public String getPrintDirFileMode()
	{
		return printDirFileMode;
	}
	
	/**
	 * Either PERSIST, DEL_FILE or DEL_DIR.
	 */
	public void setPrintDirFileMode( String printDirFileMode )
	{
		this.printDirFileMode = printDirFileMode;
	}
	
	public String getPrintCommand()
	{
		return printCommand;
	}
	
	public void setPrintCommand( String printCommand )
	{
		this.printCommand = printCommand;
	}

	
	public int getPrintTimeOutSec()
	{
		return printTimeOutSec;
	}

	/**
	 * Sets the print timeout in seconds.
	 * 
	 * @param printTimeOutSec the printTimeOutSec to set
	 */
	public void setPrintTimeOutSec( int printTimeOutSec )
	{
		this.printTimeOutSec = printTimeOutSec;
	}

	public List<PrintSystemParameter> getPrintSystemParameters()
	{
		// This returns the live list, so changes made through it change this print type.
		return printSystemParameters;
	}

	public void setPrintSystemParameters( List<PrintSystemParameter> printSystemParameters )
	{
		// The given list is stored as it is, and null is allowed here; the lookup by name handles
		// a null list.
		this.printSystemParameters = printSystemParameters;
	}

	@Override
	public String toString()
	{
		// Parameters are not listed here, so two print types that differ only in parameters print
		// the same.
		String helpString =			"PrintType nameId='" + nameId +			"', descriptionOfPrintType='" + descriptionOfPrintType +			"', wayOfPrinting='" + wayOfPrinting +			"', descriptionOfWayOfPrinting='" + descriptionOfWayOfPrinting +			"', printCommand='" + printCommand +			"', printDirFileMode='" + printDirFileMode +			"', printTimeOutSec='" + printTimeOutSec + "'."		;
		
		return helpString;
	}
	
	/**
	 * Returns a PrintSystemParameter by its name or null if it is not found.
	 * 
	 * @param printSystemParameterName the print system parameter's name
	 * @return a PrintSystemParameter by its name or null if it is not found
	 */
	public PrintSystemParameter getPrintSystemParameterByName( String printSystemParameterName )
	{
		// A null or empty list returns null before the name is used.
		if(  printSystemParameters == null
					||
					printSystemParameters.size() < 1 )
			return null;
		
		for(  PrintSystemParameter printSystemParameter : printSystemParameters  )
		{
			// The match is exact and case-sensitive, unlike the name lookups in
			// PrintingParameters. The name must not be null once the list has entries, and if
			// names repeat, the first match wins.
			if(  printSystemParameterName.equals( printSystemParameter.getName() )  )
				return printSystemParameter;
		}
		return null;
	}
}
