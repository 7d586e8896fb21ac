package de.dorrevia.moms.mdo.configuration.model.job;

import de.dorrevia.moms.mdo.configuration.model.common.Compound;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Auswahl
 * 
 *
 *         <p>
 *         Java-Klasse für Select complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "conditions"
})
@XmlRootElement(name = "Select")
public class Select {

    // All condition kinds share one list, so their document order is kept across kinds. These
    // elements live in the types namespace, not the job namespace. Compound entries arrive as
    // Compound objects. Every other kind arrives as a JAXBElement, and only its element name tells
    // Equal from NotEqual or In from NotIn.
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
    protected List<Object> conditions;

    /**
     * Gets the value of the conditions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the conditions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getConditions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Compound }
     * {@link JAXBElement }
     * 
     * 
     */
    public List<Object> getConditions() {
        // A null field means no condition elements were present. The list is created here so this
        // getter never returns null.
        if (conditions == null) {
            conditions = new ArrayList<Object>();
        }
        // This is the live list: adding or removing here changes what is marshalled, and an empty
        // list writes no conditions.
        return this.conditions;
    }

}
