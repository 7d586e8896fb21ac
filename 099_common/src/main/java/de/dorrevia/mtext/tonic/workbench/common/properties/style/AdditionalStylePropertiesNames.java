/*
 * String constants naming the additional style properties, eight in all; each value is the bare
 * property name, such as Name, Parent, Index or FieldType.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

public final class AdditionalStylePropertiesNames {
	public static final String NAME_ADDITIONAL_STYLE_PROPERTY = "Name";
	public static final String PARENT_ADDITIONAL_STYLE_PROPERTY = "Parent";
	public static final String ID_ADDITIONAL_STYLE_PROPERTY = "ID";
	public static final String INDEX_ADDITIONAL_STYLE_PROPERTY = "Index";
	public static final String HIDE_IN_EDITOR_ADDITIONAL_STYLE_PROPERTY = "HideInEditor";
	public static final String NUMBERING_LEVEL_ADDITIONAL_STYLE_PROPERTY = "NumberingLevel";
	public static final String TITLE_ADDITIONAL_STYLE_PROPERTY = "Title";
	public static final String FIELD_TYPE_ADDITIONAL_STYLE_PROPERTY = "FieldType";
}
