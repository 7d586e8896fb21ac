/*
 * Binds a group of conditions that may nest. Its list mixes Compound objects for inner groups with
 * JAXBElement wrappers for single conditions. Its own logicalOperator ties the whole group into
 * the list that contains it. Reading a tree means walking the list recursively: recurse into each
 * Compound, and dispatch each JAXBElement by its element name, whose value is one of the condition
 * classes declared in ObjectFactory.
 */
package de.dorrevia.moms.mdo.configuration.model.common;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

/**
 * A bracketed group of conditions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Compound")
public class Compound {

    /**
     * Null when the attribute is absent; the class supplies no default.
     */
    @XmlAttribute(name = "logicalOperator")
    protected BinaryLogicalOperator logicalOperator;

    public BinaryLogicalOperator getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(BinaryLogicalOperator value) {
        this.logicalOperator = value;
    }

    /**
     * Each reference names an element in the types namespace. Compound is matched by its own root
     * element. Every other name is matched by the declaration of the same name in ObjectFactory,
     * which is why those entries are typed as JAXBElement.
     */
    @XmlElementRefs({
        @XmlElementRef(name = "Compound", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = Compound.class, required = false),
        @XmlElementRef(name = "Equal", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "NotEqual", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "Less", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "LessEqual", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "Greater", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "GreaterEqual", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "Like", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "NotLike", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "IsNull", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "IsNotNull", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "Between", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "NotBetween", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "In", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "NotIn", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "SQL", namespace = "http://www.dorrevia.de/moms.mdo/conf/types", type = JAXBElement.class, required = false)
    })
    protected List<Object> compoundOrEqualOrNotEqual;

    /**
     * The conditions of this group: Compound objects and JAXBElements of the other conditions.
     */
    public List<Object> getCompoundOrEqualOrNotEqual() {
        // Created lazily, so the getter never returns null. The list keeps document order, and
        // each entry's operator relates it to its predecessor, so reordering entries changes the
        // meaning. Example: a Less element on parameter p followed by an Equal element on p with
        // logicalOperator OR gives [JAXBElement Less, JAXBElement Equal]. A consumer checks
        // instanceof Compound, and otherwise reads getName().getLocalPart() and getValue().
        if (compoundOrEqualOrNotEqual == null) {
            compoundOrEqualOrNotEqual = new ArrayList<Object>();
        }
        return this.compoundOrEqualOrNotEqual;
    }

}
