package de.dorrevia.moms.mdo.configuration.model.pricelists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A surcharge that applies in a season.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class SeasonalSurcharge extends RestictSEASONSurcharge {

}
