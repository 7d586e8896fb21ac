/*
 * Printer info provider that can also look up named properties per printer, such as
 * PPDFILE_PROPERTY.
 */
package de.dorrevia.mtext.format.ext;

public interface PrinterPropertyProvider extends PrinterInfoProvider
{
    String PPDFILE_PROPERTY = "ppdfile";

    String getProperty(String printer, String propertyName);
}
