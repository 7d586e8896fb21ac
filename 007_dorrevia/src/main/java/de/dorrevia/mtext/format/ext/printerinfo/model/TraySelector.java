package de.dorrevia.mtext.format.ext.printerinfo.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;

/**
 * Data class mapping an output format mime type to its input tray selector string.
 */
public class TraySelector implements Serializable {
    /**
     * Unlike the other bound values, this is an unqualified attribute. It is compared exactly, so
     * "application/pdf" does not match "Application/PDF".
     */
    @XmlAttribute(name="mimeType")
    private String mMimeType;

    @XmlAttribute(name="selector")
    private String mSelector;

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Sets the output format mime type.
     * @param mimeType The output format mime type.
     */
    @XmlTransient
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getSelector() {
        return mSelector;
    }

    /**
     * Sets the input selector string.
     * @param selector The input selector string.
     */
    @XmlTransient
    public void setSelector(String selector) {
        mSelector = selector;
    }
}
