package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A discount on a tariff.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Discount {

}
