/*
 * JAXB-bound printer entry of the printer definition: a name, a set of trays and a set of
 * name/value properties, each filled directly into its annotated field. PrinterInfo picks a
 * printer by name and then calls the package-private lookups here. These scan their set linearly
 * and return null when nothing matches or when the set was absent from the XML.
 */
package de.dorrevia.mtext.format.ext.printerinfo.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.Set;

public class Printer implements Serializable {

    @XmlElement(name = "name", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private String mName;

    @XmlElementWrapper(name = "trays", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    @XmlElement(name = "tray", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Set<TrayInfo> mTrays;

    @XmlElementWrapper(name = "properties", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    @XmlElement(name = "property", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Set<PrinterProperty> mProperties;

    /**
     * Returns the selector of the first tray that matches both kind and logical name. If that tray
     * has no selector for the MIME type, the result is null and no further tray is tried. For
     * example, with two OUTPUT_TRAY entries named "stacker", only the one met first in set
     * iteration order is consulted.
     */
    String findTraySelector(TrayInfo.Kind trayKind, String logicalName, String mimeType) {
        if (mTrays == null) {
            return null;
        }
        for (TrayInfo tray : mTrays) {
            if (tray.getKind() == trayKind) {
                if (tray.getLogicalName().equals(logicalName)) {
                    return tray.findSelectorForMimeType(mimeType);
                }
            }
        }
        return null;
    }

    public String getName() {
        return mName;
    }

    public Set<TrayInfo> getTrays() {
        return mTrays;
    }

    @XmlTransient
    public void setTrays(Set<TrayInfo> trays) {
        this.mTrays = trays;
    }

    @XmlTransient
    public void setName(String name) {
        this.mName = name;
    }

    Set<PrinterProperty> getProperties() {
        return mProperties;
    }

    @XmlTransient
    public void setProperties(Set<PrinterProperty> properties) {
        this.mProperties = properties;
    }

    /**
     * Names must match exactly, including case. With duplicate names, the property met first in
     * set iteration order wins.
     */
    String getProperty(String name) {
        if (mProperties != null) {
            for (PrinterProperty property : mProperties) {
                if (property.getName().equals(name)) {
                    return property.getValue();
                }
            }
        }
        return null;
    }
}
