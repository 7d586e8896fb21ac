/**
 * The M/OMS DO configuration root, in its own namespace with the prefix mdo.
 */
@XmlSchema(namespace = "http://www.dorrevia.de/moms.mdo/conf", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dorrevia.de/moms.mdo/conf", prefix = "mdo"))
package de.dorrevia.moms.mdo.configuration.model;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
