/*
 * Wraps the list of country groups that Provider exposes through getTransportProcedures. Each
 * CountryGroup element is bound straight into the list with no wrapper element. There is no
 * setter, so callers change the groups by editing the list that getCountryGroup returns.
 */
package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/*-
 * This class corresponds to the TransportProcedures definition in the Provider Schema.
 * */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "countryGroup" })
@XmlRootElement(name = "TransportProcedures")
public class TransportProcedures {

	// --- model ---------------

	@XmlElement(name = "CountryGroup", required = true)
	protected List<CountryGroup> countryGroup;

	// --- get/set ------------

	public List<CountryGroup> getCountryGroup() {
		// Creates and stores the list on first access, so the result is never null and the
		// caller's edits persist, even when no CountryGroup element was read.
		if (countryGroup == null) {
			countryGroup = new ArrayList<CountryGroup>();
		}
		return countryGroup;
	}

}
