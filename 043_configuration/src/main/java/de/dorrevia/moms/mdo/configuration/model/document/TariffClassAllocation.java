package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element TariffClassAllocation, where all three fields are attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "TariffClassAllocation")
public class TariffClassAllocation {

    /**
     * provider and tariffClass are required only in the schema; either can be null after
     * unmarshalling.
     */
    @XmlAttribute(name = "provider", required = true)
    protected String provider;
    @XmlAttribute(name = "tariffClass", required = true)
    protected String tariffClass;
    /**
     * Boxed Boolean, so an absent attribute (null) can be told apart from an explicit false.
     */
    @XmlAttribute(name = "dialogpostEasyCompliant")
    protected Boolean dialogpostEasyCompliant;

    /**
     * Gets the value of the provider property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Sets the value of the provider property.
     *
     * @param provider allowed object is
     *              {@link String }
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Gets the value of the tariffClass property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTariffClass() {
        return tariffClass;
    }

    /**
     * Sets the value of the tariffClass property.
     *
     * @param tariffClass allowed object is
     *              {@link String }
     */
    public void setTariffClass(String tariffClass) {
        this.tariffClass = tariffClass;
    }

    /**
     * Liefert den Wert von dialogpostEasyCompliant.
     * Falls der Parameter leer ist, wird automatisch true geliefert.
     *
     * @return der gesetzte Wert oder true
     */
    public boolean isDialogpostEasyCompliant() {
        // An absent attribute counts as compliant. Only an explicit false returns false, and
        // setting null brings back the default of true.
        if (dialogpostEasyCompliant == null) {
            return true;
        } else {
            return dialogpostEasyCompliant;
        }
    }

    /**
     * Sets the value of the dialogpostEasyCompliant property.
     *
     * @param dialogpostEasyCompliant allowed object is
     *              {@link Boolean }
     */
    public void setDialogpostEasyCompliant(Boolean dialogpostEasyCompliant) {
        this.dialogpostEasyCompliant = dialogpostEasyCompliant;
    }

}
