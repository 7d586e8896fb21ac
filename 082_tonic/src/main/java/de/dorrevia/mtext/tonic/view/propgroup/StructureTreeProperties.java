package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.view.proptypes.ListNumberingType;

/**
 * Accessor for structure tree associated properties that are used for documents like pdf accessibility tag generation.
 *
 * @see StructureTreePropertyGroup
 */
public interface StructureTreeProperties {
    /**
     * Each property repeats this literal as its group name, so renaming the ID means editing all
     * seven constructor calls.
     */
    String ID = "StructureTreePropertyGroup";

    /**
     * ID for PDF document tagging.
     */
    Property<String, StructureTreePropertyGroup> ELEMENT_ID = new Property("StructureTreePropertyGroup",
        "StructureTree.ELEMENT_ID", String.class, null, "ElementId", null, 201);

    /**
     * Element type for PDF document tagging.
     */
    Property<String, StructureTreePropertyGroup> ELEMENT_TYPE = new Property("StructureTreePropertyGroup",
        "StructureTree.ELEMENT_TYPE", String.class, null, "ElementType", null, 202);

    /**
     * Level of the associated style
     */
    Property<Integer, StructureTreePropertyGroup> LEVEL = new Property("StructureTreePropertyGroup",
        "StructureTree.LEVEL", Integer.class, null, "Level", null, 203);

    /**
     * Defines whether the nodes within the structure tree refer to a format according list
     */
    Property<Boolean, StructureTreePropertyGroup> NUMBERING_RELATED = new Property("StructureTreePropertyGroup",
        "StructureTree.NUMBERING_RELATED", Boolean.class, null, "NumberingRelated", null, 204);

    /**
     * Defines the referred numbering type.
     */
    Property<ListNumberingType, StructureTreePropertyGroup> NUMBERING_TYPE = new Property("StructureTreePropertyGroup",
        "StructureTree.NUMBERING_TYPE", ListNumberingType.class, null, "NumberingType", null, 205);

    /**
     * Defines the start value of a numbering type.
     */
    Property<Integer, StructureTreePropertyGroup> NUMBERING_START_VALUE = new Property("StructureTreePropertyGroup",
        "StructureTree.NUMBERING_START_VALUE", Integer.class, null, "NumberingStartValue", null, 206);

    /**
     * Content language of document that is used for PDF document tagging (pdf/ua).
     */
    Property<Language, StructureTreePropertyGroup> LANGUAGE = new Property("StructureTreePropertyGroup",
        "StructureTree.LANGUAGE", Language.class, null, "Language", null, 207);

    /**
     * Seven properties in declaration order, with numbers 201 to 207. LEVEL and
     * NUMBERING_START_VALUE are Integer and NUMBERING_RELATED is Boolean, so the group's getters
     * may return null. Unboxing such a value into int or boolean throws a NullPointerException. No
     * property here passes a converter.
     */
    Property[] ALL = {
        ELEMENT_ID,
        ELEMENT_TYPE,
        LEVEL,
        NUMBERING_RELATED,
        NUMBERING_TYPE,
        NUMBERING_START_VALUE,
        LANGUAGE
    };
}
