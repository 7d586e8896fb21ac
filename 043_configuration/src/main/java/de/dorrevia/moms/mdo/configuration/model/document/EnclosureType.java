/*
 * Binds an EnclosureType element: a name, length and width as attributes, plus any number of
 * EnclosureFoldFactor children.
 */
package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * A kind of enclosure.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EnclosureType")
public class EnclosureType {

    @XmlAttribute(name = "name")
    protected String name;

    /**
     * Length and width are kept as strings, not numbers, so no unit or format is enforced here and
     * callers must parse them. Absent attributes stay null.
     */
    @XmlAttribute(name = "length")
    protected String length;

    @XmlAttribute(name = "width")
    protected String width;

    @XmlElement(name = "EnclosureFoldFactor")
    protected List<BaseFoldFactor> enclosureFoldFactor;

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

    /**
     * Created lazily and returned as the same live list, never null. It holds the
     * EnclosureFoldFactor elements in document order and is empty when there are none.
     */
    public List<BaseFoldFactor> getEnclosureFoldFactor() {
        if (enclosureFoldFactor == null) {
            enclosureFoldFactor = new ArrayList<BaseFoldFactor>();
        }
        return this.enclosureFoldFactor;
    }

}
