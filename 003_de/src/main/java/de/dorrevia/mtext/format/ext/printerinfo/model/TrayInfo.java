/*
 * JAXB-bound tray entry: its kind, a logical name and a set of selectors, each pairing an output
 * MIME type with a selector string. Printer first matches a tray by kind and logical name, then
 * asks findSelectorForMimeType for the selector of the target format.
 */
package de.dorrevia.mtext.format.ext.printerinfo.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.Set;

public class TrayInfo implements Serializable {

    /**
     * JAXB binds the kind element by constant name, so the XML text must read PAPER_SOURCE or
     * OUTPUT_TRAY exactly.
     */
    public enum Kind {PAPER_SOURCE, OUTPUT_TRAY};

    @XmlElement(name = "kind", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Kind mKind;

    @XmlElement(name = "logicalName", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private String mLogicalName;

    @XmlElementWrapper(name = "selectors", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    @XmlElement(name = "selector", namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Set<TraySelector> mSelectors;

    public Kind getKind() {
        return mKind;
    }

    public String getLogicalName() {
        return mLogicalName;
    }

    public Set<TraySelector> getSelectors() {
        return mSelectors;
    }

    public String findSelectorForMimeType(String mimeType) {
        // Linear scan using an exact string comparison on the MIME type. The first match in set
        // iteration order wins, and the result is null when no selector is listed for that type.
        for (TraySelector selector : mSelectors) {

            if (selector.getMimeType().equals(mimeType)) {
                return selector.getSelector();
            }
        }
        return null;
    }

    @XmlTransient
    public void setKind(Kind kind) {
        this.mKind = kind;
    }

    @XmlTransient
    public void setLogicalName(String logicalName) {
        this.mLogicalName = logicalName;
    }

    @XmlTransient
    public void setSelectors(Set<TraySelector> selectors) {
        this.mSelectors = selectors;
    }
}
