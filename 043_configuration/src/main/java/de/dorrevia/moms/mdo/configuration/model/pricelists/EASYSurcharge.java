package de.dorrevia.moms.mdo.configuration.model.pricelists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * EASY
 * 
 *
 *         <p>
 *         Java-Klasse für EASYSurcharge complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EASYSurcharge")
public class EASYSurcharge
        extends Surcharge {

}
