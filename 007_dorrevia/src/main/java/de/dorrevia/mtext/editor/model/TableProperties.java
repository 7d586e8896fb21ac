package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.HashMap;

/**
 * Interface defining table formatting properties.
 */
public interface TableProperties {
	/** Name of table width property */
	public static final String TABLE_WIDTH_PROPERTY = "TABLE_WIDTH";
	/** Name of left offset property */
	public static final String LEFT_OFFSET_PROPERTY = "LEFT_OFFSET";
	/** Name of top offset property */
	public static final String TOP_OFFSET_PROPERTY = "TOP_OFFSET";
	/** Name of bottom offset property */
	public static final String BOTTOM_OFFSET_PROPERTY = "BOTTOM_OFFSET";
	/** Name of border style property */
	public static final String BORDER_STYLE_PROPERTY = "BORDER_STYLE";
	/** Name of background color property */
	public static final String BACKGROUND_COLOR_PROPERTY = "BACKGROUND_COLOR";
	/** Name of column colors property */
	public static final String COLUMN_COLORS_PROPERTY = "COLUMN_COLORS";
	/** Name of property for default paragraph styles of cells of a column */
	public static final String COLUMN_PARAGRAPH_STYLES_PROPERTY = "COLUMN_PARAGRAPH_STYLES";
	/** Name of paragraph style property */
	public static final String PARAGRAPH_STYLE_PROPERTY = "PARAGRAPH_STYLE";
	/** Name of break before property */
	public static final String BREAK_BEFORE_PROPERTY = "BREAK_BEFORE";
	/** Name of bind with next property */
	public static final String BIND_WITH_NEXT_PROPERTY = "BIND_WITH_NEXT";
	/** Name of bind with previous property */
	public static final String BIND_WITH_PREVIOUS_PROPERTY = "BIND_WITH_PREVIOUS";
	/** Name of valign property */
	public static final String VERTICAL_ALIGNMENT_PROPERTY = "VERTICAL_ALIGNMENT";
	/** Name of minimum space property */
	public static final String MINIMUM_SPACE_PROPERTY = "MINIMUM_SPACE";
	/** Name of role property */
	public static final String ROLE_PROPERTY = "ROLE";
	/** Name of property id */
	public static final String ID_PROPERTY = "ID";
	/** Name of property header rows */
	public static final String HEADER_ROWS_PROPERTY = "HEADER_ROWS";
	/** Name of property header on first page */
	public static final String HEADER_ON_FIRST_PAGE_PROPERTY = "HEADER_ON_FIRST_PAGE";
	/** Name of property footer rows */
	public static final String FOOTER_ROWS_PROPERTY = "FOOTER_ROWS";
	/** Name of property footer on last page */
	public static final String FOOTER_ON_LAST_PAGE_PROPERTY = "FOOTER_ON_LAST_PAGE";
	/** Name of property bind lines */
	public static final String BIND_LINES_PROPERTY = "BIND_LINES";
	/** Name of property widows */
	public static final String WIDOWS_PROPERTY = "WIDOWS";
	/** Name of property orphans */
	public static final String ORPHANS_PROPERTY = "ORPHANS";
	/** All table property names */
	public static final String[] PROPERTY_NAMES = { TABLE_WIDTH_PROPERTY,
			LEFT_OFFSET_PROPERTY, TOP_OFFSET_PROPERTY,
			BOTTOM_OFFSET_PROPERTY, BORDER_STYLE_PROPERTY,
			BACKGROUND_COLOR_PROPERTY, COLUMN_COLORS_PROPERTY,
			COLUMN_PARAGRAPH_STYLES_PROPERTY,
			PARAGRAPH_STYLE_PROPERTY, BREAK_BEFORE_PROPERTY,
			BIND_WITH_NEXT_PROPERTY,
			BIND_WITH_PREVIOUS_PROPERTY, VERTICAL_ALIGNMENT_PROPERTY, MINIMUM_SPACE_PROPERTY,
			ROLE_PROPERTY, ID_PROPERTY,
			HEADER_ROWS_PROPERTY, HEADER_ON_FIRST_PAGE_PROPERTY,
			FOOTER_ROWS_PROPERTY, FOOTER_ON_LAST_PAGE_PROPERTY, 
			BIND_LINES_PROPERTY, WIDOWS_PROPERTY, ORPHANS_PROPERTY};
	/** Names of properties that can be set for bullets */
	public static final String[] BULLET_PROPERTY_NAMES = new String[] {
	};

	/**
	 * @return Returns the tableWidth.
	 */
	Integer getTableWidth();

	/**
	 * @return Returns the leftOffset.
	 */
	Integer getLeftOffset();

	/**
	 * @return Returns the topOffset.
	 */
	Integer getTopOffset();

	/**
	 * @return Returns the bottomOffset.
	 */
	Integer getBottomOffset();

	/**
	 * @return Returns the border style.
	 */
	TableBorderStyle getBorderStyle();

	/**
	 * Returns the background color of the element
	 */
	Color getBackgroundColor();

	/**
	 * Get the background color of each column.
	 */
	Color[] getColumnColors();

	/** 
	 * Predefined paragraph styles for each column of a table.
	 */
	ParagraphStyle[] getColumnParagraphStyles();

	/**
	 * @return Returns the style.
	 */
	ParagraphStyle getParagraphStyle();

	/**
	 * Returns the break type that will be inserted before the element.
	 */
	BreakType getBreakBefore();

	/**
	 * @return Returns the keepWithNext.
	 */
	Boolean getBindWithNext();

	/**
	 * @return Returns the keepWithPrevious.
	 */
	Boolean getBindWithPrevious();

	/**
	 * @return Returns the vertical alignment.
	 */
	VerticalAlignment getVAlign();

	/**
	 * @return Returns the minimum space to be left in a column to start this table.
	 */
	Integer getMinimumSpace();

	/**
	 * @return the role of this table.
	 */
	public ElementRoleType getRole();

	/** @return the id of this table  */
	public String getId();

	/**
	 * @return Returns the number of header rows.
	 */
	public Integer getHeaderRows();

	/**
	 * @return true if the header has to be printed on the first page.
	 */
	public Boolean getHeaderOnFirstPage();

	/**
	 * @return Returns the number of footer rows.
	 */
	public Integer getFooterRows();

	/**
	 * @return true if the footer has to be printed on the last page.
	 */
	public Boolean getFooterOnLastPage();

	/**
	 * @return true if none of the lines should be shown on different pages.
	 */
	public Boolean getBindLines();

	/**
	 * @return Returns the amount of lines to keep with the preceding part
	 * when moving this table to the next page.
	 */
	public Integer getWidows();

	/**
	 * @return Returns the amount of lines to keep with the subsequent part
	 * when splitting this table between two pages.
	 */
	public Integer getOrphans();

	/**
	 * Returns a map containing all properties defined for this element.
	 * Property names will be used as keys inside the map.
	 */
	HashMap toHashMap();

	/**
	 * Returns the currently set value of the passed property.
	 */
	Object getPropertyValue(String propertyName);

	/**
	 * Returns whether the property has been set from model (if not; it has been imported from a non
	 * mtxt source such as RTF).
	 */
	boolean isPropertySetFromModel(String propertyName);

}
