/**
 * Makes the providers namespace the default for this package's elements, qualifies local elements,
 * and suggests pro as the prefix when marshalling.
 */
@XmlSchema(namespace = "http://www.dorrevia.de/moms.mdo/conf/providers", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dorrevia.de/moms.mdo/conf/providers", prefix = "pro"))
package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
