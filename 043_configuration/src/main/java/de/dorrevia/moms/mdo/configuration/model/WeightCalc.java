/*
 * Holds the WeightCalc root element: one optional Boundaries child and any number of
 * ParameterControl children, bound by field, so JAXB fills the fields directly.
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
 * Settings of the weight calculation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "WeightCalc")
public class WeightCalc {

    @XmlElement(name = "Boundaries")
    protected Boundaries boundaries;

    @XmlElement(name = "ParameterControl")
    protected List<ParameterControl> parameterControls;

    public Boundaries getBoundaries() {
        return boundaries;
    }

    public void setBoundaries(Boundaries value) {
        this.boundaries = value;
    }

    /**
     * Creates and stores an empty list on the first call, so the result is never null and every
     * call returns the same live list. With no setter, callers add entries through it.
     */
    public List<ParameterControl> getParameterControls() {
        if (parameterControls == null) {
            parameterControls = new ArrayList<ParameterControl>();
        }
        return this.parameterControls;
    }

}
