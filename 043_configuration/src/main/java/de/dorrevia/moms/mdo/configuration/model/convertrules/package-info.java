/**
 * Binds this package's elements to one XML namespace, qualified so that nested elements carry it
 * too, and marshalled with the prefix con.
 */
@XmlSchema(namespace = "http://www.dorrevia.de/moms.mdo/conf/convert", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dorrevia.de/moms.mdo/conf/convert", prefix = "con"))
package de.dorrevia.moms.mdo.configuration.model.convertrules;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
