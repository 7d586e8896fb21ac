package de.dorrevia.moms.mdo.configuration.model.pricelists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * NAF
 * 
 *
 *         <p>
 *         Java-Klasse für NAFSurcharge complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NAFSurcharge")
public class NAFSurcharge
        extends Surcharge {

}
