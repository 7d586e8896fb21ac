/*
 * Binds a comparison of one named parameter against a single value. The kind of comparison is not
 * stored here: this class backs Equal, NotEqual, Less, LessEqual, Greater, GreaterEqual, Like and
 * NotLike, told apart only by the JAXBElement name that ObjectFactory gives it.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The parameter is compared with one value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class BinaryCondition {

    @XmlAttribute(name = "logicalOperator")
    protected BinaryLogicalOperator logicalOperator;

    @XmlAttribute(name = "parameterName")
    protected String parameterName;

    /**
     * Kept as text whatever the parameter's type; parsing it is left to the caller.
     */
    @XmlAttribute(name = "comparisonValue")
    protected String comparisonValue;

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

    public String getComparisonValue() {
        return comparisonValue;
    }

    public void setComparisonValue(String value) {
        this.comparisonValue = value;
    }

}
