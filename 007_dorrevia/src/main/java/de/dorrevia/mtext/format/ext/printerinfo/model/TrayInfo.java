package de.dorrevia.mtext.format.ext.printerinfo.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.Set;

/**
 * Data class mapping a logical input/output tray name to its tray selector strings.
 */
public class TrayInfo implements Serializable {
    @XmlElement(name="kind",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Kind mKind;

    @XmlElement(name="logicalName",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private String mLogicalName;

    @XmlElementWrapper(name="selectors",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    @XmlElement(name="selector",namespace = "http://www.dorrevia.de/printerInfoProvider/conf")
    private Set<TraySelector> mSelectors;

    /**
     * Bound from the kind element by constant name, e.g. the text PAPER_SOURCE.
     */
    public static enum Kind {
        PAPER_SOURCE,OUTPUT_TRAY
    }

    public Kind getKind() {
        return mKind;
    }

    public String getLogicalName() {
        return mLogicalName;
    }

    public Set<TraySelector> getSelectors() {
        return mSelectors;
    }

    /**
     * Requires the selectors to be set and every selector to carry a mime type. The first exact,
     * case-sensitive match wins. Returns null when there is no match.
     */
    public String findSelectorForMimeType(String mimeType) {
        for (TraySelector selector : mSelectors) {
            if(selector.getMimeType().equals(mimeType))
                return selector.getSelector();
        }
        return null;
    }

    /**
     * Sets the kind of the tray.
     * @param kind The kind of the tray.
     */
    @XmlTransient
    public void setKind(Kind kind) {
        mKind = kind;
    }

    /**
     * Sets the logical name of the tray.
     * @param logicalName The logical name of the tray.
     */
    @XmlTransient
    public void setLogicalName(String logicalName) {
        mLogicalName = logicalName;
    }

    /**
     * Sets the selectorSet of the tray.
     * @param selectors The selectorSet of the tray.
     */
    @XmlTransient
    public void setSelectors(Set<TraySelector> selectors) {
        mSelectors = selectors;
    }
}
