/*
 * Adds to the print file coverpage configuration a destination, a selected printer and a flag that
 * goes with that printer, all as serializable bean properties.
 */
package de.dorrevia.moms.configuration.extension.stack;

import java.io.Serializable;

/**
 * Common base of the renderer and collect PRN extensions: a print file coverpage configuration that renders.
 */
public class PrintfileCoverpageRendererConfiguration extends PrintfileCoverpageConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String destination;

	private String selectedPrinter;

	/**
	 * False until set. The getter name has "is" twice because the bean "is" prefix comes before a
	 * field name that already contains "Is".
	 */
	private boolean selectedPrinterIsRuntimeParameter;

	public String getDestination()
	{
		return destination;
	}

	public void setDestination( String destination )
	{
		this.destination = destination;
	}

	public String getSelectedPrinter()
	{
		return selectedPrinter;
	}

	public void setSelectedPrinter( String selectedPrinter )
	{
		this.selectedPrinter = selectedPrinter;
	}

	public boolean isSelectedPrinterIsRuntimeParameter()
	{
		return selectedPrinterIsRuntimeParameter;
	}

	public void setSelectedPrinterIsRuntimeParameter( boolean selectedPrinterIsRuntimeParameter )
	{
		this.selectedPrinterIsRuntimeParameter = selectedPrinterIsRuntimeParameter;
	}
}
