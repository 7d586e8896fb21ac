/*
 * Binds the attributes of a range condition on one named parameter, with both bounds kept as raw
 * strings. Whether the range is tested in or out is not stored here; it comes from the element
 * name the object is wrapped in, Between or NotBetween, as declared in ObjectFactory.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The parameter lies between a low and a high value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class BetweenCondition {

    @XmlAttribute(name = "logicalOperator")
    protected BinaryLogicalOperator logicalOperator;

    @XmlAttribute(name = "parameterName")
    protected String parameterName;

    /**
     * Neither bound is parsed or compared here, so a low bound above the high bound reaches
     * whatever evaluates the condition unchanged.
     */
    @XmlAttribute(name = "lowValue")
    protected String lowValue;

    @XmlAttribute(name = "highValue")
    protected String highValue;

    public BinaryLogicalOperator getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(BinaryLogicalOperator value) {
        this.logicalOperator = value;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String value) {
        this.parameterName = value;
    }

    public String getLowValue() {
        return lowValue;
    }

    public void setLowValue(String value) {
        this.lowValue = value;
    }

    public String getHighValue() {
        return highValue;
    }

    public void setHighValue(String value) {
        this.highValue = value;
    }

}
