/**
 * Qualifies every element in this package that names no namespace of its own, such as Fee and
 * Surcharges, with the pricelists namespace, written with the pls prefix.
 */
@XmlSchema(namespace = "http://www.dorrevia.de/moms.mdo/conf/pricelists", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dorrevia.de/moms.mdo/conf/pricelists", prefix = "pls"))
package de.dorrevia.moms.mdo.configuration.model.pricelists;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
