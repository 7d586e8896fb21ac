/*
 * Holds the attributes of one '.FORMFIELD BUTTON' source line and turns them back into text. The
 * constructor stores the initial values directly. Each property has a getter, a null-aware change
 * test and a setter. A setter applies a new value only when it differs, then marks the element
 * modified, refreshes its snippet and fires a property change named after the property.
 * generateLine writes the current fields in a fixed order. getPropertyValue and setPropertyValue
 * reach the same properties by string name, and the three static arrays describe those 26
 * properties by shared index.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax for '.FORMFIELD BUTTON'
 **/
public final class AtomFormFieldButtonSyntax extends AbstractAtomFormFieldSyntax implements IAtomFormFieldSyntax
{
	/**
	 * mX and mY, like mWidth and mHeight, are written into the line as raw " x=" / " y=" text only
	 * when non-null; a null field drops that attribute from the generated line.
	 */
	private UnitValue mX;
	private UnitValue mY;
	private String mName;
	private String mAlternateName;
	private Color mBackgroundColor;
	private Color mBorderColor;
	private Color mColor;
	private Boolean mHidden;
	private Boolean mReadonly;
	private Boolean mPrintable;
	/**
	 * The eight event fields are rendered in generateLine through toString(); a null event reaches
	 * appendProperty as null rather than as text.
	 */
	private FormFieldEvent mOnFocus;
	private FormFieldEvent mOnBlur;
	private FormFieldEvent mOnValidate;
	private FormFieldEvent mOnMousePressed;
	private FormFieldEvent mOnMouseReleased;
	private FormFieldEvent mOnModify;
	private FormFieldEvent mOnClick;
	private FormFieldEvent mOnFormat;
	private UnitValue mWidth;
	private UnitValue mHeight;
	private String mValue;
	/**
	 * The three active colors are formatted exactly like the plain colors, through formatColor
	 * with an empty second argument.
	 */
	private Color mActiveBackgroundColor;
	private Color mActiveBorderColor;
	private Color mActiveColor;
	private FontInformation mFont;
	private Boolean mTransparent;

	/**
	 * Every argument may be null. Values are assigned without the change checks, so building an
	 * instance raises no property change events and does not call modified() or updateSnippet.
	 */
	public AtomFormFieldButtonSyntax(ISyntaxElement parent, ISourceSnippet snippet, UnitValue x, UnitValue y,
									 String name, String alternateName, Color backgroundColor, Color borderColor,
									 Color color, Boolean hidden, Boolean readonly, Boolean printable,
									 FormFieldEvent onFocus, FormFieldEvent onBlur, FormFieldEvent onValidate,
									 FormFieldEvent onMousePressed, FormFieldEvent onMouseReleased,
									 FormFieldEvent onModify, FormFieldEvent onClick, FormFieldEvent onFormat,
									 UnitValue width, UnitValue height, String value,
									 Color activeBackgroundColor, Color activeBorderColor, Color activeColor,
									 FontInformation font, Boolean transparent)
	{
		// The tag identifier joins the literal class name with the result of uniqueTagIdent(); the
		// command is MTextCommand.FORMFIELD for every button, whatever its attributes.
		super(parent, snippet, MTextCommand.FORMFIELD, "AtomFormFieldButtonSyntax" + uniqueTagIdent());
		mX = x;
		mY = y;
		mName = name;
		mAlternateName = alternateName;
		mBackgroundColor = backgroundColor;
		mBorderColor = borderColor;
		mColor = color;
		mHidden = hidden;
		mReadonly = readonly;
		mPrintable = printable;
		mOnFocus = onFocus;
		mOnBlur = onBlur;
		mOnValidate = onValidate;
		mOnMousePressed = onMousePressed;
		mOnMouseReleased = onMouseReleased;
		mOnModify = onModify;
		mOnClick = onClick;
		mOnFormat = onFormat;
		mWidth = width;
		mHeight = height;
		mValue = value;
		mActiveBackgroundColor = activeBackgroundColor;
		mActiveBorderColor = activeBorderColor;
		mActiveColor = activeColor;
		mFont = font;
		mTransparent = transparent;
		// Insertion point and sort order are fixed here for every button, and no setter in this
		// class changes them afterwards.
		setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
		setSortOrder(0);
	}

