package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * With field access, the defaults in the boolean and enum getters exist only in Java.
 * Unmarshalling leaves a missing optional attribute null, and JobDefinitionHelper reads the fields
 * directly to keep that difference visible.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "JobDefinition")
public class JobDefinition {

	/**
	 * The adapter trims the value and collapses runs of inner whitespace to one space, so " Job
	 * A " is read as "Job A".
	 */
	@XmlAttribute(name = "name", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	protected String name;
	/**
	 * required only affects the schema. Without validation, a missing attribute leaves null here.
	 */
	@XmlAttribute(name = "optimizer", required = true)
	protected String optimizer;
	@XmlAttribute(name = "addresser", required = true)
	protected String addresser;
	@XmlAttribute(name = "sender", required = true)
	protected String sender;
	@XmlAttribute(name = "debtor", required = true)
	protected String debtor;
	@XmlAttribute(name = "submitterB2B", required = true)
	protected B2BSubmitter submitterB2B;
	@XmlAttribute(name = "createB2B")
	protected Boolean createB2B;
	/**
	 * Because the field name starts with "is", the accessors are named isIsBZA and setIsBZA.
	 */
	@XmlAttribute(name = "isBZA")
	protected Boolean isBZA;
	@XmlAttribute(name = "isBZE")
	protected Boolean isBZE;
	@XmlAttribute(name = "considerInfrastructureDiscount")
	protected Boolean considerInfrastructureDiscount;
	@XmlAttribute(name = "createZA")
	protected Boolean createZA;
	@XmlAttribute(name = "zaContract")
	protected String zaContract;

	@XmlAttribute(name = "useIdDiscount")
	protected Boolean useIdDiscount;

	@XmlAttribute(name = "useRuntimeDiscount")
	protected RuntimeDiscountUsage useRuntimeDiscount;

	/**
	 * Kept as one raw string; nothing here splits it into separate senders.
	 */
	@XmlAttribute(name = "bzeSenders")
	@XmlSchemaType(name = "anySimpleType")
	protected String bzeSenders;
	@XmlAttribute(name = "franking")
	protected FrankingType franking;
	/**
	 * Required, but like the other required attributes its getter applies no default.
	 */
	@XmlAttribute(name = "dataSource", required = true)
	protected String dataSource;
	@XmlAttribute(name = "producePallets")
	protected Boolean producePallets;
	@XmlAttribute(name = "pallet")
	protected String pallet;
	@XmlAttribute(name = "transportContainerProduction")
	protected TransportContainer transportContainerProduction;
	@XmlAttribute(name = "description")
	protected String description;

	/**
	 * Ruft den Wert der name-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Legt den Wert der name-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Ruft den Wert der optimizer-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOptimizer() {
		return optimizer;
	}

	/**
	 * Legt den Wert der optimizer-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setOptimizer(String value) {
		this.optimizer = value;
	}

	/**
	 * Ruft den Wert der addresser-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAddresser() {
		return addresser;
	}

	/**
	 * Legt den Wert der addresser-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setAddresser(String value) {
		this.addresser = value;
	}

	/**
	 * Ruft den Wert der sender-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * Legt den Wert der sender-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setSender(String value) {
		this.sender = value;
	}

	/**
	 * Ruft den Wert der debtor-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDebtor() {
		return debtor;
	}

	/**
	 * Legt den Wert der debtor-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setDebtor(String value) {
		this.debtor = value;
	}

	/**
	 * Ruft den Wert der submitterB2B-Eigenschaft ab.
	 * 
	 * @return possible object is {@link B2BSubmitter }
	 * 
	 */
	public B2BSubmitter getSubmitterB2B() {
		return submitterB2B;
	}

	/**
	 * Legt den Wert der submitterB2B-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link B2BSubmitter }
	 * 
	 */
	public void setSubmitterB2B(B2BSubmitter value) {
		this.submitterB2B = value;
	}

	/**
	 * Ruft den Wert der createB2B-Eigenschaft ab.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isCreateB2B() {
		// An absent attribute reads as false. JobDefinitionHelper.getOptionalCreateB2B shows
		// whether it was set.
		if (createB2B == null) {
			return false;
		} else {
			return createB2B;
		}
	}

	/**
	 * Legt den Wert der createB2B-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setCreateB2B(Boolean value) {
		this.createB2B = value;
	}

	/**
	 * Ruft den Wert der isBZA-Eigenschaft ab.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isIsBZA() {
		// An absent attribute reads as false. JobDefinitionHelper.getOptionalIsBZA keeps the unset
		// case.
		if (isBZA == null) {
			return false;
		} else {
			return isBZA;
		}
	}

	/**
	 * Legt den Wert der isBZA-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setIsBZA(Boolean value) {
		this.isBZA = value;
	}

	/**
	 * Ruft den Wert der isBZE-Eigenschaft ab.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isIsBZE() {
		// An absent attribute reads as false. JobDefinitionHelper.existsIsBZE tells whether the
		// attribute was given.
		if (isBZE == null) {
			return false;
		} else {
			return isBZE;
		}
	}

	/**
	 * Legt den Wert der isBZE-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setIsBZE(Boolean value) {
		this.isBZE = value;
	}

	/**
	 * Ruft den Wert der considerInfrastructureDiscount-Eigenschaft ab.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isConsiderInfrastructureDiscount() {
		// An absent attribute reads as false. JobDefinitionHelper offers the Optional form.
		if (considerInfrastructureDiscount == null) {
			return false;
		} else {
			return considerInfrastructureDiscount;
		}
	}

	/**
	 * Legt den Wert der considerInfrastructureDiscount-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setConsiderInfrastructureDiscount(Boolean value) {
		this.considerInfrastructureDiscount = value;
	}

	/**
	 * Ruft den Wert der createZA-Eigenschaft ab.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isCreateZA() {
		// An absent attribute reads as false, and no helper method exposes the unset state.
		if (createZA == null) {
			return false;
		} else {
			return createZA;
		}
	}

	/**
	 * Legt den Wert der createZA-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setCreateZA(Boolean value) {
		this.createZA = value;
	}

	/**
	 * Ruft den Wert der zaContract-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getZaContract() {
		// An absent zaContract comes back as the text "false" rather than null, so this getter
		// never returns null.
		if (zaContract == null) {
			return "false";
		} else {
			return zaContract;
		}
	}

	/**
	 * Legt den Wert der zaContract-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setZaContract(String value) {
		this.zaContract = value;
	}

	/**
	 * Ruft den Wert der useIdDiscount-Eigenschaft ab.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isUseIdDiscount() {
		// An absent attribute reads as false. JobDefinitionHelper offers the Optional form.
		if (useIdDiscount == null) {
			return false;
		} else {
			return useIdDiscount;
		}
	}

	/**
	 * Legt den Wert der useIdDiscount-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setUseIdDiscount(Boolean value) {
		this.useIdDiscount = value;
	}

	/**
	 * Ruft den Wert der useRuntimeDiscount-Eigenschaft ab.
	 * 
	 * @return possible object is {@link RuntimeDiscountUsage }
	 * 
	 */
	public RuntimeDiscountUsage getUseRuntimeDiscount() {
		// An absent attribute reads as NO, which this getter cannot tell apart from an explicit
		// NO.
		if (useRuntimeDiscount == null) {
			return RuntimeDiscountUsage.NO;
		} else {
			return useRuntimeDiscount;
		}
	}

	/**
	 * Legt den Wert der useRuntimeDiscount-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link RuntimeDiscountUsage }
	 * 
	 */
	public void setUseRuntimeDiscount(RuntimeDiscountUsage value) {
		this.useRuntimeDiscount = value;
	}

	/**
	 * Ruft den Wert der bzeSenders-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getBzeSenders() {
		return bzeSenders;
	}

	/**
	 * Legt den Wert der bzeSenders-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setBzeSenders(String value) {
		this.bzeSenders = value;
	}

	/**
	 * Ruft den Wert der franking-Eigenschaft ab.
	 * 
	 * @return possible object is {@link FrankingType }
	 * 
	 */
	public FrankingType getFranking() {
		// An absent attribute reads as IT, the only FrankingType constant, so this getter never
		// returns null.
		if (franking == null) {
			return FrankingType.IT;
		} else {
			return franking;
		}
	}

	/**
	 * Legt den Wert der franking-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link FrankingType }
	 * 
	 */
	public void setFranking(FrankingType value) {
		this.franking = value;
	}

	/**
	 * Ruft den Wert der dataSource-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDataSource() {
		return dataSource;
	}

	/**
	 * Legt den Wert der dataSource-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setDataSource(String value) {
		this.dataSource = value;
	}

	/**
	 * Ruft den Wert der producePallets-Eigenschaft ab.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isProducePallets() {
		// An absent attribute reads as false.
		if (producePallets == null) {
			return false;
		} else {
			return producePallets;
		}
	}

	/**
	 * Legt den Wert der producePallets-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setProducePallets(Boolean value) {
		this.producePallets = value;
	}

	/**
	 * Ruft den Wert der pallet-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPallet() {
		return pallet;
	}

	/**
	 * Legt den Wert der pallet-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setPallet(String value) {
		this.pallet = value;
	}

	/**
	 * Ruft den Wert der transportContainerProduction-Eigenschaft ab.
	 * 
	 * @return possible object is {@link TransportContainer }
	 * 
	 */
	public TransportContainer getTransportContainerProduction() {
		// An absent attribute reads as NONE, so this getter never returns null.
		if (transportContainerProduction == null) {
			return TransportContainer.NONE;
		} else {
			return transportContainerProduction;
		}
	}

	/**
	 * Legt den Wert der transportContainerProduction-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link TransportContainer }
	 * 
	 */
	public void setTransportContainerProduction(TransportContainer value) {
		this.transportContainerProduction = value;
	}

	/**
	 * Ruft den Wert der description-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Legt den Wert der description-Eigenschaft fest.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

}
