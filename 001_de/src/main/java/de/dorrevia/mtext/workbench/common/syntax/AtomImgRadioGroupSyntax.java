package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * <p>
 * Definition of an atomar MTEXT img RADIOGROUP syntax.
 * </p>
 */
public final class AtomImgRadioGroupSyntax extends AbstractImgSyntax implements IImgEditFieldSyntax
{
	/**
	 * The target variable of the button bank
	 */
	private VariableName mTargetVariable;

	/**
	 * The position of the button bank
	 */
	private DialogUnitPoint mPosition;
	
	/**
	 * The size of the button bank
	 */
	private DialogUnitPoint mSize;
	
	/**
	 * The caption of the button bank
	 */
	private String mCaption;
	
	/**
	 * The count of columns to arrange the buttons
	 */
	private int mColumns;
	
	/**
	 * Indicates if the index is returned (otherwise the text)
	 */
	private boolean mReturnIndex;
	
	/**
	 * The font index of the font to be used (0 means no font change to be done)
	 */
	private int mFontIndex;
	
	/**
	 * The field type
	 */
	private String mFieldType;

	/**
	 * The bookmark
	 */
	private String mBookmark;

	/**
	 * @param parent the parent		  	
	 * @param snippet the snippet		
	 * @param targetVariable the target variable
	 * @param position the position
	 * @param size the size
	 * @param caption the caption
	 * @param columns the count of columns
	 * @param returnIndex true if the index is returned, otherwise the text
	 * @param fontIndex the font index
	 * @param fieldType the field type
	 * @param bookmark the bookmark
	 */
	public AtomImgRadioGroupSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName targetVariable,
			DialogUnitPoint position, DialogUnitPoint size, String caption, int columns, boolean returnIndex, int fontIndex,
			String fieldType, String bookmark)
	{
		// Arguments are stored as given, without checks. generateLine later dereferences the
		// target variable and size, so both must be non-null by then.
		super(parent, snippet, MTextCommand.IMG, "AtomImgRadioGroupSyntax" + uniqueTagIdent());
		mTargetVariable = targetVariable;
		mPosition = position;
		mSize = size;
		mCaption = caption;
		mColumns = columns;
		mReturnIndex = returnIndex;
		mFontIndex = fontIndex;
		mFieldType = fieldType;
		mBookmark = bookmark;
	}

	/**
	 * Dependent on the data content of this element generate the m-text line for composing the source
	 * snippet (this is the way back which is used for writing <code>SourceSnippet</code>s back to disk).
	 * 
	 * @return the generated line, or null if this element is empty
	 */
	String generateLine()
	{
		if(isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".IMG RADIOGROUP ");
		// Token order is: target variable, position, width, height, columns, caption, INDEX or
		// TEXT, then the optional font, field type and bookmark. For example, size 120x40, 2
		// columns, returnIndex true and font 3 give ".IMG RADIOGROUP <var> <pos> 120 40 2
		// <caption> INDEX Font=F3".
		result.append(getTargetVariable().toOriginalMTextString());
		result.append(" ");
		result.append(formatImgPosition(mPosition));
		result.append(" ");
		result.append(getSize().getX());
		result.append(" ");
		result.append(getSize().getY());
		result.append(" ");
		result.append(mColumns);
		result.append(" ");
		result.append(formatImgApposString(mCaption));
		result.append(" ");
		result.append(mReturnIndex ? "INDEX" : "TEXT");
		// A font index of 0 or below means no font change, and the token is omitted; 3 becomes "
		// Font=F3".
		result.append((mFontIndex > 0) ? " Font=F" + mFontIndex : "");
		result.append(formatFieldType(mFieldType));
		// The bookmark is written only when isSet accepts it; otherwise the line ends after the
		// field type.
		if(isSet(mBookmark))
			appendProperty(result, "bookmark", mBookmark);
		return result.toString();
	}

	/**
	 * @return the target variable
	 */
	public VariableName getTargetVariable()
	{
		return mTargetVariable;
	}

	/**
	 * @param targetVariable
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isTargetVariableChanged(VariableName targetVariable)
	{
		if((mTargetVariable == null && targetVariable != null)
				|| (mTargetVariable != null && !mTargetVariable.equals(targetVariable)))
			return true;
		return false;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#setTargetVariable(VariableName)
	 */
	public void setTargetVariable(VariableName targetVariable)
	{
		// All setters here follow the same order: assign, modified(), updateSnippet(true), then
		// fire an event. The event name must match the entry in PROPERTY_NAMES.
		if(isTargetVariableChanged(targetVariable))
		{
			mTargetVariable = targetVariable;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "targetVariable");
		}
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#getTargetVariableCount()
	 */
	public int getTargetVariableCount()
	{
		// A radio group binds exactly one target variable.
		return 1;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#getPosition()
	 */
	public DialogUnitPoint getPosition()
	{
		return mPosition;
	}

	/**
	 * @param position
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isPositionChanged(DialogUnitPoint position)
	{
		if((mPosition == null && position != null) || (mPosition != null && !mPosition.equals(position)))
			return true;
		return false;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#setPosition(de.dorrevia.mtext.editor.model.DialogUnitPoint)
	 */
	public void setPosition(DialogUnitPoint position)
	{
		if(isPositionChanged(position))
		{
			mPosition = position;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "position");
		}
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#getSize()
	 */
	public DialogUnitPoint getSize()
	{
		return mSize;
	}

	/**
	 * @param size
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isSizeChanged(DialogUnitPoint size)
	{
		if((mSize == null && size != null) || (mSize != null && !mSize.equals(size)))
			return true;
		return false;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#setSize(de.dorrevia.mtext.editor.model.DialogUnitPoint)
	 */
	public void setSize(DialogUnitPoint size)
	{
		if(isSizeChanged(size))
		{
			mSize = size;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "size");
		}
	}

	/**
	 * @return the caption
	 */
	public String getCaption()
	{
		return mCaption;
	}

	/**
	 * @param caption
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isCaptionChanged(String caption)
	{
		if((mCaption == null && caption != null) || (mCaption != null && !mCaption.equals(caption)))
			return true;
		return false;
	}

	/**
	 * @param caption the mCaption to set
	 */
	public void setCaption(String caption)
	{
		if(isCaptionChanged(caption))
		{
			mCaption = caption;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "caption");
		}
	}

	/**
	 * @return the columns
	 */
	public int getColumns()
	{
		return mColumns;
	}

	/**
	 * @param columns
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isColumnsChanged(int columns)
	{
		// This compares primitives, so there is no null case; setColumns fires only on a different
		// count.
		if(mColumns != columns)
			return true;
		return false;
	}

	/**
	 * @param columns the mColumns to set
	 */
	public void setColumns(int columns)
	{
		if(isColumnsChanged(columns))
		{
			mColumns = columns;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "columns");
		}
	}

	/**
	 * @return the returnIndex
	 */
	public boolean isReturnIndex()
	{
		return mReturnIndex;
	}

	/**
	 * @param returnIndex
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isReturnIndexChanged(boolean returnIndex)
	{
		// On booleans, XOR is true exactly when the two values differ.
		return mReturnIndex ^ returnIndex;
	}

	/**
	 * @param returnIndex the mReturnIndex to set
	 */
	public void setReturnIndex(boolean returnIndex)
	{
		if(isReturnIndexChanged(returnIndex))
		{
			mReturnIndex = returnIndex;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "returnIndex");
		}
	}

	/**
	 * @return the fontIndex
	 */
	public int getFontIndex()
	{
		return mFontIndex;
	}

	/**
	 * @param fontIndex
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isFontIndexChanged(int fontIndex)
	{
		if(mFontIndex != fontIndex)
			return true;
		return false;
	}

	/**
	 * @param fontIndex the mFontIndex to set
	 */
	public void setFontIndex(int fontIndex)
	{
		if(isFontIndexChanged(fontIndex))
		{
			mFontIndex = fontIndex;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "fontIndex");
		}
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#getFieldType()
	 */
	public String getFieldType()
	{
		return mFieldType;
	}

	/**
	 * @param fieldType
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isFieldTypeChanged(String fieldType)
	{
		if((mFieldType == null && fieldType != null) || (mFieldType != null && !mFieldType.equals(fieldType)))
			return true;
		return false;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#setFieldType(java.lang.String)
	 */
	public void setFieldType(String fieldType)
	{
		if(isFieldTypeChanged(fieldType))
		{
			mFieldType = fieldType;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "fieldType");
		}
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#getBookmark()
	 */
	public String getBookmark()
	{
		return mBookmark;
	}

	/**
	 * @param bookmark
	 * @return true if the actual value is different to the passed value
	 */
	public boolean isBookmarkChanged(String bookmark)
	{
		if((mBookmark == null && bookmark != null) || (mBookmark != null && !mBookmark.equals(bookmark)))
			return true;
		return false;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.IImgEditFieldSyntax#setBookmark(java.lang.String)
	 */
	public void setBookmark(String bookmark)
	{
		if(isBookmarkChanged(bookmark))
		{
			mBookmark = bookmark;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "bookmark");
		}
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#isGlobalValue()
	 */
	boolean isGlobalValue()
	{
		return false;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyValue(java.lang.String)
	 */
	@Override
	public Object getPropertyValue(String propertyName)
	{
		// The names tested here must match PROPERTY_NAMES exactly. An unknown name falls through
		// to null.
		if("targetVariable".equals(propertyName))
			return toObject(getTargetVariable());
		else
			if("position".equals(propertyName))
				return toObject(getPosition());
			else
				if("size".equals(propertyName))
					return toObject(getSize());
				else
					if("caption".equals(propertyName))
						return toObject(getCaption());
					else
						if("columns".equals(propertyName))
							return toObject(getColumns());
						else
							if("returnIndex".equals(propertyName))
								return toObject(isReturnIndex());
							else
								if("fontIndex".equals(propertyName))
									return toObject(getFontIndex());
								else
									if("fieldType".equals(propertyName))
										return toObject(getFieldType());
									else
										if("bookmark".equals(propertyName))
											return toObject(getBookmark());
										else
											return null;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#setPropertyValue(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		// These are independent ifs, not an else chain, but the names are distinct, so at most one
		// setter runs. Object-typed values are cast and throw ClassCastException for a wrong type.
		// Numeric and boolean values go through intValue and booleanValue instead.
		if("targetVariable".equals(propertyName))
			setTargetVariable((VariableName) value);
		if("position".equals(propertyName))
			setPosition((DialogUnitPoint) value);
		if("size".equals(propertyName))
			setSize((DialogUnitPoint) value);
		if("caption".equals(propertyName))
			setCaption((String) value);
		if("columns".equals(propertyName))
			setColumns(intValue(value));
		if("returnIndex".equals(propertyName))
			setReturnIndex(booleanValue(value));
		if("fontIndex".equals(propertyName))
			setFontIndex(intValue(value));
		if("fieldType".equals(propertyName))
			setFieldType((String) value);
		if("bookmark".equals(propertyName))
			setBookmark((String) value);
	}

	// property definitions
	
	/**
	 * The labels for the single property groups
	 */
	private final static String[] PROPERTY_NAMES = {"targetVariable", "position", "size",
			"caption", "columns", "returnIndex", "fontIndex", "fieldType",
			"bookmark"};
	/**
	 * Nine category slots, one per property name, all left null.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[9];
	/**
	 * The classes line up index by index with PROPERTY_NAMES. columns, returnIndex and fontIndex
	 * report Integer.TYPE and Boolean.TYPE because they are held as primitive fields.
	 */
	private final static Class[] PROPERTY_CLASSES = {VariableName.class, DialogUnitPoint.class, DialogUnitPoint.class,
			String.class, Integer.TYPE, Boolean.TYPE, Integer.TYPE, String.class, String.class};

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyNames()
	 */
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyClasses()
	 */
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyCategories()
	 */
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}

}
