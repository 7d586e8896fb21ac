package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.view.proptypes.ListNumberingType;

/**
 * {@link PropertyGroup} which contains properties that are used for documents like pdf accessibility tag generation.
 *
 * @see StructureTreeProperties
 */
public interface StructureTreePropertyGroup extends PropertyGroup {
    /**
     * @return element id of element in structure tree
     */
    String getElementId();

    /**
     * @return type of element in structure tree
     */
    String getElementType();

    /**
     * @return level within structure tree.
     */
    Integer getLevel();

    /**
     * @return whether the nodes within the structure tree refer to a format according list
     */
    Boolean isNumberingRelated();

    /**
     * @return referred numbering type
     */
    ListNumberingType getNumberingType();

    /**
     * @return start value of a numbering type
     */
    Integer getNumberingStartValue();

    /**
     * @return content language of document that is used for PDF document tagging (pdf/ua)
     */
    Language getLanguage();
}
