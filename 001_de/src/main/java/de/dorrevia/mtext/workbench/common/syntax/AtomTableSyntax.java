/*
 * Holds the settings of one .TABLE command in twenty fields and writes them back out as a single
 * source line. The constructor stores each value as given, and generateLine writes key and value
 * pairs in a fixed order. Each property has a getter, a null-aware change test and a setter. The
 * setter acts only when the test reports a change; it then calls modified, updateSnippet(true) and
 * firePropertyChangeEvent with the property's name. getPropertyValue and setPropertyValue route
 * those same names to the getters and setters. The three static arrays describe the names, classes
 * and categories in one shared index order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Classe synthaxique implémentant un .TABLE.
 */
public final class AtomTableSyntax extends AtomMTextSyntax
{
	private TableBorderStyle mBorderStyle;
	/**
	 * A value of zero or below leaves the Rows key out of the generated line, and being an int it
	 * can never be null, unlike most fields here.
	 */
	private int mRows;
	private int mColumns;
	private UnitValue mLeftIndent;
	private UnitValue mSpaceBefore;
	private UnitValue mSpaceAfter;
	private UnitValues mColumnWidths;
	private Color mBackgroundColor;
	private ColorValues mColumnColors;
	private String mParStyle;
	private StringValues mColumnStyles;
	private Boolean mKeepWithPrevious;
	private Boolean mKeepWithNext;
	private VerticalAlignment mVAlign;
	private UnitValue mMinSpace;
	private ElementRoleType mRole;
	private String mId;
	/**
	 * These are boxed, so they may hold null, which the change tests treat as a value distinct
	 * from any set one.
	 */
	private Boolean mKeep;
	private Integer mWidows;
	private Integer mOrphans;
	
	public AtomTableSyntax(ISyntaxElement parent, ISourceSnippet snippet, TableBorderStyle borderStyle,
		int rows, int columns, UnitValue leftIndent, UnitValue spaceBefore, UnitValue spaceAfter, UnitValues columnWidths,
		Color backgroundColor, ColorValues columnColors, String parStyle, StringValues columnStyles,
		Boolean keepWithPrevious, Boolean keepWithNext, VerticalAlignment vAlign, UnitValue minSpace, ElementRoleType role,
		String id, Boolean keep, Integer widows, Integer orphans)
	{
		// The command is fixed to TABLE, and the tag joins the class name with uniqueTagIdent().
		// The assignments below keep the references the caller passed, without checking them.
		super(parent, snippet, MTextCommand.TABLE, "AtomTableSyntax" + uniqueTagIdent());
		mBorderStyle = borderStyle;
		mRows = rows;
		mColumns = columns;
		mLeftIndent = leftIndent;
		mSpaceBefore = spaceBefore;
		mSpaceAfter = spaceAfter;
		mColumnWidths = columnWidths;
		mBackgroundColor = backgroundColor;
		mColumnColors = columnColors;
		mParStyle = parStyle;
		mColumnStyles = columnStyles;
		mKeepWithPrevious = keepWithPrevious;
		mKeepWithNext = keepWithNext;
		mVAlign = vAlign;
		mMinSpace = minSpace;
		mRole = role;
		mId = id;
		mKeep = keep;
		mWidows = widows;
		mOrphans = orphans;
	}

	String generateLine()
	{
		// An empty element produces null instead of a line.
		if (isEmpty())
		{
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".TABLE");
		// Rows and Cols are written only when positive. With rows 3 and columns 0, the line is
		// .TABLE followed by the Rows pair, and no Cols pair follows.
		if (mRows > 0)
		{
			appendProperty(result, "Rows", Integer.valueOf(mRows));
		}
		if (mColumns > 0)
		{
			appendProperty(result, "Cols", Integer.valueOf(mColumns));
		}
		// Some keys differ from the property names: leftIndent is written as Left, borderStyle as
		// Style, backgroundColor as bgColor and columnStyles as columnParStyles. The call order
		// fixes the order of pairs, so Style comes after Widths even though borderStyle is listed
		// first elsewhere.
		appendProperty(result, "Left", mLeftIndent);
		appendProperty(result, "SpaceBefore", mSpaceBefore);
		appendProperty(result, "SpaceAfter", mSpaceAfter);
		appendProperty(result, "Widths", mColumnWidths);
		appendProperty(result, "Style", mBorderStyle);
		// The colour is turned into text through formatColor with an empty second argument before
		// it is appended, and this call and the columnParStyles call both pass an extra false.
		appendProperty(result, "bgColor", formatColor(mBackgroundColor, ""), false);
		appendProperty(result, "columnColors", mColumnColors);
		appendProperty(result, "parStyle", mParStyle);
		appendProperty(result, "columnParStyles", mColumnStyles, false);
		appendProperty(result, "keepWithPrevious", mKeepWithPrevious);
		appendProperty(result, "keepWithNext", mKeepWithNext);
		appendProperty(result, "vAlign", mVAlign);
		appendProperty(result, "minSpace", mMinSpace);
		appendProperty(result, "role", mRole);
		appendProperty(result, "id", mId);
		appendProperty(result, "keep", mKeep);
		appendProperty(result, "widows", mWidows);
		appendProperty(result, "orphans", mOrphans);
		return result.toString();
	}

