package de.dorrevia.moms.mdo.configuration.model.pricelists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Zuschlagskonfiguration
 * 
 *
 *         <p>
 *         Java-Klasse für Surcharges complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "nafSurcharge",
        "easySurcharge",
        "seasonalSurcharge",
        "surcharge"
})
@XmlRootElement(name = "Surcharges")
public class Surcharges {

    // propOrder writes the elements in the order NAF, EASY, seasonal, then general. There is at
    // most one NAF and one EASY surcharge, and each is null when absent.
    @XmlElement(name = "NAFSurcharge")
    protected NAFSurcharge nafSurcharge;
    @XmlElement(name = "EASYSurcharge")
    protected EASYSurcharge easySurcharge;
    @XmlElement(name = "SeasonalSurcharge")
    protected List<SeasonalSurcharge> seasonalSurcharge;
    // This list may hold Surcharge subclasses. They are written under the Surcharge element name
    // with an xsi:type.
    @XmlElement(name = "Surcharge")
    protected List<Surcharge> surcharge;

    /**
     * Ruft den Wert der nafSurcharge-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link NAFSurcharge }
     * 
     */
    public NAFSurcharge getNAFSurcharge() {
        // Single surcharges are not defaulted, unlike the lists, so callers must check for null.
        return nafSurcharge;
    }

    /**
     * Legt den Wert der nafSurcharge-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link NAFSurcharge }
     * 
     */
    public void setNAFSurcharge(NAFSurcharge value) {
        this.nafSurcharge = value;
    }

    /**
     * Ruft den Wert der easySurcharge-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link EASYSurcharge }
     * 
     */
    public EASYSurcharge getEASYSurcharge() {
        return easySurcharge;
    }

    /**
     * Legt den Wert der easySurcharge-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link EASYSurcharge }
     * 
     */
    public void setEASYSurcharge(EASYSurcharge value) {
        this.easySurcharge = value;
    }

    /**
     * Gets the value of the seasonalSurcharge property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the seasonalSurcharge property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSeasonalSurcharge().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SeasonalSurcharge }
     * 
     * 
     */
    public List<SeasonalSurcharge> getSeasonalSurcharge() {
        // The list is created on first access, so this getter never returns null. An empty list
        // writes no SeasonalSurcharge elements.
        if (seasonalSurcharge == null) {
            seasonalSurcharge = new ArrayList<SeasonalSurcharge>();
        }
        return this.seasonalSurcharge;
    }

    /**
     * Gets the value of the surcharge property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the surcharge property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSurcharge().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Surcharge }
     * 
     * 
     */
    public List<Surcharge> getSurcharge() {
        // The list is created on first access, so this getter never returns null. Additions are
        // marshalled after any seasonal surcharges.
        if (surcharge == null) {
            surcharge = new ArrayList<Surcharge>();
        }
        return this.surcharge;
    }

}
