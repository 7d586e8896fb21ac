package de.dorrevia.moms.mdo.configuration.model.pricelists;

import de.dorrevia.moms.mdo.configuration.model.common.CountryGroupTypeExt;
import de.dorrevia.moms.mdo.configuration.model.common.TransportServiceType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;

/**
 * Preisformel
 * 
 *
 *         <p>
 *         Java-Klasse für Fee complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Fee")
public class Fee {

    /**
     * countryGroup and transportService use enum types from the common package. Only
     * transportService is optional.
     */
    @XmlAttribute(name = "countryGroup", required = true)
    protected CountryGroupTypeExt countryGroup;
    @XmlAttribute(name = "transport", required = true)
    protected String transport;
    @XmlAttribute(name = "accountingSize", required = true)
    protected String accountingSize;
    @XmlAttribute(name = "transportService")
    protected TransportServiceType transportService;
    /**
     * useFormula is a primitive, so a missing attribute reads as false. Unlike the wrapper fields,
     * absence cannot be detected here.
     */
    @XmlAttribute(name = "useFormula", required = true)
    protected boolean useFormula;
    /**
     * nonNegativeInteger only shapes the schema. BigInteger and the setter accept negative values
     * and null, and null means the attribute is absent.
     */
    @XmlAttribute(name = "postage")
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger postage;
    @XmlAttribute(name = "basicPostage")
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger basicPostage;
    /**
     * The XML attribute name is spelled exactly "basicWeigth". Renaming the field leaves the XML
     * unchanged, but this string must match documents.
     */
    @XmlAttribute(name = "basicWeigth")
    protected Float basicWeigth;
    /**
     * Float wrappers are null when absent. Nothing in this class relates these values to
     * useFormula.
     */
    @XmlAttribute(name = "centFactor")
    protected Float centFactor;
    @XmlAttribute(name = "postagePerPiece")
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger postagePerPiece;
    /**
     * Like the other postage values, this is optional and has no sign check in Java.
     */
    @XmlAttribute(name = "postagePerKilogram")
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger postagePerKilogram;

    /**
     * Ruft den Wert der countryGroup-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link CountryGroupTypeExt }
     * 
     */
    public CountryGroupTypeExt getCountryGroup() {
        return countryGroup;
    }

    /**
     * Legt den Wert der countryGroup-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link CountryGroupTypeExt }
     * 
     */
    public void setCountryGroup(CountryGroupTypeExt value) {
        this.countryGroup = value;
    }

    /**
     * Ruft den Wert der transport-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getTransport() {
        return transport;
    }

    /**
     * Legt den Wert der transport-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setTransport(String value) {
        this.transport = value;
    }

    /**
     * Ruft den Wert der accountingSize-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getAccountingSize() {
        return accountingSize;
    }

    /**
     * Legt den Wert der accountingSize-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAccountingSize(String value) {
        this.accountingSize = value;
    }

    /**
     * Ruft den Wert der transportService-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link TransportServiceType }
     * 
     */
    public TransportServiceType getTransportService() {
        return transportService;
    }

    /**
     * Legt den Wert der transportService-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link TransportServiceType }
     * 
     */
    public void setTransportService(TransportServiceType value) {
        this.transportService = value;
    }

    /**
     * Ruft den Wert der useFormula-Eigenschaft ab.
     * 
     */
    public boolean isUseFormula() {
        return useFormula;
    }

    /**
     * Legt den Wert der useFormula-Eigenschaft fest.
     * 
     */
    public void setUseFormula(boolean value) {
        this.useFormula = value;
    }

    /**
     * Ruft den Wert der postage-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link BigInteger }
     * 
     */
    public BigInteger getPostage() {
        return postage;
    }

    /**
     * Legt den Wert der postage-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link BigInteger }
     * 
     */
    public void setPostage(BigInteger value) {
        this.postage = value;
    }

    /**
     * Ruft den Wert der basicPostage-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link BigInteger }
     * 
     */
    public BigInteger getBasicPostage() {
        return basicPostage;
    }

    /**
     * Legt den Wert der basicPostage-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link BigInteger }
     * 
     */
    public void setBasicPostage(BigInteger value) {
        this.basicPostage = value;
    }

    /**
     * Ruft den Wert der basicWeigth-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link Float }
     * 
     */
    public Float getBasicWeigth() {
        return basicWeigth;
    }

    /**
     * Legt den Wert der basicWeigth-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link Float }
     * 
     */
    public void setBasicWeigth(Float value) {
        this.basicWeigth = value;
    }

    /**
     * Ruft den Wert der centFactor-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link Float }
     * 
     */
    public Float getCentFactor() {
        return centFactor;
    }

    /**
     * Legt den Wert der centFactor-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link Float }
     * 
     */
    public void setCentFactor(Float value) {
        this.centFactor = value;
    }

    /**
     * Ruft den Wert der postagePerPiece-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link BigInteger }
     * 
     */
    public BigInteger getPostagePerPiece() {
        return postagePerPiece;
    }

    /**
     * Legt den Wert der postagePerPiece-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link BigInteger }
     * 
     */
    public void setPostagePerPiece(BigInteger value) {
        this.postagePerPiece = value;
    }

    /**
     * Ruft den Wert der postagePerKilogram-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link BigInteger }
     * 
     */
    public BigInteger getPostagePerKilogram() {
        return postagePerKilogram;
    }

    /**
     * Legt den Wert der postagePerKilogram-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link BigInteger }
     * 
     */
    public void setPostagePerKilogram(BigInteger value) {
        this.postagePerKilogram = value;
    }

}
