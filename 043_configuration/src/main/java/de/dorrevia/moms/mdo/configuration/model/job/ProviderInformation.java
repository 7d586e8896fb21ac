package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Anbieterabhängige Informationen
 * 
 *
 *         <p>
 *         Java-Klasse für ProviderInformation complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ProviderInformation")
public class ProviderInformation {

    /**
     * Required only in the schema sense. Unmarshalling without schema validation leaves a missing
     * provider, letterCenter or customerNo as null, so callers cannot rely on these being set.
     */
    @XmlAttribute(name = "provider", required = true)
    protected String provider;
    @XmlAttribute(name = "letterCenter", required = true)
    protected String letterCenter;
    @XmlAttribute(name = "customerNo", required = true)
    protected String customerNo;
    @XmlAttribute(name = "customerId")
    protected String customerId;
    /**
     * The XML attribute name is spelled exactly as "premiumadressId". The field name does not
     * affect the XML, because field access uses the annotation name, but this string must match
     * documents.
     */
    @XmlAttribute(name = "premiumadressId")
    protected String premiumadressId;
    /**
     * The flags are Boolean wrappers so that an absent attribute stays null and is not written
     * back out. The is-getters below turn that null into false.
     */
    @XmlAttribute(name = "bza")
    protected Boolean bza;
    @XmlAttribute(name = "bze")
    protected Boolean bze;
    @XmlAttribute(name = "cooperationAgreement")
    protected Boolean cooperationAgreement;
    /**
     * The method strings are free text with no check on content. Each is null when its attribute
     * is absent.
     */
    @XmlAttribute(name = "methodDialogpost")
    protected String methodDialogpost;
    @XmlAttribute(name = "methodBriefpost")
    protected String methodBriefpost;
    @XmlAttribute(name = "methodBZA")
    protected String methodBZA;
    @XmlAttribute(name = "methodBZE")
    protected String methodBZE;
    @XmlAttribute(name = "methodDialogpostInternational")
    protected String methodDialogpostInternational;
    @XmlAttribute(name = "methodBriefpostInternational")
    protected String methodBriefpostInternational;

    /**
     * Ruft den Wert der provider-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Legt den Wert der provider-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setProvider(String value) {
        this.provider = value;
    }

    /**
     * Ruft den Wert der letterCenter-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getLetterCenter() {
        return letterCenter;
    }

    /**
     * Legt den Wert der letterCenter-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setLetterCenter(String value) {
        this.letterCenter = value;
    }

    /**
     * Ruft den Wert der customerNo-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getCustomerNo() {
        return customerNo;
    }

    /**
     * Legt den Wert der customerNo-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCustomerNo(String value) {
        this.customerNo = value;
    }

    /**
     * Ruft den Wert der customerId-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getCustomerId() {
        return customerId;
    }

    /**
     * Legt den Wert der customerId-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCustomerId(String value) {
        this.customerId = value;
    }

    /**
     * Ruft den Wert der premiumadressId-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getPremiumadressId() {
        return premiumadressId;
    }

    /**
     * Legt den Wert der premiumadressId-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPremiumadressId(String value) {
        this.premiumadressId = value;
    }

    /**
     * Ruft den Wert der bza-Eigenschaft ab.
     * 
     */
    public boolean isBza() {
        // A missing bza attribute reads as false, so this getter cannot tell an absent attribute
        // from an explicit false.
        if (bza == null) {
            return false;
        } else {
            return bza;
        }
    }

    /**
     * Legt den Wert der bza-Eigenschaft fest.
     * 
     */
    public void setBza(Boolean value) {
        // Passing null drops the attribute on marshalling, and isBza then reports false.
        this.bza = value;
    }

    /**
     * Ruft den Wert der bze-Eigenschaft ab.
     * 
     */
    public boolean isBze() {
        // A missing bze attribute reads as false, the same as an explicit false.
        if (bze == null) {
            return false;
        } else {
            return bze;
        }
    }

    /**
     * Legt den Wert der bze-Eigenschaft fest.
     * 
     */
    public void setBze(Boolean value) {
        this.bze = value;
    }

    /**
     * Ruft den Wert der cooperationAgreement-Eigenschaft ab.
     * 
     */
    public boolean isCooperationAgreement() {
        // A missing cooperationAgreement attribute reads as false, so absence and refusal look the
        // same to callers.
        if (cooperationAgreement == null) {
            return false;
        } else {
            return cooperationAgreement;
        }
    }

    /**
     * Legt den Wert der cooperationAgreement-Eigenschaft fest.
     * 
     */
    public void setCooperationAgreement(Boolean value) {
        this.cooperationAgreement = value;
    }

    /**
     * Ruft den Wert der methodDialogpost-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getMethodDialogpost() {
        return methodDialogpost;
    }

    /**
     * Legt den Wert der methodDialogpost-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMethodDialogpost(String value) {
        this.methodDialogpost = value;
    }

    /**
     * Ruft den Wert der methodBriefpost-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getMethodBriefpost() {
        return methodBriefpost;
    }

    /**
     * Legt den Wert der methodBriefpost-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMethodBriefpost(String value) {
        this.methodBriefpost = value;
    }

    /**
     * Ruft den Wert der methodBZA-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getMethodBZA() {
        return methodBZA;
    }

    /**
     * Legt den Wert der methodBZA-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMethodBZA(String value) {
        this.methodBZA = value;
    }

    /**
     * Ruft den Wert der methodBZE-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getMethodBZE() {
        return methodBZE;
    }

    /**
     * Legt den Wert der methodBZE-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMethodBZE(String value) {
        this.methodBZE = value;
    }

    /**
     * Ruft den Wert der methodDialogpostInternational-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getMethodDialogpostInternational() {
        return methodDialogpostInternational;
    }

    /**
     * Legt den Wert der methodDialogpostInternational-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMethodDialogpostInternational(String value) {
        this.methodDialogpostInternational = value;
    }

    /**
     * Ruft den Wert der methodBriefpostInternational-Eigenschaft ab.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getMethodBriefpostInternational() {
        return methodBriefpostInternational;
    }

    /**
     * Legt den Wert der methodBriefpostInternational-Eigenschaft fest.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setMethodBriefpostInternational(String value) {
        this.methodBriefpostInternational = value;
    }

}
