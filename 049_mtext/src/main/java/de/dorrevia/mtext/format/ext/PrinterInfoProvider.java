/*
 * Extension contract that maps a paper source or output tray name to another string, for a given
 * printer and target format.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.Extension;

public interface PrinterInfoProvider extends Extension
{
    String TARGET_FORMAT_LOCAL_PRINT = "application/X-kw-localprint";

    String mapPaperSource(String printer, String paperSource, String targetFormat);
    String mapOutputTray(String printer, String outputTray, String targetFormat);
}
