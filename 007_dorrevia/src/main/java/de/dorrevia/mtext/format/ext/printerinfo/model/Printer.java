package de.dorrevia.mtext.format.ext.printerinfo.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.Set;

/**
 * Data class mapping a printers name to its input tray/output tray configuration.
 */
public class Printer implements Serializable {
    /**
     * Must be set for every printer, because PrinterInfo calls equals on this value while
     * searching by name.
     */
    @XmlElement(name="name",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private String mName;

    @XmlElementWrapper(name="trays",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    @XmlElement(name="tray",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Set<TrayInfo> mTrays;

    @XmlElementWrapper(name="properties",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    @XmlElement(name="property",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Set<PrinterProperty> mProperties; //Holds property entries.

    /**
     * Returns the result for the first tray whose kind and logical name match. If that tray has no
     * selector for the mime type, null is returned and no other tray is tried. Returns null when
     * no trays are configured. Every tray must have a logical name.
     */
    String findTraySelector(TrayInfo.Kind trayKind, String logicalName, String mimeType) {
        if(mTrays != null) {
            for (TrayInfo tray : mTrays) {
                if(tray.getKind() == trayKind && tray.getLogicalName().equals(logicalName)) {
                    return tray.findSelectorForMimeType(mimeType);
                }
            }
        }
        return null;
    }

    /**
     * Returns the name of the printer instance.
     * @return The name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the printers instance tray information.
     * @return The printers trays.
     */
    public Set<TrayInfo> getTrays() {
        return mTrays;
    }

    /**
     * Sets the printer trays.
     * @param trays The printer trays.
     */
    @XmlTransient
    public void setTrays(Set<TrayInfo> trays) {
        mTrays = trays;
    }

    /**
     * Sets the printer name.
     * @param name The printer name.
     */
    @XmlTransient
    public void setName(String name) {
        mName = name;
    }

    /**
     * Gets the printer property set.
     * @return The printer property set.
     */

    Set<PrinterProperty> getProperties() {
        return mProperties;
    }

    /**
     * Sets the printer property set.
     * @param 	properties The printer property set.
     */
    @XmlTransient
    public void setProperties(Set<PrinterProperty> properties) {
        mProperties = properties;
    }

    /**
     * The first property with a matching name wins. Set iteration order is not fixed, so duplicate
     * names give an arbitrary value. Returns null when no properties are configured or none
     * matches.
     */
    String getProperty(String name) {
        if(mProperties != null) {
            for (PrinterProperty property : mProperties) {
                if(property.getName().equals(name)) {
                    return property.getValue();
                }
            }
        }
        return null;
    }
}
