package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * propOrder fixes the marshalled sequence: all CommonPaperTypeMapping elements come before all
 * PaperTypeMapping elements. Reordering it changes the emitted XML and the schema sequence it must
 * match.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "commonPaperTypeMapping",
        "paperTypeMapping"
})
@XmlRootElement(name = "PaperTypeMappings")
public class PaperTypeMappings
{
    // Neither list is required. A PaperTypeMappings element with no children leaves both fields
    // null until a getter is called.
    @XmlElement(name = "CommonPaperTypeMapping")
    protected List<CommonPaperTypeMapping> commonPaperTypeMapping;
    @XmlElement(name = "PaperTypeMapping")
    protected List<PaperTypeMapping> paperTypeMapping;

    /**
     * Gets the value of the commonPaperTypeMapping property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the commonPaperTypeMapping property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCommonPaperTypeMapping().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CommonPaperTypeMapping }
     */
    public List<CommonPaperTypeMapping> getCommonPaperTypeMapping()
    {
        // Created on first access so the result is never null. It is the live list, so additions
        // are marshalled.
        if (commonPaperTypeMapping == null)
        {
            commonPaperTypeMapping = new ArrayList<>();
        }
        return this.commonPaperTypeMapping;
    }

    /**
     * Gets the value of the paperTypeMapping property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the paperTypeMapping property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPaperTypeMapping().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PaperTypeMapping }
     */
    public List<PaperTypeMapping> getPaperTypeMapping()
    {
        if (paperTypeMapping == null)
        {
            paperTypeMapping = new ArrayList<>();
        }
        return this.paperTypeMapping;
    }

}
