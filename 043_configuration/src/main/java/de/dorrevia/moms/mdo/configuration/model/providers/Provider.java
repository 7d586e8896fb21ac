/*
 * Holds one provider's configuration as a JAXB-bound tree. Name, home country, address and two
 * flags are attributes of the Provider element. Tariff classes, additional service types and
 * number ranges, price lists, letter centers and routing areas each sit inside their own wrapper
 * element, while transport procedures are one nested element. Access is by field, so JAXB fills
 * the fields directly and the accessors serve application code. Absent flags and lists stay null
 * in the fields; the getters turn them into defaults or into a new empty list stored on the
 * object.
 */
package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/*-
 * This class corresponds to the Provider definition in the Provider Schema.
 * */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "tariffClasses", "addServiceTypes", "addServiceNumberRanges", "priceLists", "transportProcedures", "letterCenters", "routingAreas" })
@XmlRootElement(name = "Provider")
public class Provider {

	// Marshalled as a TariffClasses wrapper holding one TariffClass element per entry. The
	// class-level propOrder makes this the first child element, ahead of the other collections,
	// down to routingAreas last.
	@XmlElementWrapper(name = "TariffClasses", required = true)
	@XmlElement(name = "TariffClass", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
	protected List<TariffClass> tariffClasses;
	@XmlElementWrapper(name = "AddServiceTypes")
	@XmlElement(name = "AddServiceType", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
	protected List<AddServiceType> addServiceTypes;
	@XmlElementWrapper(name = "AddServiceNumberRanges")
	@XmlElement(name = "AddServiceNumberRange", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
	protected List<AddServiceNumberRange> addServiceNumberRanges;
	@XmlElementWrapper(name = "PriceLists", required = true)
	@XmlElement(name = "PriceList", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
	protected List<PriceList> priceLists;
	// Unlike the list fields, this element is not wrapped and has no lazy default, so
	// getTransportProcedures returns null until it is read from XML or set.
	@XmlElement(name = "TransportProcedures", required = true)
	protected TransportProcedures transportProcedures;
	@XmlElementWrapper(name = "LetterCenters", required = true)
	@XmlElement(name = "LetterCenter", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
	protected List<LetterCenter> letterCenters;
	@XmlElementWrapper(name = "RoutingAreas", required = true)
	@XmlElement(name = "RoutingArea", namespace = "http://www.dorrevia.de/moms.mdo/conf/providers")
	protected List<RoutingArea> routingAreas;
	// No getter here checks the required flag, so a missing name, homeCountry or any other
	// attribute reads as null.
	@XmlAttribute(name = "name", required = true)
	protected String name;
	@XmlAttribute(name = "shortName")
	protected String shortName;
	@XmlAttribute(name = "homeCountry", required = true)
	protected String homeCountry;
	// A boxed Boolean lets an absent attribute stay null, distinct from an explicit false;
	// isEnumerateSendPlan supplies the default.
	@XmlAttribute(name = "enumerateSendPlan")
	protected Boolean enumerateSendPlan;
	@XmlAttribute(name = "street")
	protected String street;
	@XmlAttribute(name = "place")
	protected String place;
	@XmlAttribute(name = "postalCode")
	protected String postalCode;
	@XmlAttribute(name = "vatDeductable")
	protected Boolean vatDeductable;

	// --- get/set ------------

	public TransportProcedures getTransportProcedures() {
		return transportProcedures;
	}

	public void setTransportProcedures(TransportProcedures p) {
		transportProcedures = p;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		this.name = value;
	}

	public String getShortName() {
		return shortName;
	}
	
	public void setShortName(String v) {
		shortName = v;
	}

	public String getHomeCountry() {
		return homeCountry;
	}

	public void setHomeCountry(String v) {
		homeCountry = v;
	}

	public boolean isEnumerateSendPlan() {
		// An absent enumerateSendPlan attribute counts as true, so only an explicit false turns it
		// off; setting null restores that default.
		if (enumerateSendPlan == null)
			return true;
		return enumerateSendPlan;
	}

	public void setEnumerateSendPlan(Boolean b) {
		enumerateSendPlan = b;
	}

	public String getStreet() {
		return street;
	}
	
	public void setStreet(String s) {
		street = s;
	}

	public String getPlace() {
		return place;
	}
	
	public void setPlace(String p) {
		place = p;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String c) {
		postalCode = c;
	}

	public boolean isVatDeductable() {
		// This is the opposite default to isEnumerateSendPlan: absent means false, so only an
		// explicit true returns true.
		if (vatDeductable == null)
			return false;
		return vatDeductable;
	}
	
	public void setVatDeductable(Boolean v) {
		vatDeductable = v;
	}

	public List<TariffClass> getTariffClasses() {
		// The getter creates and stores an empty list on first access, so it never returns null
		// and entries added to the returned list stay on the provider. Every list getter below
		// follows the same pattern.
		if (tariffClasses == null)
			tariffClasses = new ArrayList<TariffClass>();
		return tariffClasses;
	}
	
	public void setTariffClasses(List<TariffClass> cl) {
		// The setter stores the given list reference as is. Passing null is allowed, and the next
		// getter call then replaces it with a new empty list.
		tariffClasses = cl;
	}

	public List<AddServiceType> getAddServiceTypes() {
		if (addServiceTypes == null)
			addServiceTypes = new ArrayList<AddServiceType>();
		return addServiceTypes;
	}
	
	public void setAddServiceTypes(List<AddServiceType> at) {
		addServiceTypes = at;
	} 

	public List<AddServiceNumberRange> getAddServiceNumberRanges() {
		if (addServiceNumberRanges == null)
			addServiceNumberRanges = new ArrayList<AddServiceNumberRange>();
		return addServiceNumberRanges;
	}
	
	public void setAddServiceNumberRanges(List<AddServiceNumberRange> ra) {
		addServiceNumberRanges = ra;
	}

	public List<PriceList> getPriceLists() {
		if (priceLists == null)
			priceLists = new ArrayList<PriceList>();
		return priceLists;
	}
	
	public void setPriceLists(List<PriceList> pl) {
		priceLists = pl;
	}

	public List<LetterCenter> getLetterCenters() {
		if (letterCenters == null) {
			letterCenters = new ArrayList<LetterCenter>();
		}
		return letterCenters;
	}
	
	public void setLetterCenters(List<LetterCenter> lc) {
		letterCenters = lc;
	}

	public List<RoutingArea> getRoutingAreas() {
		if (routingAreas == null) {
			routingAreas = new ArrayList<RoutingArea>();
		}
		return routingAreas;
	}
	
	public void setRoutingAreas(List<RoutingArea> ra) {
		routingAreas = ra;
	}

}
