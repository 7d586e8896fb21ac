/*
 * Binds an EnvelopeType element whose dimensions and weight are attributes of mixed types. Name,
 * length, width and weight stay strings, while grammage and weightFactor are converted to
 * BigInteger and BigDecimal when read.
 */
package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A kind of envelope.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EnvelopeType")
public class EnvelopeType {

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "length")
    protected String length;

    @XmlAttribute(name = "width")
    protected String width;

    /**
     * Kept as text like length and width, unlike grammage, so nothing checks that it is numeric.
     */
    @XmlAttribute(name = "weight")
    protected String weight;

    /**
     * Null when the attribute is absent, so arithmetic on it needs a null check first.
     */
    @XmlAttribute(name = "grammage")
    protected BigInteger grammage;

    /**
     * Held exactly as a BigDecimal, e.g. an attribute 1.05 gives a BigDecimal of 1.05 with scale
     * 2; null when absent.
     */
    @XmlAttribute(name = "weightFactor")
    protected BigDecimal weightFactor;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String value) {
        this.length = value;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String value) {
        this.width = value;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String value) {
        this.weight = value;
    }

    public BigInteger getGrammage() {
        return grammage;
    }

    public void setGrammage(BigInteger value) {
        this.grammage = value;
    }

    public BigDecimal getWeightFactor() {
        return weightFactor;
    }

    public void setWeightFactor(BigDecimal value) {
        this.weightFactor = value;
    }

}
