/**
 * Puts this package's XML elements in the job namespace, qualifies local elements too, and writes
 * that namespace with the prefix job.
 */
@XmlSchema(namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/job", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(namespaceURI = "http://www.dorrevia.de/moms.mdo/conf/masterdata/job", prefix = "job"))
package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
