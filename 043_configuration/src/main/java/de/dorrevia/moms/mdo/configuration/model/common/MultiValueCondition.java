/*
 * Binds a test of one named parameter against a list of values, each taken from a repeated Value
 * child element. Whether membership or non-membership is meant comes from the wrapping element
 * name, In or NotIn, not from this class.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameter is compared with a list of values (in, not in).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class MultiValueCondition {

    @XmlAttribute(name = "logicalOperator")
    protected BinaryLogicalOperator logicalOperator;

    @XmlAttribute(name = "parameterName")
    protected String parameterName;

    @XmlElement(name = "Value")
    protected List<String> comparisonValue;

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

    /**
     * Created empty on the first call and then returned as the same live list, in document order.
     * Values stay text, and duplicates or an empty list pass through unchecked.
     */
    public List<String> getComparisonValue() {
        if (comparisonValue == null) {
            comparisonValue = new ArrayList<String>();
        }
        return this.comparisonValue;
    }

}
