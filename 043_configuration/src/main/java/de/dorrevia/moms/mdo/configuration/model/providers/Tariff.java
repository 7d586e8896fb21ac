/*
 * Holds one tariff: its id and name, length, width and thickness bounds plus a maximum edge sum,
 * weight bounds, minimum quantities, a VAT rate and an optional list of discounts. Dimensions and
 * weights stay as the raw attribute strings, so any parsing into numbers happens in the code that
 * reads them. Absent optional attributes stay null, except that getAccountingSize and isNational
 * supply defaults.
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
 * This class corresponds to the Tariff definition in the Provider Schema.
 * */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "discounts" })
@XmlRootElement(name = "Tariff")
public class Tariff {

	// Both the Discounts wrapper and its Discount items are bound to the types namespace instead
	// of this package's providers namespace, matching the Discount class imported from the common
	// model package. Per propOrder, this is the only child element.
	@XmlElementWrapper(name = "Discounts", namespace = "http://www.dorrevia.de/moms.mdo/conf/types")
	@XmlElement(name = "Discount", namespace = "http://www.dorrevia.de/moms.mdo/conf/types")
	protected List<Discount> discounts;
	// positiveInteger only sets the XML schema type; setId stores any BigInteger, including zero,
	// negative values or null.
	@XmlAttribute(name = "id", required = true)
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger id;
	@XmlAttribute(name = "name", required = true)
	protected String name;
	@XmlAttribute(name = "accountingSize")
	protected String accountingSize;
	@XmlAttribute(name = "national")
	protected Boolean national;
	@XmlAttribute(name = "possibleAddServices")
	@XmlSchemaType(name = "anySimpleType")
	protected String possibleAddServices;
	// The lower bounds and weightTo are marked required, while lengthTo, widthTo, thickTo and
	// maxEdgeSum are optional, so their getters can return null.
	@XmlAttribute(name = "lengthFrom", required = true)
	protected String lengthFrom;
	@XmlAttribute(name = "widthFrom", required = true)
	protected String widthFrom;
	@XmlAttribute(name = "thickFrom", required = true)
	protected String thickFrom;
	@XmlAttribute(name = "lengthTo")
	protected String lengthTo;
	@XmlAttribute(name = "widthTo")
	protected String widthTo;
	@XmlAttribute(name = "thickTo")
	protected String thickTo;
	@XmlAttribute(name = "maxEdgeSum")
	protected String maxEdgeSum;
	@XmlAttribute(name = "weightFrom", required = true)
	protected String weightFrom;
	@XmlAttribute(name = "weightTo", required = true)
	protected String weightTo;
	// nonNegativeInteger describes only the XML type; a missing attribute leaves the field null
	// rather than zero.
	@XmlAttribute(name = "minDocsBZA")
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger minDocsBZA;
	@XmlAttribute(name = "minDocsBZE")
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger minDocsBZE;
	// A boxed Float lets an absent minSales stay null instead of reading as 0.0.
	@XmlAttribute(name = "minSales")
	protected Float minSales;
	@XmlAttribute(name = "vatRate")
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger vatRate;

	// --- get/set ---------------------------------

	public BigInteger getId() {
		return id;
	}

	public void setId(BigInteger id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		this.name = value;
	}

	public String getAccountingSize() {
		// An absent accountingSize reads as the string "1", so this getter never returns null.
		if (accountingSize == null)
			return "1";
		return accountingSize;
	}

	public void setAccountingSize(String s) {
		accountingSize = s;
	}

	public boolean isNational() {
		// An absent national attribute counts as true; only an explicit false makes this return
		// false.
		if (national == null)
			return true;
		return national;
	}
	
	public void setNational(Boolean b) {
		national = b;
	}

	public String getPossibleAddServices() {
		return possibleAddServices;
	}
	
	public void setPossibleAddServices(String s) {
		possibleAddServices = s;
	}

	public String getLengthFrom() {
		return lengthFrom;
	}
	
	public void setLengthFrom(String s) {
		lengthFrom = s;
	}

	public String getWidthFrom() {
		return widthFrom;
	}
	
	public void setWidthFrom(String s) {
		widthFrom = s;
	}

	public String getThickFrom() {
		return thickFrom;
	}
	
	public void setThickFrom(String s) {
		thickFrom = s;
	}

	public String getLengthTo() {
		return lengthTo;
	}
	
	public void setLengthTo(String s) {
		lengthTo = s;
	}

	public String getWidthTo() {
		return widthTo;
	}

	public void setWidthTo(String s) {
		widthTo = s;
	}

	public String getThickTo() {
		return thickTo;
	}

	public void setThickTo(String s) {
		thickTo = s;
	}

	public String getMaxEdgeSum() {
		return maxEdgeSum;
	}
	
	public void setMaxEdgeSum(String s) {
		maxEdgeSum = s;
	}

	public String getWeightFrom() {
		return weightFrom;
	}
	
	public void setWeightFrom(String s) {
		weightFrom = s;
	}

	public String getWeightTo() {
		return weightTo;
	}
	
	public void setWeightTo(String s) {
		weightTo = s;
	}

	public BigInteger getMinDocsBZA() {
		return minDocsBZA;
	}
	
	public void setMinDocsBZA(BigInteger minDocsBZA) {
		this.minDocsBZA = minDocsBZA;
	}

	public BigInteger getMinDocsBZE() {
		return minDocsBZE;
	}
	
	public void setMinDocsBZE(BigInteger minDocsBZE) {
		this.minDocsBZE = minDocsBZE;
	} 

	public Float getMinSales() {
		return minSales;
	}
	
	public void setMinSales(Float minSales) {
		this.minSales = minSales;
	}

	public BigInteger getVatRate() {
		return vatRate;
	}
	
	public void setVatRate(BigInteger vatRate) {
		this.vatRate = vatRate;
	}

	public List<Discount> getDiscounts() {
		// Creates and stores an empty list on first access, so discounts added to the returned
		// list are kept on this tariff.
		if (discounts == null)
			discounts = new ArrayList<Discount>();
		return discounts;
	}
	
	public void setDiscounts(List<Discount> ds ) {
		discounts = ds;
	}

}
