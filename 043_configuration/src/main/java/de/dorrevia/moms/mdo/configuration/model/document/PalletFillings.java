package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * propOrder writes all PalletFillingDPAG elements first, then all PalletFillingPIN elements,
 * whatever order they were added in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "palletFillingDPAG",
    "palletFillingPIN"
})
@XmlRootElement(name = "PalletFillings")
public class PalletFillings {

    // There is no setter. Each list stays null until its getter or the unmarshaller fills it, and
    // a null or empty list writes no elements.
    @XmlElement(name = "PalletFillingDPAG")
    protected List<PalletFillingDPAG> palletFillingDPAG;
    @XmlElement(name = "PalletFillingPIN")
    protected List<PalletFillingPIN> palletFillingPIN;

    /**
     * Gets the value of the palletFillingDPAG property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the palletFillingDPAG property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPalletFillingDPAG().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PalletFillingDPAG }
     * 
     * 
     */
    public List<PalletFillingDPAG> getPalletFillingDPAG() {
        // Lazy creation means this getter never returns null. Items added to the returned list
        // change this object directly.
        if (palletFillingDPAG == null) {
            palletFillingDPAG = new ArrayList<PalletFillingDPAG>();
        }
        return this.palletFillingDPAG;
    }

    /**
     * Gets the value of the palletFillingPIN property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the palletFillingPIN property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPalletFillingPIN().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PalletFillingPIN }
     * 
     * 
     */
    public List<PalletFillingPIN> getPalletFillingPIN() {
        if (palletFillingPIN == null) {
            palletFillingPIN = new ArrayList<PalletFillingPIN>();
        }
        return this.palletFillingPIN;
    }

}
