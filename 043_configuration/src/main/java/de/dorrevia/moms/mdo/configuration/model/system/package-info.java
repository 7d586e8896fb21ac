/**
 * Sets the package's default XML namespace, qualifies local elements with it, and asks JAXB to
 * write it with the sys prefix.
 */
@XmlSchema(namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/system", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dorrevia.de/moms.mdo/conf/masterdata/system", prefix = "sys"))
package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
