/*
 * Declares the structure-tree property group. It holds seven typed Property constants, each built
 * with this group's ID as first argument and a distinct trailing number from 201 to 207, plus an
 * array that holds all of them. The font and vector groups continue that numbering from 208.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.view.proptypes.ListNumberingType;

public interface StructureTreeProperties {
	/**
	 * Passed as the first constructor argument of every constant below.
	 */
	String ID = "StructureTreePropertyGroup";

	Property<String, StructureTreePropertyGroup> ELEMENT_ID = new Property<>(ID, "StructureTree.ELEMENT_ID",
			String.class, null, "ElementId", null, 201);

	Property<String, StructureTreePropertyGroup> ELEMENT_TYPE = new Property<>(ID, "StructureTree.ELEMENT_TYPE",
			String.class, null, "ElementType", null, 202);

	Property<Integer, StructureTreePropertyGroup> LEVEL = new Property<>(ID, "StructureTree.LEVEL", Integer.class, null,
			"Level", null, 203);

	Property<Boolean, StructureTreePropertyGroup> NUMBERING_RELATED = new Property<>(ID, "StructureTree.NUMBERING_RELATED",
			Boolean.class, null, "NumberingRelated", null, 204);

	Property<ListNumberingType, StructureTreePropertyGroup> NUMBERING_TYPE = new Property<>(ID,
			"StructureTree.NUMBERING_TYPE", ListNumberingType.class, null, "NumberingType", null, 205);

	Property<Integer, StructureTreePropertyGroup> NUMBERING_START_VALUE = new Property<>(ID,
			"StructureTree.NUMBERING_START_VALUE", Integer.class, null, "NumberingStartValue", null, 206);

	Property<Language, StructureTreePropertyGroup> LANGUAGE = new Property<>(ID,
			"StructureTree.LANGUAGE", Language.class, null, "Language", null, 207);

	/**
	 * This is a raw array because Java cannot create an array of a parameterized type. A new
	 * constant appears here only if it is added by hand.
	 */
	@SuppressWarnings("rawtypes")
	Property[] ALL = { ELEMENT_ID, ELEMENT_TYPE, LEVEL, NUMBERING_RELATED, NUMBERING_TYPE, NUMBERING_START_VALUE,  LANGUAGE};
}
