/*
 * Holds the route attribute of a Transport element as an unparsed string. Nothing here checks the
 * required flag, so getRoute returns null when the attribute is missing.
 */
package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/*-
 * This class corresponds to the Transport definition in the Provider Schema.
 * */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Transport")
public class Transport {

	@XmlAttribute(name = "route", required = true)
	protected String route;

	// --- get/set ------------

	public String getRoute() {
		return route;
	}

	public void setRoute(String value) {
		this.route = value;
	}

}
