/*
 * Binds a test on one named parameter that takes no comparison value. Whether it tests for null or
 * not null comes from the wrapping element name, IsNull or IsNotNull, declared in ObjectFactory.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A condition on the parameter alone (is null, is not null).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class UnaryCondition {

    @XmlAttribute(name = "logicalOperator")
    protected BinaryLogicalOperator logicalOperator;

    /**
     * Null when the attribute is absent; nothing here requires it to be set.
     */
    @XmlAttribute(name = "parameterName")
    protected String parameterName;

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

}