	/**
	 * Builds the whole source line from the current field values, or returns null when isEmpty()
	 * reports the element empty, so callers must handle a null line.
	 */
	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;
		StringBuffer result = new StringBuffer();

		// Attribute order is fixed: x, y, name, alternateName, the three colors, the three flags,
		// the events, width, height, value, the active colors, font, transparent. Among the
		// events, onFormat is written right after onFocus and before onBlur, unlike the field
		// order and PROPERTY_NAMES.
		result.append(".FORMFIELD BUTTON");
		// Positions and sizes bypass appendProperty and are concatenated with a leading space. For
		// example, with only mX set, the line starts ".FORMFIELD BUTTON x=" followed by
		// mX.toString(), and no " y=", " width=" or " height=" part appears.
		result.append((mX == null)? "": " x=" + mX.toString());
		result.append((mY == null)? "": " y=" + mY.toString());
		// name and alternateName use the overload that takes the boolean first and the value last;
		// the colors, flags and events below use the other overload, with the flag last.
		appendProperty(result, true, "name", mName);
		appendProperty(result, true, "alternateName", mAlternateName);
		// Each color is passed through formatColor with "" as its second argument before being
		// appended, with false as the trailing flag.
		appendProperty(result, "backgroundColor", formatColor(mBackgroundColor, ""), false);
		appendProperty(result, "borderColor", formatColor(mBorderColor, ""),  false);
		appendProperty(result, "color", formatColor(mColor, ""), false);
		appendProperty(result, "hidden", mHidden, false);
		appendProperty(result, "readonly", mReadonly, false);
		appendProperty(result, "printable", mPrintable, false);
		// An event is turned into text with toString() only when non-null. Events pass true as the
		// trailing flag, where colors and flags pass false.
		appendProperty(result, "onFocus", (mOnFocus == null)? null: mOnFocus.toString(), true);
		appendProperty(result, "onFormat", (mOnFormat == null)? null: mOnFormat.toString(), true);
		appendProperty(result, "onBlur", (mOnBlur == null)? null: mOnBlur.toString(), true);
		appendProperty(result, "onValidate", (mOnValidate == null)? null: mOnValidate.toString(), true);
		appendProperty(result, "onMousePressed", (mOnMousePressed == null)? null: mOnMousePressed.toString(), true);
		appendProperty(result, "onMouseReleased", (mOnMouseReleased == null)? null: mOnMouseReleased.toString(), true);
		appendProperty(result, "onModify", (mOnModify == null)? null: mOnModify.toString(), true);
		appendProperty(result, "onClick", (mOnClick == null)? null: mOnClick.toString(), true);
		result.append((mWidth == null)? "": " width=" + mWidth.toString());
		result.append((mHeight == null)? "": " height=" + mHeight.toString());
		// value uses the same flag-first overload as name and alternateName.
		appendProperty(result, true, "value", mValue);
		appendProperty(result, "activeBackgroundColor", formatColor(mActiveBackgroundColor, ""),
			false);
		appendProperty(result, "activeBorderColor", formatColor(mActiveBorderColor, ""),  false);
		appendProperty(result, "activeColor", formatColor(mActiveColor, ""),  false);
		// font has its own appender, appendPropertyFont; transparent is the last attribute on the
		// line.
		appendPropertyFont(result, "font", mFont);
		appendProperty(result, "transparent", mTransparent, false);
		return result.toString();
	}

	@Override
	public UnitValue getX()
	{
		return mX;
	}

	/**
	 * Null-aware inequality test. It returns true when exactly one of mX and x is null, or when
	 * both are set and not equal. Example: mX null and x null gives false; mX set and x null gives
	 * true because equals(null) is false; equal values give false.
	 */
	public boolean isXChanged(UnitValue x)
	{
		if ((mX == null && x != null) || (mX != null && !mX.equals(x)))
			return true;
		return false;
	}

	/**
	 * Applies the value only when isXChanged reports a difference, so setting the same value again
	 * causes no modification, snippet update or event. The field is assigned before modified(),
	 * updateSnippet(true) and the event so that each of them sees the new value. The event carries
	 * this element twice and the name "x", the same key that getPropertyValue and setPropertyValue
	 * use.
	 */
	@Override
	public void setX(UnitValue x)
	{
		if (isXChanged(x))
		{
			mX = x;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "x");
		}
	}

	@Override
	public UnitValue getY()
	{
		return mY;
	}

	public boolean isYChanged(UnitValue y)
	{
		if ((mY == null && y != null) || (mY != null && !mY.equals(y)))
			return true;
		return false;
	}

	/**
	 * Same sequence as setX, with "y" as the event name. Every setter below keeps this order of
	 * assign, modified, updateSnippet, fire.
	 */
	@Override
	public void setY(UnitValue y)
	{
		if (isYChanged(y))
		{
			mY = y;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "y");
		}
	}

	@Override
	public String getName()
	{
		return mName;
	}

	/**
	 * Uses String.equals, so a difference only in letter case counts as a change: with mName "Ok",
	 * passing "OK" returns true.
	 */
	public boolean isNameChanged(String name)
	{
		if ((mName == null && name != null) || (mName != null && !mName.equals(name)))
			return true;
		return false;
	}

	@Override
	public void setName(String name)
	{
		if (isNameChanged(name))
		{
			mName = name;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "name");
		}
	}

	@Override
	public String getAlternateName()
	{
		return mAlternateName;
	}

	/**
	 * Clearing a set alternateName to null counts as a change, as does setting one where none was
	 * given.
	 */
	public boolean isAlternateNameChanged(String alternateName)
	{
		if ((mAlternateName == null && alternateName != null) ||
			(mAlternateName != null && !mAlternateName.equals(alternateName)))
			return true;
		return false;
	}

	@Override
	public void setAlternateName(String alternateName)
	{
		if (isAlternateNameChanged(alternateName))
		{
			mAlternateName = alternateName;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "alternateName");
		}
	}

	@Override
	public Color getBackgroundColor()
	{
		return mBackgroundColor;
	}

	public boolean isBackgroundColorChanged(Color backgroundColor)
	{
		if ((mBackgroundColor == null && backgroundColor != null) ||
			(mBackgroundColor != null && !mBackgroundColor.equals(backgroundColor)))
			return true;
		return false;
	}

	@Override
	public void setBackgroundColor(Color backgroundColor)
	{
		if (isBackgroundColorChanged(backgroundColor))
		{
			mBackgroundColor = backgroundColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "backgroundColor");
		}
	}

	@Override
	public Color getBorderColor()
	{
		return mBorderColor;
	}

	public boolean isBorderColorChanged(Color borderColor)
	{
		if ((mBorderColor == null && borderColor != null) ||
			(mBorderColor != null && !mBorderColor.equals(borderColor)))
			return true;
		return false;
	}

	@Override
	public void setBorderColor(Color borderColor)
	{
		if (isBorderColorChanged(borderColor))
		{
			mBorderColor = borderColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "borderColor");
		}
	}

	@Override
	public Color getColor()
	{
		return mColor;
	}

	public boolean isColorChanged(Color color)
	{
		if ((mColor == null && color != null) || (mColor != null && !mColor.equals(color)))
			return true;
		return false;
	}

	@Override
	public void setColor(Color color)
	{
		if (isColorChanged(color))
		{
			mColor = color;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "color");
		}
	}

	@Override
	public Boolean getHidden()
	{
		return mHidden;
	}

	/**
	 * Boolean.FALSE and null are kept apart: changing mHidden from FALSE to null returns true and
	 * fires an event, and generateLine then receives null instead of false.
	 */
	public boolean isHiddenChanged(Boolean hidden)
	{
		if ((mHidden == null && hidden != null) || (mHidden != null && !mHidden.equals(hidden)))
			return true;
		return false;
	}

	@Override
	public void setHidden(Boolean hidden)
	{
		if (isHiddenChanged(hidden))
		{
			mHidden = hidden;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "hidden");
		}
	}

	@Override
	public Boolean getReadonly()
	{
		return mReadonly;
	}

	public boolean isReadonlyChanged(Boolean readonly)
	{
		if ((mReadonly == null && readonly != null) ||
			(mReadonly != null && !mReadonly.equals(readonly)))
			return true;
		return false;
	}

	@Override
	public void setReadonly(Boolean readonly)
	{
		if (isReadonlyChanged(readonly))
		{
			mReadonly = readonly;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "readonly");
		}
	}

	@Override
	public Boolean getPrintable()
	{
		return mPrintable;
	}

	public boolean isPrintableChanged(Boolean printable)
	{
		if ((mPrintable == null && printable != null) ||
			(mPrintable != null && !mPrintable.equals(printable)))
			return true;
		return false;
	}

	@Override
	public void setPrintable(Boolean printable)
	{
		if (isPrintableChanged(printable))
		{
			mPrintable = printable;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "printable");
		}
	}

	@Override
	public FormFieldEvent getOnFocus()
	{
		return mOnFocus;
	}

	public boolean isOnFocusChanged(FormFieldEvent onFocus)
	{
		if ((mOnFocus == null && onFocus != null) || (mOnFocus != null && !mOnFocus.equals(onFocus)))
			return true;
		return false;
	}

	@Override
	public void setOnFocus(FormFieldEvent onFocus)
	{
		if (isOnFocusChanged(onFocus))
		{
			mOnFocus = onFocus;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onFocus");
		}
	}

	@Override
	public FormFieldEvent getOnBlur()
	{
		return mOnBlur;
	}

	public boolean isOnBlurChanged(FormFieldEvent onBlur)
	{
		if ((mOnBlur == null && onBlur != null) || (mOnBlur != null && !mOnBlur.equals(onBlur)))
			return true;
		return false;
	}

	@Override
	public void setOnBlur(FormFieldEvent onBlur)
	{
		if (isOnBlurChanged(onBlur))
		{
			mOnBlur = onBlur;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onBlur");
		}
	}

	@Override
	public FormFieldEvent getOnValidate()
	{
		return mOnValidate;
	}

	public boolean isOnValidateChanged(FormFieldEvent onValidate)
	{
		if ((mOnValidate == null && onValidate != null) ||
			(mOnValidate != null && !mOnValidate.equals(onValidate)))
			return true;
		return false;
	}

	@Override
	public void setOnValidate(FormFieldEvent onValidate)
	{
		if (isOnValidateChanged(onValidate))
		{
			mOnValidate = onValidate;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onValidate");
		}
	}

	@Override
	public FormFieldEvent getOnMousePressed()
	{
		return mOnMousePressed;
	}

	public boolean isOnMousePressedChanged(FormFieldEvent onMousePressed)
	{
		if ((mOnMousePressed == null && onMousePressed != null) ||
			(mOnMousePressed != null && !mOnMousePressed.equals(onMousePressed)))
			return true;
		return false;
	}

	@Override
	public void setOnMousePressed(FormFieldEvent onMousePressed)
	{
		if (isOnMousePressedChanged(onMousePressed))
		{
			mOnMousePressed = onMousePressed;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onMousePressed");
		}
	}

	@Override
	public FormFieldEvent getOnMouseReleased()
	{
		return mOnMouseReleased;
	}

	public boolean isOnMouseReleasedChanged(FormFieldEvent onMouseReleased)
	{
		if ((mOnMouseReleased == null && onMouseReleased != null) ||
			(mOnMouseReleased != null && !mOnMouseReleased.equals(onMouseReleased)))
			return true;
		return false;
	}

	@Override
	public void setOnMouseReleased(FormFieldEvent onMouseReleased)
	{
		if (isOnMouseReleasedChanged(onMouseReleased))
		{
			mOnMouseReleased = onMouseReleased;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onMouseReleased");
		}
	}

	@Override
	public FormFieldEvent getOnModify()
	{
		return mOnModify;
	}

	public boolean isOnModifyChanged(FormFieldEvent onModify)
	{
		if ((mOnModify == null && onModify != null) || (mOnModify != null && !mOnModify.equals(onModify)))
			return true;
		return false;
	}

	@Override
	public void setOnModify(FormFieldEvent onModify)
	{
		if (isOnModifyChanged(onModify))
		{
			mOnModify = onModify;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onModify");
		}
	}

	@Override
	public FormFieldEvent getOnClick()
	{
		return mOnClick;
	}

	public boolean isOnClickChanged(FormFieldEvent onClick)
	{
		if ((mOnClick == null && onClick != null) || (mOnClick != null && !mOnClick.equals(onClick)))
			return true;
		return false;
	}

	@Override
	public void setOnClick(FormFieldEvent onClick)
	{
		if (isOnClickChanged(onClick))
		{
			mOnClick = onClick;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onClick");
		}
	}

	@Override
	public FormFieldEvent getOnFormat()
	{
		return mOnFormat;
	}

	public boolean isOnFormatChanged(FormFieldEvent onFormat)
	{
		if ((mOnFormat == null && onFormat != null) || (mOnFormat != null && !mOnFormat.equals(onFormat)))
			return true;
		return false;
	}

	@Override
	public void setOnFormat(FormFieldEvent onFormat)
	{
		if (isOnFormatChanged(onFormat))
		{
			mOnFormat = onFormat;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onFormat");
		}
	}

	public UnitValue getWidth()
	{
		return mWidth;
	}

	public boolean isWidthChanged(UnitValue width)
	{
		if ((mWidth == null && width != null) || (mWidth != null && !mWidth.equals(width)))
			return true;
		return false;
	}

	public void setWidth(UnitValue width)
	{
		if (isWidthChanged(width))
		{
			mWidth = width;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "width");
		}
	}

	public UnitValue getHeight()
	{
		return mHeight;
	}

	public boolean isHeightChanged(UnitValue height)
	{
		if ((mHeight == null && height != null) || (mHeight != null && !mHeight.equals(height)))
			return true;
		return false;
	}

	public void setHeight(UnitValue height)
	{
		if (isHeightChanged(height))
		{
			mHeight = height;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "height");
		}
	}

	public String getValue()
	{
		return mValue;
	}

	public boolean isValueChanged(String value)
	{
		if ((mValue == null && value != null) || (mValue != null && !mValue.equals(value)))
			return true;
		return false;
	}

	/**
	 * Example: with mValue "Send", calling setValue("Send") does nothing, while setValue(null)
	 * clears it and fires "value".
	 */
	public void setValue(String value)
	{
		if (isValueChanged(value))
		{
			mValue = value;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "value");
		}
	}

	public Color getActiveBackgroundColor()
	{
		return mActiveBackgroundColor;
	}

	public boolean isActiveBackgroundColorChanged(Color activeBackgroundColor)
	{
		if ((mActiveBackgroundColor == null && activeBackgroundColor != null) ||
			(mActiveBackgroundColor != null && !mActiveBackgroundColor.equals(activeBackgroundColor)))
			return true;
		return false;
	}

	public void setActiveBackgroundColor(Color activeBackgroundColor)
	{
		if (isActiveBackgroundColorChanged(activeBackgroundColor))
		{
			mActiveBackgroundColor = activeBackgroundColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "activeBackgroundColor");
		}
	}

	public Color getActiveBorderColor()
	{
		return mActiveBorderColor;
	}

	public boolean isActiveBorderColorChanged(Color activeBorderColor)
	{
		if ((mActiveBorderColor == null && activeBorderColor != null) ||
			(mActiveBorderColor != null && !mActiveBorderColor.equals(activeBorderColor)))
			return true;
		return false;
	}

	public void setActiveBorderColor(Color activeBorderColor)
	{
		if (isActiveBorderColorChanged(activeBorderColor))
		{
			mActiveBorderColor = activeBorderColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "activeBorderColor");
		}
	}

	public Color getActiveColor()
	{
		return mActiveColor;
	}

	public boolean isActiveColorChanged(Color activeColor)
	{
		if ((mActiveColor == null && activeColor != null) ||
			(mActiveColor != null && !mActiveColor.equals(activeColor)))
			return true;
		return false;
	}

	public void setActiveColor(Color activeColor)
	{
		if (isActiveColorChanged(activeColor))
		{
			mActiveColor = activeColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "activeColor");
		}
	}

	public FontInformation getFont()
	{
		return mFont;
	}

	/**
	 * The change test relies on FontInformation.equals, so two distinct but equal font objects are
	 * treated as no change and fire no event.
	 */
	public boolean isFontChanged(FontInformation font)
	{
		if ((mFont == null && font != null) || (mFont != null && !mFont.equals(font)))
			return true;
		return false;
	}

	public void setFont(FontInformation font)
	{
		if (isFontChanged(font))
		{
			mFont = font;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "font");
		}
	}

	public Boolean getTransparent()
	{
		return mTransparent;
	}

	public boolean isTransparentChanged(Boolean transparent)
	{
		if ((mTransparent == null && transparent != null) ||
			(mTransparent != null && !mTransparent.equals(transparent)))
			return true;
		return false;
	}

	public void setTransparent(Boolean transparent)
	{
		if (isTransparentChanged(transparent))
		{
			mTransparent = transparent;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "transparent");
		}
	}

	/**
	 * Every button answers false here, whatever its attribute values.
	 */
	@Override
	boolean isGlobalValue()
	{
		return false;
	}

	/**
	 * Matches the name by exact, case-sensitive comparison against the keys in PROPERTY_NAMES and
	 * passes the getter result through toObject. An unknown name, or a null property, falls
	 * through every test and returns null, since "x".equals(null) is false.
	 */
	@Override
	public Object getPropertyValue(String property)
	{
		if ("x".equals(property))
			return toObject(getX());
		if ("y".equals(property))
			return toObject(getY());
		if ("name".equals(property))
			return toObject(getName());
		if ("alternateName".equals(property))
			return toObject(getAlternateName());
		if ("backgroundColor".equals(property))
			return toObject(getBackgroundColor());
		if ("borderColor".equals(property))
			return toObject(getBorderColor());
		if ("color".equals(property))
			return toObject(getColor());
		if ("hidden".equals(property))
			return toObject(getHidden());
		if ("readonly".equals(property))
			return toObject(getReadonly());
		if ("printable".equals(property))
			return toObject(getPrintable());
		if ("onFocus".equals(property))
			return toObject(getOnFocus());
		if ("onBlur".equals(property))
			return toObject(getOnBlur());
		if ("onValidate".equals(property))
			return toObject(getOnValidate());
		if ("onMousePressed".equals(property))
			return toObject(getOnMousePressed());
		if ("onMouseReleased".equals(property))
			return toObject(getOnMouseReleased());
		if ("onModify".equals(property))
			return toObject(getOnModify());
		if ("onClick".equals(property))
			return toObject(getOnClick());
		if ("onFormat".equals(property))
			return toObject(getOnFormat());
		if ("width".equals(property))
			return toObject(getWidth());
		if ("height".equals(property))
			return toObject(getHeight());
		if ("value".equals(property))
			return toObject(getValue());
		if ("activeBackgroundColor".equals(property))
			return toObject(getActiveBackgroundColor());
		if ("activeBorderColor".equals(property))
			return toObject(getActiveBorderColor());
		if ("activeColor".equals(property))
			return toObject(getActiveColor());
		if ("font".equals(property))
			return toObject(getFont());
		if ("transparent".equals(property))
			return toObject(getTransparent());
		return null;
	}

	/**
	 * Each test is a separate if rather than else-if, but the keys are distinct, so at most one
	 * setter runs per call. The value is cast to the property's class, so a value of another type
	 * throws ClassCastException. Null passes every cast and goes through the setter's change check
	 * to clear the attribute. An unknown name does nothing.
	 */
	@Override
	public void setPropertyValue(String property, Object value)
	{
		if ("x".equals(property))
			setX((UnitValue)value);
		if ("y".equals(property))
			setY((UnitValue)value);
		if ("name".equals(property))
			setName((String)value);
		if ("alternateName".equals(property))
			setAlternateName((String)value);
		if ("backgroundColor".equals(property))
			setBackgroundColor((Color)value);
		if ("borderColor".equals(property))
			setBorderColor((Color)value);
		if ("color".equals(property))
			setColor((Color)value);
		if ("hidden".equals(property))
			setHidden((Boolean)value);
		if ("readonly".equals(property))
			setReadonly((Boolean)value);
		if ("printable".equals(property))
			setPrintable((Boolean)value);
		if ("onFocus".equals(property))
			setOnFocus((FormFieldEvent)value);
		if ("onBlur".equals(property))
			setOnBlur((FormFieldEvent)value);
		if ("onValidate".equals(property))
			setOnValidate((FormFieldEvent)value);
		if ("onMousePressed".equals(property))
			setOnMousePressed((FormFieldEvent)value);
		if ("onMouseReleased".equals(property))
			setOnMouseReleased((FormFieldEvent)value);
		if ("onModify".equals(property))
			setOnModify((FormFieldEvent)value);
		if ("onClick".equals(property))
			setOnClick((FormFieldEvent)value);
		if ("onFormat".equals(property))
			setOnFormat((FormFieldEvent)value);
		if ("width".equals(property))
			setWidth((UnitValue)value);
		if ("height".equals(property))
			setHeight((UnitValue)value);
		if ("value".equals(property))
			setValue((String)value);
		if ("activeBackgroundColor".equals(property))
			setActiveBackgroundColor((Color)value);
		if ("activeBorderColor".equals(property))
			setActiveBorderColor((Color)value);
		if ("activeColor".equals(property))
			setActiveColor((Color)value);
		if ("font".equals(property))
			setFont((FontInformation)value);
		if ("transparent".equals(property))
			setTransparent((Boolean)value);
	}

	/**
	 * The three static arrays are parallel: index i of PROPERTY_NAMES, PROPERTY_CLASSES and
	 * PROPERTY_CATEGORIES describes the same property. Adding or reordering a property means
	 * changing all three, plus the name checks in getPropertyValue and setPropertyValue.
	 */
	static private final String PROPERTY_NAMES[] = {"x", "y", "name", "alternateName", "backgroundColor",
		"borderColor", "color", "hidden", "readonly", "printable", "onFocus", "onBlur", "onValidate",
		"onMousePressed", "onMouseReleased", "onModify", "onClick", "onFormat", "width", "height", "value",
		"activeBackgroundColor", "activeBorderColor", "activeColor", "font", "transparent"};
	static private final String PROPERTY_CATEGORIES[];
	static private final Class PROPERTY_CLASSES[];
	static
	{
		// Categories are assigned by index into an array of 26. For example, indices 18 and 19,
		// width and height, join x and y under "Position size", and index 20, value, is the only
		// "Basic" entry.
		PROPERTY_CATEGORIES = new String[26];
		PROPERTY_CATEGORIES[0] = "Position size";
		PROPERTY_CATEGORIES[1] = "Position size";
		PROPERTY_CATEGORIES[4] = "Appearance";
		PROPERTY_CATEGORIES[5] = "Appearance";
		PROPERTY_CATEGORIES[6] = "Appearance";
		PROPERTY_CATEGORIES[10] = "Events";
		PROPERTY_CATEGORIES[11] = "Events";
		PROPERTY_CATEGORIES[12] = "Events";
		PROPERTY_CATEGORIES[13] = "Events";
		PROPERTY_CATEGORIES[14] = "Events";
		PROPERTY_CATEGORIES[15] = "Events";
		PROPERTY_CATEGORIES[16] = "Events";
		PROPERTY_CATEGORIES[17] = "Events";
		PROPERTY_CATEGORIES[18] = "Position size";
		PROPERTY_CATEGORIES[19] = "Position size";
		PROPERTY_CATEGORIES[20] = "Basic";
		PROPERTY_CATEGORIES[21] = "Appearance";
		PROPERTY_CATEGORIES[22] = "Appearance";
		PROPERTY_CATEGORIES[23] = "Appearance";
		PROPERTY_CATEGORIES[24] = "Appearance";
		PROPERTY_CATEGORIES[25] = "Appearance";
		// Entries follow PROPERTY_NAMES order, and each matches the cast that setPropertyValue
		// applies for that name, e.g. index 24 is FontInformation for "font".
		PROPERTY_CLASSES = new Class[] {
			UnitValue.class,	// x
			UnitValue.class,	// y
			String.class,		// name
			String.class,		// alternateName
			Color.class,		// backgroundColor
			Color.class,		// borderColor
			Color.class,		// color
			Boolean.class,		// hidden
			Boolean.class,		// readonly
			Boolean.class,		// printable
			FormFieldEvent.class,	// onFocus
			FormFieldEvent.class,	// onBlur
			FormFieldEvent.class,	// onValidate
			FormFieldEvent.class,	// onMousePressed
			FormFieldEvent.class,	// onMouseReleased
			FormFieldEvent.class,	// onModify
			FormFieldEvent.class,	// onClick
			FormFieldEvent.class,	// onFormat
			UnitValue.class,// width
			UnitValue.class,// height
			String.class,	// value
			Color.class,	// activeBackgroundColor
			Color.class,	// activeBorderColor
			Color.class,	// activeColor
			FontInformation.class,	// font
			Boolean.class	// transparent
		};
	}

	/**
	 * Returns the shared static array itself, so every instance hands out the same array object.
	 */
	@Override
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	/**
	 * Same shared array for all instances; the class at each index is the type setPropertyValue
	 * expects for the name at that index.
	 */
	@Override
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	/**
	 * Indexed like getPropertyNames, so a caller can pair each name with its category by position.
	 */
	@Override
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
