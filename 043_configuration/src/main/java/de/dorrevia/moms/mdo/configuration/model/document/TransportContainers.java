package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty propOrder maps to unordered content, so BoxTypes and PalletTypes may appear in either
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

})
@XmlRootElement(name = "TransportContainers")
public class TransportContainers {

    // BoxType elements are nested inside a BoxTypes wrapper, and PalletType elements inside
    // PalletTypes. A null list writes no wrapper, and an empty list writes an empty one.
    @XmlElementWrapper(name = "BoxTypes")
    @XmlElement(name = "BoxType", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected List<BoxType> boxTypes;
    @XmlElementWrapper(name = "PalletTypes")
    @XmlElement(name = "PalletType", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected List<PalletType> palletTypes;

    /**
     * Gets the value of the boxTypes property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBoxTypes().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BoxType }
     * 
     * 
     */
    public List<BoxType> getBoxTypes() {
        // The getter allocates on first read, so reading an unset list makes an empty BoxTypes
        // wrapper appear on marshal.
        if (boxTypes == null) {
            boxTypes = new ArrayList<BoxType>();
        }
        return this.boxTypes;
    }

    // Stores the caller's list itself rather than a copy. Null clears it until the getter is
    // called again.
    public void setBoxTypes(List<BoxType> boxTypes) {
        this.boxTypes = boxTypes;
    }

    /**
     * Gets the value of the palletTypes property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPalletTypes().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PalletType }
     * 
     * 
     */
    public List<PalletType> getPalletTypes() {
        // Same lazy allocation as getBoxTypes, so it affects whether an empty PalletTypes wrapper
        // is written.
        if (palletTypes == null) {
            palletTypes = new ArrayList<PalletType>();
        }
        return this.palletTypes;
    }

    public void setPalletTypes(List<PalletType> palletTypes) {
        this.palletTypes = palletTypes;
    }

}
