/*
 * Named schema type that adds no attributes and takes all of them from LabledSurcharge, so it
 * differs from its parent only by its XML type name.
 */
package de.dorrevia.moms.mdo.configuration.model.pricelists;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Saisonbezogener Zuschlag (restriktiv)
 * 
 *
 *         <p>
 *         Java-Klasse für RestictSEASONSurcharge complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestictSEASONSurcharge")
@XmlSeeAlso({
        // Makes a JAXB context built from this class also know SeasonalSurcharge.
        SeasonalSurcharge.class
})
public class RestictSEASONSurcharge
        extends LabledSurcharge {

}