	public TableBorderStyle getBorderStyle()
	{
		return mBorderStyle;
	}

	public boolean isBorderStyleChanged(TableBorderStyle borderStyle)
	{
		// If both values are null, the result is false; if exactly one is null, it is true;
		// otherwise equals decides. A non-null current value compared with a null argument counts
		// as unequal under the equals contract.
		if ((mBorderStyle == null && borderStyle != null) || (mBorderStyle != null && !mBorderStyle.equals(borderStyle)))
		{
			return true;
		}
		return false;
	}

	public void setBorderStyle(TableBorderStyle borderStyle)
	{
		// Repeating the stored value does nothing, so it neither marks the element modified nor
		// fires an event. The field is written before the three calls, so each of them runs after
		// the new value is in place.
		if (isBorderStyleChanged(borderStyle))
		{
			mBorderStyle = borderStyle;
			modified();
			updateSnippet(true);
			// This event name must match the entry in PROPERTY_NAMES and the key tested in
			// getPropertyValue and setPropertyValue.
			firePropertyChangeEvent(this, this, "borderStyle");
		}
	}

	public int getRows()
	{
		return mRows;
	}

	public boolean isRowsChanged(int rows)
	{
		// A plain int comparison, so there is no null case for this property.
		if (mRows != rows)
		{
			return true;
		}
		return false;
	}

