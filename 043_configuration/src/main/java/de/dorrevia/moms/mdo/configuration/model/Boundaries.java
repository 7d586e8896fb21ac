/*
 * JAXB binding for the Boundaries element, with fields bound directly and its repeated
 * BoundaryDPAG and BoundaryPIN child elements held in two lists.
 */
package de.dorrevia.moms.mdo.configuration.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * Weight boundaries of the weight calculation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Boundaries")
public class Boundaries {

    /**
     * Stays null when the XML has no such child element; read it through the getter, which never
     * returns null.
     */
    @XmlElement(name = "BoundaryDPAG")
    protected List<BoundaryDPAG> boundaryDPAG;

    @XmlElement(name = "BoundaryPIN")
    protected List<BoundaryPIN> boundaryPIN;

    /**
     * Creates the list on first access and returns the live list, so callers add boundaries by
     * changing it, since there is no setter.
     */
    public List<BoundaryDPAG> getBoundaryDPAG() {
        if (boundaryDPAG == null) {
            boundaryDPAG = new ArrayList<BoundaryDPAG>();
        }
        return this.boundaryDPAG;
    }

    /**
     * Same lazy creation as for the DPAG list, so an element with no BoundaryPIN children yields
     * an empty list, not null.
     */
    public List<BoundaryPIN> getBoundaryPIN() {
        if (boundaryPIN == null) {
            boundaryPIN = new ArrayList<BoundaryPIN>();
        }
        return this.boundaryPIN;
    }

}
