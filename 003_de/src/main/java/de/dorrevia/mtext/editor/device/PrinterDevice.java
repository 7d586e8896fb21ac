/*
 * Device that renders itself onto a printer's Graphics context for a given page format.
 */
package de.dorrevia.mtext.editor.device;

import java.awt.Graphics;
import java.awt.print.PageFormat;

public interface PrinterDevice extends Device
{
	public void doPrint( Graphics printerGraphics, PageFormat printerPageFormat);
}
