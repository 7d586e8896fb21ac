/**
 * Places every XML element of this package's JAXB classes, local ones included, in the document
 * namespace, and asks marshalled output to use the prefix "doc" for it.
 */
@XmlSchema(namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document", prefix = "doc"))
package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
