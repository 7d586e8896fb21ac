/*
 * Describes one named routing area as a postcode range with a from and a to bound. All three
 * values are attributes of a RoutingArea element, which Provider lists under its RoutingAreas
 * wrapper.
 */
package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/*-
 * This class corresponds to the RoutingArea definition in the Provider Schema.
 * */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RoutingArea")
public class RoutingArea {

	@XmlAttribute(name = "name", required = true)
	protected String name;
	/**
	 * The bounds are kept as strings, so nothing here parses them or checks that postcodeFrom is
	 * not after postcodeTo.
	 */
	@XmlAttribute(name = "postcodeFrom", required = true)
	protected String postcodeFrom;
	@XmlAttribute(name = "postcodeTo", required = true)
	protected String postcodeTo;

	// --- get/set ------------

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getPostcodeFrom() {
		return postcodeFrom;
	}

	public void setPostcodeFrom(String value) {
		this.postcodeFrom = value;
	}

	public String getPostcodeTo() {
		return postcodeTo;
	}

	public void setPostcodeTo(String value) {
		this.postcodeTo = value;
	}

}
