package de.dorrevia.mtext.format.ext.printerinfo.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Root class of the printer configuration data model which may pulled up from an XML description using JAXB.
 */
@XmlRootElement(name="printerInfo",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
public class PrinterInfo implements Serializable {
    /**
     * Starts empty, so a PrinterInfo created without unmarshalling answers every lookup with null.
     */
    @XmlElementWrapper(name="printers",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    @XmlElement(name="printer",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Set<Printer> mPrinterSet = new HashSet<Printer>();

    public Set<Printer> getPrinterSet() {
        return mPrinterSet;
    }

    /**
     * Sets the Set of printer configurations.
     * @param printerSet The Set of printer configurations.
     */
    @XmlTransient
    public void setPrinterSet(Set<Printer> printerSet) {
        mPrinterSet = printerSet;
    }

    /**
     * Returns the tray selector string for the given printer.
     * @param selectedPrinter The printer name.
     * @param trayKind The kind of the tray.
     * @param logicalName The logical name of the tray as used in conversion.
     * @param mimeType The mime type used in conversion.
     * @return The selector string.
     */
    public String findTraySelector(String selectedPrinter, TrayInfo.Kind trayKind, String logicalName, String mimeType) {
        // The first printer whose name matches exactly (case-sensitive) decides the result. A null
        // selectedPrinter never matches. If that printer lacks the tray, the result is null and no
        // other printer is tried.
        for (Printer printer : mPrinterSet) {
            if(printer.getName().equals(selectedPrinter)) {
                return printer.findTraySelector(trayKind, logicalName, mimeType);
            }
        }
        return null;
    }

    /**
     * Returns the value of the named property configured for the given printer.
     * @param selectedPrinter The printer name.
     * @param name The name of the property.
     * @return The value of the property.
     */
    public String getProperty(String selectedPrinter, String name) {
        // Uses the same search as findTraySelector: the first printer with a matching name
        // answers, even when its answer is null.
        for (Printer printer : mPrinterSet) {
            if(printer.getName().equals(selectedPrinter)) {
                return printer.getProperty(name);
            }
        }
        return null;
    }
}