	public void setRows(int rows)
	{
		// Same guard-then-update sequence as setBorderStyle. A value of zero or below is stored,
		// but it drops Rows from the generated line.
		if (isRowsChanged(rows))
		{
			mRows = rows;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "rows");
		}
	}

	public int getColumns()
	{
		return mColumns;
	}

	public boolean isColumnsChanged(int columns)
	{
		if (mColumns != columns)
		{
			return true;
		}
		return false;
	}

	public void setColumns(int columns)
	{
		// Same as setRows, and zero or below likewise leaves Cols out of the line.
		if (isColumnsChanged(columns))
		{
			mColumns = columns;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "columns");
		}
	}

	public UnitValue getLeftIndent()
	{
		return mLeftIndent;
	}

	public boolean isLeftIndentChanged(UnitValue leftIndent)
	{
		if ((mLeftIndent == null && leftIndent != null) || (mLeftIndent != null && !mLeftIndent.equals(leftIndent)))
		{
			return true;
		}
		return false;
	}

	public void setLeftIndent(UnitValue leftIndent)
	{
		if (isLeftIndentChanged(leftIndent))
		{
			mLeftIndent = leftIndent;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "leftIndent");
		}
	}

	public UnitValue getSpaceBefore()
	{
		return mSpaceBefore;
	}

	public boolean isSpaceBeforeChanged(UnitValue spaceBefore)
	{
		if ((mSpaceBefore == null && spaceBefore != null) || (mSpaceBefore != null && !mSpaceBefore.equals(spaceBefore)))
		{
			return true;
		}
		return false;
	}

	public void setSpaceBefore(UnitValue spaceBefore)
	{
		if (isSpaceBeforeChanged(spaceBefore))
		{
			mSpaceBefore = spaceBefore;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "spaceBefore");
		}
	}

	public UnitValue getSpaceAfter()
	{
		return mSpaceAfter;
	}

	public boolean isSpaceAfterChanged(UnitValue spaceAfter)
	{
		if ((mSpaceAfter == null && spaceAfter != null) || (mSpaceAfter != null && !mSpaceAfter.equals(spaceAfter)))
		{
			return true;
		}
		return false;
	}

	public void setSpaceAfter(UnitValue spaceAfter)
	{
		if (isSpaceAfterChanged(spaceAfter))
		{
			mSpaceAfter = spaceAfter;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "spaceAfter");
		}
	}

	public UnitValues getColumnWidths()
	{
		return mColumnWidths;
	}

	public boolean isColumnWidthsChanged(UnitValues columnWidths)
	{
		if ((mColumnWidths == null && columnWidths != null) || (mColumnWidths != null && !mColumnWidths.equals(columnWidths)))
		{
			return true;
		}
		return false;
	}

	public void setColumnWidths(UnitValues columnWidths)
	{
		// The stored UnitValues object is replaced as a whole. Passing back the very object
		// already held compares equal, so no update or event follows even if its contents were
		// altered in place.
		if (isColumnWidthsChanged(columnWidths))
		{
			mColumnWidths = columnWidths;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "columnWidths");
		}
	}

	public Color getBackgroundColor()
	{
		return mBackgroundColor;
	}

	public boolean isBackgroundColorChanged(Color backgroundColor)
	{
		if ((mBackgroundColor == null && backgroundColor != null) || (mBackgroundColor != null && !mBackgroundColor.equals(backgroundColor)))
		{
			return true;
		}
		return false;
	}

	public void setBackgroundColor(Color backgroundColor)
	{
		if (isBackgroundColorChanged(backgroundColor))
		{
			// The Color is kept as an object and converted to text only when generateLine runs.
			mBackgroundColor = backgroundColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "backgroundColor");
		}
	}

	public ColorValues getColumnColors()
	{
		return mColumnColors;
	}

	public boolean isColumnColorsChanged(ColorValues columnColors)
	{
		if ((mColumnColors == null && columnColors != null) || (mColumnColors != null && !mColumnColors.equals(columnColors)))
		{
			return true;
		}
		return false;
	}

	public void setColumnColors(ColorValues columnColors)
	{
		if (isColumnColorsChanged(columnColors))
		{
			mColumnColors = columnColors;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "columnColors");
		}
	}

	public String getParStyle()
	{
		return mParStyle;
	}

	public boolean isParStyleChanged(String parStyle)
	{
		if ((mParStyle == null && parStyle != null) || (mParStyle != null && !mParStyle.equals(parStyle)))
		{
			return true;
		}
		return false;
	}

	public void setParStyle(String parStyle)
	{
		if (isParStyleChanged(parStyle))
		{
			mParStyle = parStyle;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "parStyle");
		}
	}

	public StringValues getColumnStyles()
	{
		return mColumnStyles;
	}

	public boolean isColumnStylesChanged(StringValues columnStyles)
	{
		if ((mColumnStyles == null && columnStyles != null) || (mColumnStyles != null && !mColumnStyles.equals(columnStyles)))
		{
			return true;
		}
		return false;
	}

	public void setColumnStyles(StringValues columnStyles)
	{
		if (isColumnStylesChanged(columnStyles))
		{
			mColumnStyles = columnStyles;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "columnStyles");
		}
	}

	public Boolean getKeepWithPrevious()
	{
		return mKeepWithPrevious;
	}

	public boolean isKeepWithPreviousChanged(Boolean keepWithPrevious)
	{
		if ((mKeepWithPrevious == null && keepWithPrevious != null) || (mKeepWithPrevious != null && !mKeepWithPrevious.equals(keepWithPrevious)))
		{
			return true;
		}
		return false;
	}

	public void setKeepWithPrevious(Boolean keepWithPrevious)
	{
		if (isKeepWithPreviousChanged(keepWithPrevious))
		{
			mKeepWithPrevious = keepWithPrevious;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "keepWithPrevious");
		}
	}

	public Boolean getKeepWithNext()
	{
		return mKeepWithNext;
	}

	public boolean isKeepWithNextChanged(Boolean keepWithNext)
	{
		if ((mKeepWithNext == null && keepWithNext != null) || (mKeepWithNext != null && !mKeepWithNext.equals(keepWithNext)))
		{
			return true;
		}
		return false;
	}

	public void setKeepWithNext(Boolean keepWithNext)
	{
		if (isKeepWithNextChanged(keepWithNext))
		{
			mKeepWithNext = keepWithNext;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "keepWithNext");
		}
	}

	public VerticalAlignment getVAlign()
	{
		return mVAlign;
	}

	public boolean isVAlignChanged(VerticalAlignment vAlign)
	{
		if ((mVAlign == null && vAlign != null) || (mVAlign != null && !mVAlign.equals(vAlign)))
		{
			return true;
		}
		return false;
	}

	public void setVAlign(VerticalAlignment vAlign)
	{
		if (isVAlignChanged(vAlign))
		{
			mVAlign = vAlign;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "vAlign");
		}
	}

	public UnitValue getMinSpace()
	{
		return mMinSpace;
	}

	public boolean isMinSpaceChanged(UnitValue minSpace)
	{
		if ((mMinSpace == null && minSpace != null) || (mMinSpace != null && !mMinSpace.equals(minSpace)))
		{
			return true;
		}
		return false;
	}

	public void setMinSpace(UnitValue minSpace)
	{
		if (isMinSpaceChanged(minSpace))
		{
			mMinSpace = minSpace;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "minSpace");
		}
	}

	public ElementRoleType getRole()
	{
		return mRole;
	}

	public boolean isRoleChanged(ElementRoleType role)
	{
		if ((mRole == null && role != null) || (mRole != null && !mRole.equals(role)))
		{
			return true;
		}
		return false;
	}

	public void setRole(ElementRoleType role)
	{
		if (isRoleChanged(role))
		{
			mRole = role;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "role");
		}
	}

	public String getId()
	{
		return mId;
	}

	public boolean isIdChanged(String id)
	{
		if ((mId == null && id != null) || (mId != null && !mId.equals(id)))
		{
			return true;
		}
		return false;
	}

	public void setId(String id)
	{
		if (isIdChanged(id))
		{
			mId = id;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "id");
		}
	}

	public Boolean getKeep()
	{
		return mKeep;
	}

	public boolean isKeepChanged(Boolean keep)
	{
		if ((mKeep == null && keep != null) || (mKeep != null && !mKeep.equals(keep)))
		{
			return true;
		}
		return false;
	}

	public void setKeep(Boolean keep)
	{
		if (isKeepChanged(keep))
		{
			mKeep = keep;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "keep");
		}
	}

	public Integer getWidows()
	{
		return mWidows;
	}

	public boolean isWidowsChanged(Integer widows)
	{
		if ((mWidows == null && widows != null) || (mWidows != null && !mWidows.equals(widows)))
		{
			return true;
		}
		return false;
	}

	public void setWidows(Integer widows)
	{
		if (isWidowsChanged(widows))
		{
			// Integers are compared with equals, not identity, so two separate Integer objects
			// holding the same number count as unchanged.
			mWidows = widows;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "widows");
		}
	}

	public Integer getOrphans()
	{
		return mOrphans;
	}

	public boolean isOrphansChanged(Integer orphans)
	{
		if ((mOrphans == null && orphans != null) || (mOrphans != null && !mOrphans.equals(orphans)))
		{
			return true;
		}
		return false;
	}

	public void setOrphans(Integer orphans)
	{
		if (isOrphansChanged(orphans))
		{
			mOrphans = orphans;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "orphans");
		}
	}

	boolean isGlobalValue()
	{
		// A table element always reports false here.
		return false;
	}

	public Object getPropertyValue(String propertyName)
	{
		// Each name is compared by calling equals on the literal, so a null or unknown name falls
		// through to the final null.
		if ("borderStyle".equals(propertyName))
		{
			return toObject(getBorderStyle());
		}
		if ("rows".equals(propertyName))
		{
			// rows and columns pass an int to toObject, while every other property passes an
			// object reference.
			return toObject(getRows());
		}
		if ("columns".equals(propertyName))
		{
			return toObject(getColumns());
		}
		if ("leftIndent".equals(propertyName))
		{
			return toObject(getLeftIndent());
		}
		if ("spaceBefore".equals(propertyName))
		{
			return toObject(getSpaceBefore());
		}
		if ("spaceAfter".equals(propertyName))
		{
			return toObject(getSpaceAfter());
		}
		if ("columnWidths".equals(propertyName))
		{
			return toObject(getColumnWidths());
		}
		if ("backgroundColor".equals(propertyName))
		{
			return toObject(getBackgroundColor());
		}
		if ("columnColors".equals(propertyName))
		{
			return toObject(getColumnColors());
		}
		if ("parStyle".equals(propertyName))
		{
			return toObject(getParStyle());
		}
		if ("columnStyles".equals(propertyName))
		{
			return toObject(getColumnStyles());
		}
		if ("keepWithPrevious".equals(propertyName))
		{
			return toObject(getKeepWithPrevious());
		}
		if ("keepWithNext".equals(propertyName))
		{
			return toObject(getKeepWithNext());
		}
		if ("vAlign".equals(propertyName))
		{
			return toObject(getVAlign());
		}
		if ("minSpace".equals(propertyName))
		{
			return toObject(getMinSpace());
		}
		if ("role".equals(propertyName))
		{
			return toObject(getRole());
		}
		if ("id".equals(propertyName))
		{
			return toObject(getId());
		}
		if ("keep".equals(propertyName))
		{
			return toObject(getKeep());
		}
		if ("widows".equals(propertyName))
		{
			return toObject(getWidows());
		}
		if ("orphans".equals(propertyName))
		{
			return toObject(getOrphans());
		}
		return null;
	}

	public void setPropertyValue(String propertyName, Object value)
	{
		// These are separate ifs without else, but the names are distinct, so at most one setter
		// runs; an unknown or null name changes nothing. A value of the wrong type throws
		// ClassCastException at the cast.
		if ("borderStyle".equals(propertyName))
		{
			setBorderStyle((TableBorderStyle)value);
		}
		if ("rows".equals(propertyName))
		{
			// rows and columns go through intValue instead of a cast, matching their int fields.
			setRows(intValue(value));
		}
		if ("columns".equals(propertyName))
		{
			setColumns(intValue(value));
		}
		if ("leftIndent".equals(propertyName))
		{
			setLeftIndent((UnitValue)value);
		}
		if ("spaceBefore".equals(propertyName))
		{
			setSpaceBefore((UnitValue)value);
		}
		if ("spaceAfter".equals(propertyName))
		{
			setSpaceAfter((UnitValue)value);
		}
		if ("columnWidths".equals(propertyName))
		{
			setColumnWidths((UnitValues)value);
		}
		if ("backgroundColor".equals(propertyName))
		{
			setBackgroundColor((Color)value);
		}
		if ("columnColors".equals(propertyName))
		{
			setColumnColors((ColorValues)value);
		}
		if ("parStyle".equals(propertyName))
		{
			setParStyle((String)value);
		}
		if ("columnStyles".equals(propertyName))
		{
			setColumnStyles((StringValues)value);
		}
		if ("keepWithPrevious".equals(propertyName))
		{
			setKeepWithPrevious((Boolean)value);
		}
		if ("keepWithNext".equals(propertyName))
		{
			setKeepWithNext((Boolean)value);
		}
		if ("vAlign".equals(propertyName))
		{
			setVAlign((VerticalAlignment)value);
		}
		if ("minSpace".equals(propertyName))
		{
			setMinSpace((UnitValue)value);
		}
		if ("role".equals(propertyName))
		{
			setRole((ElementRoleType)value);
		}
		if ("id".equals(propertyName))
		{
			setId((String)value);
		}
		if ("keep".equals(propertyName))
		{
			setKeep((Boolean)value);
		}
		if ("widows".equals(propertyName))
		{
			// A cast to Integer lets null through, so widows and orphans can be cleared this way.
			setWidows((Integer)value);
		}
		if ("orphans".equals(propertyName))
		{
			setOrphans((Integer)value);
		}
	}

	/**
	 * Twenty names, in the same index order as PROPERTY_CATEGORIES and PROPERTY_CLASSES. Any entry
	 * added to one array must go at the same position in the other two.
	 */
	private final static String[] PROPERTY_NAMES = new String[]
		{
			"borderStyle", "rows", "columns", "leftIndent", "spaceBefore", "spaceAfter", "columnWidths", "backgroundColor",
			"columnColors", "parStyle", "columnStyles", "keepWithPrevious", "keepWithNext", "vAlign", "minSpace", "role",
			"id", "keep", "widows", "orphans"
		};

	/**
	 * columns, columnWidths, columnColors and columnStyles fall under columns; leftIndent,
	 * spaceBefore and spaceAfter fall under indents; all other entries are null.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[]
		{
			null, null, "columns", "indents", "indents", "indents", "columns", null, "columns", null, "columns", null, null,
			null, null, null, null, null, null, null
		};

	/**
	 * Integer.TYPE marks rows and columns as primitive int, while widows and orphans use
	 * Integer.class and so accept null.
	 */
	private final static Class[] PROPERTY_CLASSES = new Class[]
		{
			TableBorderStyle.class, Integer.TYPE, Integer.TYPE, UnitValue.class, UnitValue.class, UnitValue.class, UnitValues.class, Color.class,
			ColorValues.class, String.class, StringValues.class, Boolean.class, Boolean.class, VerticalAlignment.class, UnitValue.class, ElementRoleType.class,
			String.class, Boolean.class, Integer.class, Integer.class
		};

	public String[] getPropertyNames()
	{
		// This returns the shared static array itself, so a caller writing into it changes it for
		// every instance; the two getters below do the same.
		return PROPERTY_NAMES;
	}

	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
