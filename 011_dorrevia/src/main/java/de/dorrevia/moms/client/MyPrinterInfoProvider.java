/*
 * Logs its own class name when constructed and on each mapping call, and ignores both context and
 * configuration. Both mapping methods return null for a null logical name. For any other name they
 * return the fixed value "3", whatever the printer or target MIME type.
 */
package de.dorrevia.moms.client;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.format.ext.PrinterInfoProvider;

import org.w3c.dom.Element;

public class MyPrinterInfoProvider implements PrinterInfoProvider {
    public MyPrinterInfoProvider() {
        System.out.println(getClass().getSimpleName());
    }

    @Override
    public void setContext(ExtensionContext context) throws ExtensionException {

    }

    @Override
    public void configure(Element configuration) throws ExtensionException {

    }

    @Override
    public String mapPaperSource(String selectedPrinter, String targetFormatMimeType, String logicalName) {
        System.out.println(getClass().getSimpleName() + "mapPaperSource(" + selectedPrinter + ", " + logicalName + ")");
        // The null check runs after the log line, so null calls are still logged.
        if (logicalName == null) return null;
        return "3";
    }

    @Override
    public String mapOutputTray(String selectedPrinter, String targetFormatMimeType, String logicalName) {
        System.out.println(getClass().getSimpleName() + "mapOutputTray(" + selectedPrinter + ", " + logicalName + ")");
        if (logicalName == null) return null;
        return "3";
    }
}
