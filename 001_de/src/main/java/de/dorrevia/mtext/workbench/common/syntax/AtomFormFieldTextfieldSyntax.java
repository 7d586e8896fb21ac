package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.AlignmentOption;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * .FORMFIELD TEXTFIELD
 */
public final class AtomFormFieldTextfieldSyntax
	extends AbstractAtomFormFieldSyntax
	implements IInteractiveAtomFormFieldSyntax, IRequiredAtomFormFieldSyntax
{
	/**
	 * Every property is held as a nullable object, and null means "not given". For the Boolean
	 * fields this makes three states: null, true and false. For x, y, width and height,
	 * generateLine then leaves the key out of the line entirely.
	 */
	private UnitValue 			mX;
	private UnitValue 			mY;
	private String 				mName;
	private String 				mAlternateName;
	private Color 				mBackgroundColor;
	private Color 				mBorderColor;
	private Color 				mColor;
	private Boolean 			mHidden;
	private Boolean 			mReadonly;
	private Boolean 			mPrintable;

	private FormFieldEvent		mOnFocus;
	private FormFieldEvent		mOnBlur;
	private FormFieldEvent		mOnValidate;
	private FormFieldEvent		mOnMousePressed;
	private FormFieldEvent		mOnMouseReleased;
	private FormFieldEvent		mOnModify;
	private FormFieldEvent		mOnClick;
	private FormFieldEvent		mOnFormat;
	
	private String				mEditorValue;
	private ApplyChangesOption	mApplyChanges;

	private String 				mText;
	private UnitValue 			mWidth;
	private UnitValue 			mHeight;
	private Boolean 			mMultiline;
	private Boolean 			mDoNotScroll;
	private Integer				mMaxLength;
	private AlignmentOption 	mAlignment;
	private FontInformation 	mFont;
	private Boolean 			mTransparent;
	private Boolean 			mComb;
	private Boolean 			mRequired;

	
	public AtomFormFieldTextfieldSyntax(ISyntaxElement parent, ISourceSnippet snippet,
							UnitValue x, UnitValue y, String name, String alternateName, Color backgroundColor,
							Color borderColor,
							Color color, Boolean hidden, Boolean readonly, Boolean printable,
							FormFieldEvent onFocus, FormFieldEvent onBlur, FormFieldEvent onValidate,
							FormFieldEvent onMousePressed, FormFieldEvent onMouseReleased,
							FormFieldEvent onModify, FormFieldEvent onClick, FormFieldEvent onFormat,
							String editorValue, ApplyChangesOption applyChanges,
							String text, UnitValue width, UnitValue height, Boolean multiline,
							Boolean doNotScroll, Integer maxLength,
							AlignmentOption alignment, FontInformation font,
							Boolean transparent, Boolean comb, Boolean required)
	{
		// The tag passed to the superclass is the class name with uniqueTagIdent() appended, so
		// every instance is created with its own tag string rather than one shared by all text
		// fields.
		super(parent, snippet, MTextCommand.FORMFIELD, "AtomFormFieldTextfieldSyntax" + uniqueTagIdent());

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
		mEditorValue = editorValue;
		mApplyChanges = applyChanges;
		mText = text;
		mWidth = width;
		mHeight = height;
		mMultiline = multiline;
		mDoNotScroll = doNotScroll;
		mMaxLength = maxLength;
		mAlignment = alignment;
		mFont = font;
		mTransparent = transparent;
		mComb = comb;
        mRequired = required;

		// The constructor only stores the values: it calls neither modified() nor updateSnippet()
		// and fires no events, unlike the setters.
		setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
		// The snippet insertion point and a sort order of 0 are fixed for every text field and
		// cannot be set through the constructor arguments.
		setSortOrder(0);
	}

	/**
	 * @see AbstractAtomFormFieldSyntax#generateLine()
	 */
	String generateLine()
	{
		// No line is produced when the syntax element reports itself empty. Callers get null here,
		// not an empty string.
		if (isEmpty())
			return null;
		
		StringBuffer result = new StringBuffer();
		
		// The line always starts with this keyword pair, and every property that follows brings
		// its own leading space. With x and y set, the line starts ".FORMFIELD TEXTFIELD x="
		// followed by the UnitValue text of x, then " y=" and the UnitValue text of y.
		result.append(".FORMFIELD TEXTFIELD");
		// x, y, width and height bypass appendProperty and are written as the raw
		// UnitValue.toString() text. Their form in the line therefore depends only on UnitValue.
		result.append(mX == null ? "" : " x=" + mX.toString());
		result.append(mY == null ? "" : " y=" + mY.toString());
		// name, alternateName and text use the appendProperty overload that takes the boolean
		// before the key. The colors, flags and events use the one that takes it after the value.
		appendProperty(result, true, "name", mName);
		appendProperty(result, true, "alternateName", mAlternateName);
		// Colors go through formatColor with "" as the second argument before being appended.
		appendProperty(result, "backgroundColor", formatColor(mBackgroundColor, ""), false);
		appendProperty(result, "borderColor", formatColor(mBorderColor, ""), false);
		appendProperty(result, "color", formatColor(mColor, ""), false);
		appendProperty(result, "hidden", mHidden, false);
		appendProperty(result, "readonly", mReadonly, false);
		appendProperty(result, "printable", mPrintable, false);

		// All eight events pass true as the final argument and every other property passes false.
		// Each event is reduced to its toString() text, and null stays null.
		appendProperty(result, "onFocus", mOnFocus == null ? null : mOnFocus.toString(), true);
		// onFormat is written directly after onFocus. This differs from both the field order and
		// PROPERTY_NAMES. The output order is fixed only by the order of these statements, so
		// moving one changes the generated source text.
		appendProperty(result, "onFormat", mOnFormat == null ? null : mOnFormat.toString(), true);
		appendProperty(result, "onBlur", mOnBlur == null ? null : mOnBlur.toString(), true);
		appendProperty(result, "onValidate", mOnValidate == null ? null : mOnValidate.toString(), true);
		appendProperty(result, "onMousePressed", mOnMousePressed == null ? null : mOnMousePressed.toString(), true);
		appendProperty(result, "onMouseReleased", mOnMouseReleased == null ? null : mOnMouseReleased.toString(), true);
		appendProperty(result, "onModify", mOnModify == null ? null : mOnModify.toString(), true);
		appendProperty(result, "onClick", mOnClick == null ? null : mOnClick.toString(), true);

		appendProperty(result, "editorValue", mEditorValue, false);
		appendProperty(result, "applyChanges", mApplyChanges, false);

		// The text is passed through formatLineBreaks before it is appended. A multiline value
		// holding \n separators is therefore not written unchanged.
		appendProperty(result, true, "text", formatLineBreaks(mText));
		result.append(mWidth == null ? "" : " width=" + mWidth.toString());
		result.append(mHeight == null ? "" : " height=" + mHeight.toString());
		appendProperty(result, "multiline", mMultiline, false);
		appendProperty(result, "doNotScroll", mDoNotScroll, false);

		appendProperty(result, "maxLength", mMaxLength, false);

		// Alignment is written as the enum's ordinal and not as its name. Reordering or inserting
		// constants in AlignmentOption changes the number written for existing choices. For
		// example, the constant declared third is written as 2.
		appendProperty(result, "alignment", mAlignment == null ? null : mAlignment.ordinal(), false);
		// The font has its own append helper and is not sent through appendProperty.
		appendPropertyFont(result, "font", mFont);
		appendProperty(result, "transparent", mTransparent, false);
		appendProperty(result, "comb", mComb, false);

        // required is always written last. This matches its position at the end of PROPERTY_NAMES.
        appendProperty(result, "required", mRequired, false);

		return result.toString();
	}
	
	
	/**
	 * x-Position of the formfield.
	 *
	 */
	public UnitValue getX()
	{
		return mX;
	}

	/**
	 * Check whether value would change x.
	 */
	public boolean isXChanged(UnitValue x)
	{
		// This is a null-aware inequality test. Two nulls count as unchanged, and null against any
		// value counts as changed. Otherwise the stored value's equals() decides, so the argument
		// may be null without any risk of an exception.
		if ((mX == null && x != null) || (mX != null && !mX.equals(x)))
			return true;
		else
			return false;
	}

	/**
	 * x-Position of the formfield.
	 *
	 */
	public void setX(UnitValue x)
	{
		// Assigning an equal value does nothing at all: there is no modified() call, no snippet
		// update and no event. The field is assigned before the three calls, so any of them that
		// reads it sees the new value.
		if (isXChanged(x))
		{
			mX = x;
			modified();
			updateSnippet(true);
			// The property name in the event must match the key in PROPERTY_NAMES and
			// getPropertyValue. Listeners can then read the new value back by that name.
			firePropertyChangeEvent(this, this, "x");
		}
	}

	/**
	 * y-Position of the formfield.
	 *
	 */
	public UnitValue getY()
	{
		return mY;
	}

	/**
	 * Check whether value would change y.
	 */
	public boolean isYChanged(UnitValue y)
	{
		if ((mY == null && y != null) || (mY != null && !mY.equals(y)))
			return true;
		else
			return false;
	}

	/**
	 * y-Position of the formfield.
	 *
	 */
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

	/**
	 * The name of the formfield.
	 *
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * Check whether value would change name.
	 */
	public boolean isNameChanged(String name)
	{
		if ((mName == null && name != null) || (mName != null && !mName.equals(name)))
			return true;
		else
			return false;
	}

	/**
	 * The name of the formfield.
	 *
	 */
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

	/**
	 * An alternate field name that will be stored into the generated PDF instead of the name. If the alternate name is not given, the regular name will be stored instead.
	 *
	 */
	public String getAlternateName()
	{
		return mAlternateName;
	}

	/**
	 * Check whether value would change alternateName.
	 */
	public boolean isAlternateNameChanged(String alternateName)
	{
		if ((mAlternateName == null && alternateName != null) || (mAlternateName != null && !mAlternateName.equals(alternateName)))
			return true;
		else
			return false;
	}

	/**
	 * An alternate field name that will be stored into the generated PDF instead of the name. If the alternate name is not given, the regular name will be stored instead.
	 *
	 */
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

	/**
	 * Defines the background color for the form field. Setting this property to rgba(0,0,0,0) defines a transparent background. For the Winansi encoding this is the default, for Unicode the default is non transparent white.
	 *
	 */
	public Color getBackgroundColor()
	{
		return mBackgroundColor;
	}

	/**
	 * Check whether value would change backgroundColor.
	 */
	public boolean isBackgroundColorChanged(Color backgroundColor)
	{
		if ((mBackgroundColor == null && backgroundColor != null) || (mBackgroundColor != null && !mBackgroundColor.equals(backgroundColor)))
			return true;
		else
			return false;
	}

	/**
	 * Defines the background color for the form field. Setting this property to rgba(0,0,0,0) defines a transparent background. For the Winansi encoding this is the default, for Unicode the default is non transparent white.
	 *
	 */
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

	/**
	 * Color of the border drawn around the form field. If unspecified, a black border is drawn.
	 *
	 */
	public Color getBorderColor()
	{
		return mBorderColor;
	}

	/**
	 * Check whether value would change borderColor.
	 */
	public boolean isBorderColorChanged(Color borderColor)
	{
		if ((mBorderColor == null && borderColor != null) || (mBorderColor != null && !mBorderColor.equals(borderColor)))
			return true;
		else
			return false;
	}

	/**
	 * Color of the border drawn around the form field. If unspecified, a black border is drawn.
	 *
	 */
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

	/**
	 * The font color of the formfield text.
	 *
	 */
	public Color getColor()
	{
		return mColor;
	}

	/**
	 * Check whether value would change color.
	 */
	public boolean isColorChanged(Color color)
	{
		if ((mColor == null && color != null) || (mColor != null && !mColor.equals(color)))
			return true;
		else
			return false;
	}

	/**
	 * The font color of the formfield text.
	 *
	 */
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

	/**
	 * Wether the formfield is hidden.
	 *
	 */
	public Boolean getHidden()
	{
		return mHidden;
	}

	/**
	 * This uses the same null-aware test as isXChanged. Boolean.FALSE and null count as different,
	 * so setting false on an unset field marks it modified and adds the key to the line.
	 */
	public boolean isHiddenChanged(Boolean hidden)
	{
		if ((mHidden == null && hidden != null) || (mHidden != null && !mHidden.equals(hidden)))
			return true;
		else
			return false;
	}

	/**
	 * Wether the formfield is hidden.
	 *
	 */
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

	/**
	 * Wether the formfield is write protected.
	 *
	 */
	public Boolean getReadonly()
	{
		return mReadonly;
	}

	/**
	 * This is the same null-aware test: null and false are different values here.
	 */
	public boolean isReadonlyChanged(Boolean readonly)
	{
		if ((mReadonly == null && readonly != null) || (mReadonly != null && !mReadonly.equals(readonly)))
			return true;
		else
			return false;
	}

	/**
	 * Wether the formfield is write protected.
	 *
	 */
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

	/**
	 * Wether the formfield should be printed or not.
	 *
	 */
	public Boolean getPrintable()
	{
		return mPrintable;
	}

	/**
	 * This is the same null-aware test: null and false are different values here.
	 */
	public boolean isPrintableChanged(Boolean printable)
	{
		if ((mPrintable == null && printable != null) || (mPrintable != null && !mPrintable.equals(printable)))
			return true;
		else
			return false;
	}

	/**
	 * Wether the formfield should be printed or not.
	 *
	 */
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

	/**
	 * A javascript that is executed when the widget gets the focus.
	 *
	 */
	public FormFieldEvent getOnFocus()
	{
		return mOnFocus;
	}

	/**
	 * Check whether value would change onFocus.
	 */
	public boolean isOnFocusChanged(FormFieldEvent onFocus)
	{
		if ((mOnFocus == null && onFocus != null) || (mOnFocus != null && !mOnFocus.equals(onFocus)))
			return true;
		else
			return false;
	}

	/**
	 * A javascript that is executed when the widget gets the focus.
	 *
	 */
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

	/**
	 * Invoked when the form field loses focus. If the onBlur function invokes endError() or throws an exception, the form field will keep the focus.
	 *
	 */
	public FormFieldEvent getOnBlur()
	{
		return mOnBlur;
	}

	/**
	 * Check whether value would change onBlur.
	 */
	public boolean isOnBlurChanged(FormFieldEvent onBlur)
	{
		if ((mOnBlur == null && onBlur != null) || (mOnBlur != null && !mOnBlur.equals(onBlur)))
			return true;
		else
			return false;
	}

	/**
	 * Invoked when the form field loses focus. If the onBlur function invokes endError() or throws an exception, the form field will keep the focus.
	 *
	 */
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

	/**
	 * Invoked when the data has been changed by the user.
	 *
	 */
	public FormFieldEvent getOnValidate()
	{
		return mOnValidate;
	}

	/**
	 * Check whether value would change onValidate.
	 */
	public boolean isOnValidateChanged(FormFieldEvent onValidate)
	{
		if ((mOnValidate == null && onValidate != null) || (mOnValidate != null && !mOnValidate.equals(onValidate)))
			return true;
		else
			return false;
	}

	/**
	 * Invoked when the data has been changed by the user.
	 *
	 */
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

	/**
	 * A javascript that is executed when the mouse is pressed.
	 *
	 */
	public FormFieldEvent getOnMousePressed()
	{
		return mOnMousePressed;
	}

	/**
	 * Check whether value would change onMousePressed.
	 */
	public boolean isOnMousePressedChanged(FormFieldEvent onMousePressed)
	{
		if ((mOnMousePressed == null && onMousePressed != null) || (mOnMousePressed != null && !mOnMousePressed.equals(onMousePressed)))
			return true;
		else
			return false;
	}

	/**
	 * A javascript that is executed when the mouse is pressed.
	 *
	 */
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

	/**
	 * A javascript that is executed when the mouse is released.
	 *
	 */
	public FormFieldEvent getOnMouseReleased()
	{
		return mOnMouseReleased;
	}

	/**
	 * Check whether value would change onMouseReleased.
	 */
	public boolean isOnMouseReleasedChanged(FormFieldEvent onMouseReleased)
	{
		if ((mOnMouseReleased == null && onMouseReleased != null) || (mOnMouseReleased != null && !mOnMouseReleased.equals(onMouseReleased)))
			return true;
		else
			return false;
	}

	/**
	 * A javascript that is executed when the mouse is released.
	 *
	 */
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

	/**
	 * Invoked as a user modifies the content of a form field. This is not invoked for programmatically modifications, but for example when the user enters text via keyboard or updates a combobox etc.
	 *
	 */
	public FormFieldEvent getOnModify()
	{
		return mOnModify;
	}

	/**
	 * Check whether value would change onModify.
	 */
	public boolean isOnModifyChanged(FormFieldEvent onModify)
	{
		if ((mOnModify == null && onModify != null) || (mOnModify != null && !mOnModify.equals(onModify)))
			return true;
		else
			return false;
	}

	/**
	 * Invoked as a user modifies the content of a form field. This is not invoked for programmatically modifications, but for example when the user enters text via keyboard or updates a combobox etc.
	 *
	 */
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

	/**
	 * Invoked as a button widget is clicked. The javascript executed in onClick is a more generic action that is executed per click, while onAction events calls another (named) javascript function that is executed only once per click. The distinction between onAction events begins to make sense as sets of buttons should do the same thing. F.e. a group of radio buttons all execute onClick, but a single button may trigger other code then the others.
	 *
	 */
	public FormFieldEvent getOnClick()
	{
		return mOnClick;
	}

	/**
	 * Check whether value would change onClick.
	 */
	public boolean isOnClickChanged(FormFieldEvent onClick)
	{
		if ((mOnClick == null && onClick != null) || (mOnClick != null && !mOnClick.equals(onClick)))
			return true;
		else
			return false;
	}

	/**
	 * Invoked as a button widget is clicked. The javascript executed in onClick is a more generic action that is executed per click, while onAction events calls another (named) javascript function that is executed only once per click. The distinction between onAction events begins to make sense as sets of buttons should do the same thing. F.e. a group of radio buttons all execute onClick, but a single button may trigger other code then the others.
	 *
	 */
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

	/**
	 * Defines the onFormat javascript that is invoked during the rendering of the form field. It could be useful to do some javascript based text formatting, f.e. to put some html-markup around the value.
	 *
	 */
	public FormFieldEvent getOnFormat()
	{
		return mOnFormat;
	}

	/**
	 * Check whether value would change onFormat.
	 */
	public boolean isOnFormatChanged(FormFieldEvent onFormat)
	{
		if ((mOnFormat == null && onFormat != null) || (mOnFormat != null && !mOnFormat.equals(onFormat)))
			return true;
		else
			return false;
	}

	/**
	 * Defines the onFormat javascript that is invoked during the rendering of the form field. It could be useful to do some javascript based text formatting, f.e. to put some html-markup around the value.
	 *
	 */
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

	/**
	 * Defines the text that will be displayed in edit and preview mode, before the user has changed the field value. If not given and the field has a binding, the editor will display the result of the onFormat method call. If the field has no binding and no editorValue is given, the field text itself will be displayed.
	 *
	 */
	public String getEditorValue()
	{
		return mEditorValue;
	}

	/**
	 * Check whether value would change editorValue.
	 */
	public boolean isEditorValueChanged(String editorValue)
	{
		if ((mEditorValue == null && editorValue != null) || (mEditorValue != null && !mEditorValue.equals(editorValue)))
			return true;
		else
			return false;
	}

	/**
	 * Defines the text that will be displayed in edit and preview mode, before the user has changed the field value. If not given and the field has a binding, the editor will display the result of the onFormat method call. If the field has no binding and no editorValue is given, the field text itself will be displayed.
	 *
	 */
	public void setEditorValue(String editorValue)
	{
		if (isEditorValueChanged(editorValue))
		{
			mEditorValue = editorValue;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "editorValue");
		}
	}

	/**
	 * Defines, if the 'onValidate' or 'onModify' actions of a field must be executed immediately after each change, or if they must be called only if the field looses the focus. If not specifed, the value 'blur' is assumed.
	 *
	 */
	public ApplyChangesOption getApplyChanges()
	{
		return mApplyChanges;
	}

	/**
	 * Check whether value would change applyChanges.
	 */
	public boolean isApplyChangesChanged(ApplyChangesOption applyChanges)
	{
		if ((mApplyChanges == null && applyChanges != null) || (mApplyChanges != null && !mApplyChanges.equals(applyChanges)))
			return true;
		else
			return false;
	}

	/**
	 * Defines, if the 'onValidate' or 'onModify' actions of a field must be executed immediately after each change, or if they must be called only if the field looses the focus. If not specifed, the value 'blur' is assumed.
	 *
	 */
	public void setApplyChanges(ApplyChangesOption applyChanges)
	{
		if (isApplyChangesChanged(applyChanges))
		{
			mApplyChanges = applyChanges;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "applyChanges");
		}
	}

	/**
	 * If formfield is no textfield of if it is a multiline textfield the text property defines the content of the widget. For a multiline field, the lines are separated by \n.
	 *
	 */
	public String getText()
	{
		return mText;
	}

	/**
	 * Check whether value would change text.
	 */
	public boolean isTextChanged(String text)
	{
		if ((mText == null && text != null) || (mText != null && !mText.equals(text)))
			return true;
		else
			return false;
	}

	/**
	 * If formfield is no textfield of if it is a multiline textfield the text property defines the content of the widget. For a multiline field, the lines are separated by \n.
	 *
	 */
	public void setText(String text)
	{
		if (isTextChanged(text))
		{
			mText = text;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "text");
		}
	}

	/**
	 * Width of the bounding box of the formfield.
	 *
	 */
	public UnitValue getWidth()
	{
		return mWidth;
	}

	/**
	 * Check whether value would change width.
	 */
	public boolean isWidthChanged(UnitValue width)
	{
		if ((mWidth == null && width != null) || (mWidth != null && !mWidth.equals(width)))
			return true;
		else
			return false;
	}

	/**
	 * Width of the bounding box of the formfield.
	 *
	 */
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

	/**
	 * Height of the bounding box of the formfield.
	 *
	 */
	public UnitValue getHeight()
	{
		return mHeight;
	}

	/**
	 * Check whether value would change height.
	 */
	public boolean isHeightChanged(UnitValue height)
	{
		if ((mHeight == null && height != null) || (mHeight != null && !mHeight.equals(height)))
			return true;
		else
			return false;
	}

	/**
	 * Height of the bounding box of the formfield.
	 *
	 */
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

	/**
	 * If true, a mulitline textfield will be created.
	 *
	 */
	public Boolean getMultiline()
	{
		return mMultiline;
	}

	/**
	 * This is the same null-aware test: null and false are different values here.
	 */
	public boolean isMultilineChanged(Boolean multiline)
	{
		if ((mMultiline == null && multiline != null) || (mMultiline != null && !mMultiline.equals(multiline)))
			return true;
		else
			return false;
	}

	/**
	 * If true, a mulitline textfield will be created.
	 *
	 */
	public void setMultiline(Boolean multiline)
	{
		if (isMultilineChanged(multiline))
		{
			mMultiline = multiline;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "multiline");
		}
	}

	/**
	 * If set to true and the text is longer than the formfield's width, the text will not scroll when the user tries to enter a character at the end of the visible range of the field. So a single click on the right side of a text that is too long will not result in the text moving to the left out of the visible range.
	 *
	 */
	public Boolean getDoNotScroll()
	{
		return mDoNotScroll;
	}

	/**
	 * This is the same null-aware test: null and false are different values here.
	 */
	public boolean isDoNotScrollChanged(Boolean doNotScroll)
	{
		if ((mDoNotScroll == null && doNotScroll != null) || (mDoNotScroll != null && !mDoNotScroll.equals(doNotScroll)))
			return true;
		else
			return false;
	}

	/**
	 * If set to true and the text is longer than the formfield's width, the text will not scroll when the user tries to enter a character at the end of the visible range of the field. So a single click on the right side of a text that is too long will not result in the text moving to the left out of the visible range.
	 *
	 */
	public void setDoNotScroll(Boolean doNotScroll)
	{
		if (isDoNotScrollChanged(doNotScroll))
		{
			mDoNotScroll = doNotScroll;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "doNotScroll");
		}
	}

	/**
	 * The maximum string length that the a text field can hold.
	 *
	 */
	public Integer getMaxLength()
	{
		return mMaxLength;
	}

	/**
	 * Check whether value would change maxLength.
	 */
	public boolean isMaxLengthChanged(Integer maxLength)
	{
		// Integer values are compared with equals(), not ==, so two equal boxed values count as
		// unchanged even when they are separate objects.
		if ((mMaxLength == null && maxLength != null) || (mMaxLength != null && !mMaxLength.equals(maxLength)))
			return true;
		else
			return false;
	}

	/**
	 * The maximum string length that the a text field can hold.
	 *
	 */
	public void setMaxLength(Integer maxLength)
	{
		if (isMaxLengthChanged(maxLength))
		{
			mMaxLength = maxLength;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "maxLength");
		}
	}

	/**
	 * Defines the alignment of the text within the form field area.
	 *
	 */
	public AlignmentOption getAlignment()
	{
		return mAlignment;
	}

	/**
	 * Check whether value would change alignment.
	 */
	public boolean isAlignmentChanged(AlignmentOption alignment)
	{
		// Enum constants are compared with equals(), which is identity for enums. Null is handled
		// by the first clause.
		if ((mAlignment == null && alignment != null) || (mAlignment != null && !mAlignment.equals(alignment)))
			return true;
		else
			return false;
	}

	/**
	 * Defines the alignment of the text within the form field area.
	 *
	 */
	public void setAlignment(AlignmentOption alignment)
	{
		if (isAlignmentChanged(alignment))
		{
			mAlignment = alignment;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "alignment");
		}
	}

	/**
	 * Allows to change the font and the style of the form field.
	 *
	 */
	public FontInformation getFont()
	{
		return mFont;
	}

	/**
	 * Check whether value would change font.
	 */
	public boolean isFontChanged(FontInformation font)
	{
		if ((mFont == null && font != null) || (mFont != null && !mFont.equals(font)))
			return true;
		else
			return false;
	}

	/**
	 * Allows to change the font and the style of the form field.
	 *
	 */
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

	/**
	 * If true, the form field will be transparent.
	 *
	 */
	public Boolean getTransparent()
	{
		return mTransparent;
	}

	/**
	 * This is the same null-aware test: null and false are different values here.
	 */
	public boolean isTransparentChanged(Boolean transparent)
	{
		if ((mTransparent == null && transparent != null) || (mTransparent != null && !mTransparent.equals(transparent)))
			return true;
		else
			return false;
	}

	/**
	 * If true, the form field will be transparent.
	 *
	 */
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
	 * If true, the text of this multiline textfield is comb formatted and every character will be in its own box of the comb. This property has no effect for singleline textfields, it is ignored.
	 *
	 */
	public Boolean getComb()
	{
		return mComb;
	}

	/**
	 * This is the same null-aware test: null and false are different values here.
	 */
	public boolean isCombChanged(Boolean comb)
	{
		if ((mComb == null && comb != null) || (mComb != null && !mComb.equals(comb)))
			return true;
		else
			return false;
	}

	/**
	 * If true, the text of this multiline textfield is comb formatted and every character will be in its own box of the comb. This property has no effect for singleline textfields, it is ignored.
	 *
	 */
	public void setComb(Boolean comb)
	{
		if (isCombChanged(comb))
		{
			mComb = comb;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "comb");
		}
	}
	
	/**
	 * Wether the formfield is required. If a required formfield is not set or empty during rendering, an exception will occur. For buttons, each radiobutton must have a set, empty value!
	 *
	 */
	public Boolean getRequired()
	{
		return mRequired;
	}

	/**
	 * This is the same null-aware test: null and false are different values here.
	 */
	public boolean isRequiredChanged(Boolean required)
	{
		if ((mRequired == null && required != null) || (mRequired != null && !mRequired.equals(required)))
			return true;
		else
			return false;
	}

	/**
	 * Wether the formfield is required. If a required formfield is not set or empty during rendering, an exception will occur. For buttons, each radiobutton must have a set, empty value!
	 *
	 */
	public void setRequired(Boolean required)
	{
		if (isRequiredChanged(required))
		{
			mRequired = required;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "required");
		}
	}
	

	/**
	 * A text field always reports false here, whatever its property values are.
	 */
	boolean isGlobalValue()
	{
		return false;
	}

	/**
	 * Property names are matched exactly, and case matters. An unknown name returns null, and so
	 * does a known property whose value is unset. Callers cannot tell the two cases apart from the
	 * result alone.
	 */
	public Object getPropertyValue(String propertyName)
	{
		if ("x".equals(propertyName))
			return toObject(getX());
		if ("y".equals(propertyName))
			return toObject(getY());
		if ("name".equals(propertyName))
			return toObject(getName());
		if ("alternateName".equals(propertyName))
			return toObject(getAlternateName());
		if ("backgroundColor".equals(propertyName))
			return toObject(getBackgroundColor());
		if ("borderColor".equals(propertyName))
			return toObject(getBorderColor());
		if ("color".equals(propertyName))
			return toObject(getColor());
		if ("hidden".equals(propertyName))
			return toObject(getHidden());
		if ("readonly".equals(propertyName))
			return toObject(getReadonly());
		if ("printable".equals(propertyName))
			return toObject(getPrintable());
		if ("onFocus".equals(propertyName))
			return toObject(getOnFocus());
		if ("onBlur".equals(propertyName))
			return toObject(getOnBlur());
		if ("onValidate".equals(propertyName))
			return toObject(getOnValidate());
		if ("onMousePressed".equals(propertyName))
			return toObject(getOnMousePressed());
		if ("onMouseReleased".equals(propertyName))
			return toObject(getOnMouseReleased());
		if ("onModify".equals(propertyName))
			return toObject(getOnModify());
		if ("onClick".equals(propertyName))
			return toObject(getOnClick());
		if ("onFormat".equals(propertyName))
			return toObject(getOnFormat());
		if ("editorValue".equals(propertyName))
			return toObject(getEditorValue());
		if ("applyChanges".equals(propertyName))
			return toObject(getApplyChanges());
		if ("text".equals(propertyName))
			return toObject(getText());
		if ("width".equals(propertyName))
			return toObject(getWidth());
		if ("height".equals(propertyName))
			return toObject(getHeight());
		if ("multiline".equals(propertyName))
			return toObject(getMultiline());
		if ("doNotScroll".equals(propertyName))
			return toObject(getDoNotScroll());
		if ("maxLength".equals(propertyName))
			return toObject(getMaxLength());
		if ("alignment".equals(propertyName))
			return toObject(getAlignment());
		if ("font".equals(propertyName))
			return toObject(getFont());
		if ("transparent".equals(propertyName))
			return toObject(getTransparent());
		if ("comb".equals(propertyName))
			return toObject(getComb());
		if ("required".equals(propertyName))
			return toObject(getRequired());
		
		// Reached only when the name matches none of the 31 keys listed above.
		return null;
	}
	
	/**
	 * Each matching name is routed to its setter, so the change check, snippet update and event
	 * all apply here as well. An unknown name is silently ignored. A null value passes every cast
	 * and clears the property. A value of the wrong type throws ClassCastException before the
	 * field is touched. The checks are separate ifs, but since the names are distinct, at most one
	 * setter runs.
	 */
	public void setPropertyValue(String propertyName, Object value)
	{
		if ("x".equals(propertyName))
			setX((UnitValue)value);
		if ("y".equals(propertyName))
			setY((UnitValue)value);
		if ("name".equals(propertyName))
			setName((String)value);
		if ("alternateName".equals(propertyName))
			setAlternateName((String)value);
		if ("backgroundColor".equals(propertyName))
			setBackgroundColor((Color)value);
		if ("borderColor".equals(propertyName))
			setBorderColor((Color)value);
		if ("color".equals(propertyName))
			setColor((Color)value);
		if ("hidden".equals(propertyName))
			setHidden((Boolean)value);
		if ("readonly".equals(propertyName))
			setReadonly((Boolean)value);
		if ("printable".equals(propertyName))
			setPrintable((Boolean)value);
		if ("onFocus".equals(propertyName))
			setOnFocus((FormFieldEvent)value);
		if ("onBlur".equals(propertyName))
			setOnBlur((FormFieldEvent)value);
		if ("onValidate".equals(propertyName))
			setOnValidate((FormFieldEvent)value);
		if ("onMousePressed".equals(propertyName))
			setOnMousePressed((FormFieldEvent)value);
		if ("onMouseReleased".equals(propertyName))
			setOnMouseReleased((FormFieldEvent)value);
		if ("onModify".equals(propertyName))
			setOnModify((FormFieldEvent)value);
		if ("onClick".equals(propertyName))
			setOnClick((FormFieldEvent)value);
		if ("onFormat".equals(propertyName))
			setOnFormat((FormFieldEvent)value);
		if ("editorValue".equals(propertyName))
			setEditorValue((String)value);
		if ("applyChanges".equals(propertyName))
			setApplyChanges((ApplyChangesOption)value);
		if ("text".equals(propertyName))
			setText((String)value);
		if ("width".equals(propertyName))
			setWidth((UnitValue)value);
		if ("height".equals(propertyName))
			setHeight((UnitValue)value);
		if ("multiline".equals(propertyName))
			setMultiline((Boolean)value);
		if ("doNotScroll".equals(propertyName))
			setDoNotScroll((Boolean)value);
		if ("maxLength".equals(propertyName))
			setMaxLength((Integer)value);
		if ("alignment".equals(propertyName))
			setAlignment((AlignmentOption)value);
		if ("font".equals(propertyName))
			setFont((FontInformation)value);
		if ("transparent".equals(propertyName))
			setTransparent((Boolean)value);
		if ("comb".equals(propertyName))
			setComb((Boolean)value);
		if ("required".equals(propertyName))
			setRequired((Boolean)value);
	}

	
	/**
	 * PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES are parallel arrays of 31 entries
	 * each, and index i in all three describes the same property. For example, index 27 is "font",
	 * in the "Appearance" category, with FontInformation.class. Adding, removing or moving an
	 * entry in one array requires the same change in the other two, plus a branch in
	 * getPropertyValue and setPropertyValue.
	 */
	private static final String[] PROPERTY_NAMES = new String[]
		{
			"x",
			"y",
			"name",
			"alternateName",
			"backgroundColor",
			"borderColor",
			"color",
			"hidden",
			"readonly",
			"printable",
			"onFocus",
			"onBlur",
			"onValidate",
			"onMousePressed",
			"onMouseReleased",
			"onModify",
			"onClick",
			"onFormat",
			"editorValue",
			"applyChanges",
			"text",
			"width",
			"height",
			"multiline",
			"doNotScroll",
			"maxLength",
			"alignment",
			"font",
			"transparent",
			"comb",
			"required",
		};
	
	/**
	 * This returns the static array itself, in the order declared above.
	 */
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}
	
	/**
	 * A null entry means the property has no category. Eleven of the 31 properties have none,
	 * among them name, alternateName, hidden and text. Only required is in "Basic".
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[]
		{
			"Position size",
			"Position size",
			null,
			null,
			"Appearance",
			"Appearance",
			"Appearance",
			null,
			null,
			null,
			"Events",
			"Events",
			"Events",
			"Events",
			"Events",
			"Events",
			"Events",
			"Events",
			"Editor interactivity",
			"Editor interactivity",
			null,
			"Position size",
			"Position size",
			null,
			null,
			null,
			null,
			"Appearance",
			"Appearance",
			null,
			"Basic",
		};
	
	/**
	 * This returns the static array itself. Its indices line up with getPropertyNames().
	 */
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
	
	/**
	 * Each class here is the type that setPropertyValue casts to for the same index. A mismatch
	 * would make setPropertyValue throw ClassCastException for values of the listed type.
	 */
	private static final Class[] PROPERTY_CLASSES = new Class[]
		{
			UnitValue.class,
			UnitValue.class,
			String.class,
			String.class,
			Color.class,
			Color.class,
			Color.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
			FormFieldEvent.class,
			FormFieldEvent.class,
			FormFieldEvent.class,
			FormFieldEvent.class,
			FormFieldEvent.class,
			FormFieldEvent.class,
			FormFieldEvent.class,
			FormFieldEvent.class,
			String.class,
			ApplyChangesOption.class,
			String.class,
			UnitValue.class,
			UnitValue.class,
			Boolean.class,
			Boolean.class,
			Integer.class,
			AlignmentOption.class,
			FontInformation.class,
			Boolean.class,
			Boolean.class,
			Boolean.class,
		};
	
	/**
	 * This returns the static array itself. Its indices line up with getPropertyNames().
	 */
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}
	
}
