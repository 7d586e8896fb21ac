/*
 * Groups tariffs into one tariff class with its own id, name, VAT rate, minimum document counts,
 * class-level discounts and a list of additional services. The three lists sit in Tariffs,
 * Discounts and AddServices wrapper elements, and the empty propOrder leaves their order free.
 * Each list getter creates and stores an empty list on first access, so none returns null, and
 * edits to the returned list persist. Absent scalar attributes stay null, except contentsEqual,
 * which isContentsEqual reads as false.
 */
package de.dorrevia.moms.mdo.configuration.model.providers;

import de.dorrevia.moms.mdo.configuration.model.common.Discount;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/*-
 * This class corresponds to the TariffClass definition in the Provider Schema.
 * */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "TariffClass")
public class TariffClass {

	// Tariffs is the only wrapper here marked required, yet getTariffs still returns an empty list
	// when the element is missing.
	@XmlElementWrapper(name = "Tariffs", required = true)
	@XmlElement(name = "Tariff", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
	protected List<Tariff> tariffs;
	// The discounts use the types namespace for both wrapper and items, the same binding as
	// Tariff's discounts. The one Discount class therefore serves at both class and tariff level.
	@XmlElementWrapper(name = "Discounts", namespace = "http://www.dorrevia.de/moms.mdo/conf/types")
	@XmlElement(name = "Discount", namespace = "http://www.dorrevia.de/moms.mdo/conf/types")
	protected List<Discount> discounts;
	@XmlElementWrapper(name = "AddServices")
	@XmlElement(name = "AddService", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
	protected List<AddService> addServices;
	@XmlAttribute(name = "id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger id;
	@XmlAttribute(name = "name", required = true)
	protected String name;
	// The field is kept as a Boolean; isContentsEqual maps null to false, so only an explicit true
	// enables it.
	@XmlAttribute(name = "contentsEqual")
	protected Boolean contentsEqual;
	// The three minimum document counts have no default and read as null when absent; the setters
	// do not check the nonNegativeInteger range.
	@XmlAttribute(name = "minDocs")
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger minDocs;
	@XmlAttribute(name = "minDocsRR")
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger minDocsRR;
	@XmlAttribute(name = "minDocsRA")
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger minDocsRA;
	@XmlAttribute(name = "description")
	protected String description;
	@XmlAttribute(name = "vatRate")
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger vatRate;

	// ------------------------

	public BigInteger getId() {
		return id;
	}

	public void setId(BigInteger id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String s) {
		name = s;
	}

	public boolean isContentsEqual() {
		if (contentsEqual == null)
			return false;
		return contentsEqual;
	}

	public void setContentsEqual(Boolean b) {
		contentsEqual = b;
	}

	public BigInteger getMinDocs() {
		return minDocs;
	}

	public void setMinDocs(BigInteger minDocs) {
		this.minDocs = minDocs;
	}

	public BigInteger getMinDocsRR() {
		return minDocsRR;
	}
	
	public void setMinDocsRR(BigInteger minDocsRR) {
		this.minDocsRR = minDocsRR;
	}

	public BigInteger getMinDocsRA() {
		return minDocsRA;
	}

	public void setMinDocsRA(BigInteger minDocsRA) {
		this.minDocsRA = minDocsRA;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String s) {
		description = s;
	}

	public BigInteger getVatRate() {
		return vatRate;
	}

	public void setVatRate(BigInteger vatRate) {
		this.vatRate = vatRate;
	}

	public List<Tariff> getTariffs() {
		if (tariffs == null)
			tariffs = new ArrayList<Tariff>();
		return tariffs;
	}
	
	public void setTariffs(List<Tariff> ta) {
		tariffs = ta;
	}

	public List<Discount> getDiscounts() {
		if (discounts == null)
			discounts = new ArrayList<Discount>();
		return discounts;
	}
	
	public void setDiscounts(List<Discount> ds) {
		discounts = ds;
	}

	public List<AddService> getAddServices() {
		if (addServices == null)
			addServices = new ArrayList<AddService>();
		return addServices;
	}

	public void setAddServices(List<AddService> ad) {
		addServices = ad;
	}

}
