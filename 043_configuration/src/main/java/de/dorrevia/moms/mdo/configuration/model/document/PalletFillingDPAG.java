package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element PalletFillingDPAG. It inherits the weight and description attributes of
 * PalletFilling and adds tariff.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PalletFillingDPAG")
public class PalletFillingDPAG
        extends PalletFilling {

    /**
     * Required only in the schema; it can be null after unmarshalling.
     */
    @XmlAttribute(name = "tariff", required = true)
    protected String tariff;

    /**
     * Gets the value of the tariff property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTariff() {
        return tariff;
    }

    /**
     * Sets the value of the tariff property.
     *
     * @param tariff allowed object is
     *              {@link String }
     */
    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

}
