package de.dorrevia.moms.mdo.configuration.model.pricelists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A surcharge with a label.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class LabledSurcharge extends Surcharge {

}
