/**
 * Types shared by the M/OMS DO configurations (conditions, discounts, enumerations), written with
 * the prefix typ.
 */
@XmlSchema(namespace = "http://www.dorrevia.de/moms.mdo/conf/types", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dorrevia.de/moms.mdo/conf/types", prefix = "typ"))
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
