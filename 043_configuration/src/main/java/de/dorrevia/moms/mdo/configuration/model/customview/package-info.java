/**
 * Binds the custom view elements to their own XML namespace, qualified so that nested elements
 * such as View carry it, using the prefix cv.
 */
@XmlSchema(namespace = "http://www.dorrevia.de/moms.mdo/conf/customview", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dorrevia.de/moms.mdo/conf/customview", prefix = "cv"))
package de.dorrevia.moms.mdo.configuration.model.customview;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
