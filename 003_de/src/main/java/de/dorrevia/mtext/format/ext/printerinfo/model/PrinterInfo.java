/*
 * Root of the JAXB-bound printer definition: a set of printers, each looked up by its exact name,
 * through which tray and property queries are passed on to the matching Printer.
 */
package de.dorrevia.mtext.format.ext.printerinfo.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

@XmlRootElement(name = "printerInfo", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
public class PrinterInfo implements Serializable {

    @XmlElementWrapper(name = "printers", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    @XmlElement(name = "printer", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Set<Printer> mPrinterSet = new HashSet<Printer>();

    public Set<Printer> getPrinterSet() {
        return mPrinterSet;
    }

    @XmlTransient
    public void setPrinterSet(Set<Printer> printerSet) {
        this.mPrinterSet = printerSet;
    }

    public String findTraySelector(String selectedPrinter, TrayInfo.Kind trayKind,
                                   String logicalName, String mimeType) {
        // The first printer whose name equals selectedPrinter decides the result. If its tray
        // lookup yields null, no other printer with the same name is tried. An unknown printer
        // also gives null.
        for (Printer printer : mPrinterSet) {
            if (printer.getName().equals(selectedPrinter)) {
                return printer.findTraySelector(trayKind, logicalName, mimeType);
            }
        }
        return null;
    }

    public String getProperty(String selectedPrinter, String name) {
        // This uses the same name matching as findTraySelector: only the first printer with that
        // name is asked for the property.
        for (Printer printer : mPrinterSet) {
            if (printer.getName().equals(selectedPrinter)) {
                return printer.getProperty(name);
            }
        }
        return null;
    }
}
