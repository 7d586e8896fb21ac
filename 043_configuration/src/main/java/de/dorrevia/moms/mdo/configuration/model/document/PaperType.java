/*
 * Binds a PaperType element. Name, length, width, thick and weight are string attributes, grammage
 * and capacity are BigInteger attributes, and any number of PaperFoldFactor children follow. It
 * uses the same BaseFoldFactor child type as EnclosureType, but under a different element name.
 */
package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A kind of paper.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PaperType")
public class PaperType {

    @XmlAttribute(name = "name")
    protected String name;

    @XmlAttribute(name = "length")
    protected String length;

    @XmlAttribute(name = "width")
    protected String width;

    /**
     * Like the dimensions, thick stays text; nothing here parses or bounds it, and it is null when
     * absent.
     */
    @XmlAttribute(name = "thick")
    protected String thick;

    @XmlAttribute(name = "weight")
    protected String weight;

    /**
     * Grammage and capacity are parsed as whole numbers. Being objects, they are null rather than
     * zero when their attributes are missing.
     */
    @XmlAttribute(name = "grammage")
    protected BigInteger grammage;

    @XmlAttribute(name = "capacity")
    protected BigInteger capacity;

    @XmlElement(name = "PaperFoldFactor")
    protected List<BaseFoldFactor> paperFoldFactor;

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

    public String getThick() {
        return thick;
    }

    public void setThick(String value) {
        this.thick = value;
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

    public BigInteger getCapacity() {
        return capacity;
    }

    public void setCapacity(BigInteger value) {
        this.capacity = value;
    }

    /**
     * Created lazily, never null, and the same live list on every call. PaperFoldFactor children
     * appear in document order, and an element without any yields an empty list.
     */
    public List<BaseFoldFactor> getPaperFoldFactor() {
        if (paperFoldFactor == null) {
            paperFoldFactor = new ArrayList<BaseFoldFactor>();
        }
        return this.paperFoldFactor;
    }

}
