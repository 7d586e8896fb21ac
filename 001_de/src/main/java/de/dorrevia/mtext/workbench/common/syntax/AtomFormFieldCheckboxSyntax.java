/*
 * Models one checkbox form-field command (MTextCommand.FORMFIELD) as an editable syntax element
 * that holds 23 optional properties and renders them as a single ".FORMFIELD CHECKBOX" source
 * line. Each property has a getter, a null-safe change test and a setter. The setter acts only on
 * a real change: it stores the value, calls modified(), calls updateSnippet(true) and fires a
 * property-change event named after the property. generateLine reads the current fields to build
 * the line, and getPropertyValue and setPropertyValue route a property name string to those same
 * accessors. Three parallel static arrays give each property's name, category and value class by
 * index, for callers that walk the properties generically.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

public final class AtomFormFieldCheckboxSyntax
        extends AbstractAtomFormFieldSyntax
        implements IInteractiveAtomFormFieldSyntax, IRequiredAtomFormFieldSyntax
{
    /**
     * Every field may hold null. The constructor stores nulls as given, and each change test
     * treats null as a value distinct from any non-null one.
     */
    private UnitValue mX;
    private UnitValue mY;
    private String mName;
    private String mAlternateName;
    private Color mBackgroundColor;
    private Color mBorderColor;
    private Color mColor;
    /**
     * Boolean rather than boolean allows three states: null, TRUE and FALSE. isHiddenChanged and
     * its siblings tell all three apart.
     */
    private Boolean mHidden;
    private Boolean mReadonly;
    private Boolean mPrintable;
    /**
     * Events are kept as FormFieldEvent objects and become text through toString() only inside
     * generateLine. Change detection compares them with FormFieldEvent.equals.
     */
    private FormFieldEvent mOnFocus;
    private FormFieldEvent mOnBlur;
    private FormFieldEvent mOnValidate;
    private FormFieldEvent mOnMousePressed;
    private FormFieldEvent mOnMouseReleased;
    private FormFieldEvent mOnModify;
    private FormFieldEvent mOnClick;
    private FormFieldEvent mOnFormat;
    private String mEditorValue;
    private ApplyChangesOption mApplyChanges;
    /**
     * The checked state is a String, not a Boolean, and is compared with case-sensitive
     * String.equals. Changing "true" to "TRUE" therefore counts as a change and is written out as
     * given.
     */
    private String mChecked;
    private UnitValue mSize;
    private Boolean mRequired;

    /**
     * The parameters come in exactly the order of PROPERTY_NAMES. Several neighbours share a type
     * (x and y, the three colors, the eight events), so swapping two of them still compiles but
     * silently stores each value in the wrong property.
     */
    public AtomFormFieldCheckboxSyntax(ISyntaxElement parent, ISourceSnippet snippet, UnitValue x, UnitValue y, String name, String alternateName, Color backgroundColor, Color borderColor, Color color, Boolean hidden, Boolean readonly, Boolean printable, FormFieldEvent onFocus, FormFieldEvent onBlur, FormFieldEvent onValidate, FormFieldEvent onMousePressed, FormFieldEvent onMouseReleased, FormFieldEvent onModify, FormFieldEvent onClick, FormFieldEvent onFormat, String editorValue, ApplyChangesOption applyChanges, String checked, UnitValue size, Boolean required)
    {
        // The command is fixed to FORMFIELD. The tag identifier is the literal class name followed
        // by whatever uniqueTagIdent() returns for this instance.
        super(parent, snippet, MTextCommand.FORMFIELD, "AtomFormFieldCheckboxSyntax" + uniqueTagIdent());
        // Fields are assigned directly, with no change test, no modified() or updateSnippet call
        // and no property-change event. Building the object is not reported to listeners the way a
        // setter call is.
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
        mChecked = checked;
        mSize = size;
        mRequired = required;

        // Insertion point and sort order are set after all fields are stored, through the
        // inherited setters. Every checkbox element starts at SNIPPET_BOTTOM with sort order 0.
        setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
        setSortOrder(0);
    }

    /**
     * Builds the source line from the current field values only, so it reflects every setter call
     * made so far. When isEmpty() reports true it returns null instead of a line, and callers must
     * handle that null.
     */
    String generateLine()
    {
        // The empty check runs before any text is built, so an empty element never yields even the
        // bare ".FORMFIELD CHECKBOX" prefix.
        if(isEmpty())
        {
            return null;
        }
        StringBuffer result = new StringBuffer();
        // The command keyword and field type always come first. Every later piece is appended
        // after them with its own leading space.
        result.append(".FORMFIELD CHECKBOX");
        // Position values bypass appendProperty and are written inline, only when non-null. If
        // mX.toString() yields T, the text " x=T" is appended; a null mX adds nothing.
        result.append(mX == null ? "" : " x=" + mX.toString());
        result.append(mY == null ? "" : " y=" + mY.toString());
        // Name and alternateName use the appendProperty overload that takes a leading boolean,
        // unlike the colors, flags and events below, which pass their boolean last.
        appendProperty(result, true, "name", mName);
        appendProperty(result, true, "alternateName", mAlternateName);
        // Each color passes through formatColor with "" as its second argument, and the formatted
        // result, not the Color object, is handed to appendProperty.
        appendProperty(result, "backgroundColor", formatColor(mBackgroundColor, ""), false);
        appendProperty(result, "borderColor", formatColor(mBorderColor, ""), false);
        appendProperty(result, "color", formatColor(mColor, ""), false);
        appendProperty(result, "hidden", mHidden, false);
        appendProperty(result, "readonly", mReadonly, false);
        appendProperty(result, "printable", mPrintable, false);
        // Each event is null-guarded before toString() so an unset event passes null instead of
        // throwing. The emission order puts onFormat right after onFocus, which differs from the
        // PROPERTY_NAMES order, so the line order is fixed here and not taken from the arrays.
        appendProperty(result, "onFocus", (mOnFocus == null ? null : mOnFocus.toString()), true);
        appendProperty(result, "onFormat", (mOnFormat == null ? null : mOnFormat.toString()), true);
        appendProperty(result, "onBlur", (mOnBlur == null ? null : mOnBlur.toString()), true);
        appendProperty(result, "onValidate", (mOnValidate == null ? null : mOnValidate.toString()), true);
        appendProperty(result, "onMousePressed", (mOnMousePressed == null ? null : mOnMousePressed.toString()), true);
        appendProperty(result, "onMouseReleased", (mOnMouseReleased == null ? null : mOnMouseReleased.toString()), true);
        appendProperty(result, "onModify", (mOnModify == null ? null : mOnModify.toString()), true);
        appendProperty(result, "onClick", (mOnClick == null ? null : mOnClick.toString()), true);
        // editorValue, applyChanges and checked are passed as stored, without conversion, with the
        // trailing flag false, as for the Boolean flags above.
        appendProperty(result, "editorValue", mEditorValue, false);
        appendProperty(result, "applyChanges", mApplyChanges, false);
        appendProperty(result, "checked", mChecked, false);
        // Size is written inline like x and y, as " size=" plus mSize.toString(), and only when
        // mSize is non-null.
        result.append(mSize== null ? "" : " size=" + mSize.toString());
        // The required flag is always the last property appended, after size.
        appendProperty(result, "required", mRequired, false);

        return result.toString();
    }

    public UnitValue getX()
    {
        return mX;
    }

    /**
     * Null-safe inequality test. Tracing it: a null field with a null argument gives false; a null
     * field with a non-null argument gives true; a non-null field with a null argument gives true,
     * because equals(null) is false. Two values that are equal give false. The setter relies on
     * this false result to skip all of its side effects.
     */
    public boolean isXChanged(UnitValue x)
    {
        if((mX == null && x != null) || (mX != null && !mX.equals(x)))
        {
            return true;
        }
        return false;
    }

    /**
     * Runs its side effects only when isXChanged is true. The field is assigned first, then
     * modified(), then updateSnippet(true), then the "x" event. Listeners reacting to the event
     * therefore read the new value through getX. Setting the value it already holds does nothing
     * at all.
     */
    public void setX(UnitValue x)
    {
        if(isXChanged(x))
        {
            mX = x;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "x");
        }
    }

    public UnitValue getY()
    {
        return mY;
    }

    /**
     * Same null-safe rule as isXChanged, applied to the vertical position.
     */
    public boolean isYChanged(UnitValue y)
    {
        if((mY == null && y != null) || (mY != null && !mY.equals(y)))
        {
            return true;
        }
        return false;
    }

    /**
     * Side-effect order matches setX; the event carries the name "y", which must match the
     * PROPERTY_NAMES entry.
     */
    public void setY(UnitValue y)
    {
        if(isYChanged(y))
        {
            mY = y;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "y");
        }
    }

    public String getName()
    {
        return mName;
    }

    /**
     * String.equals is case-sensitive, so renaming "Box" to "box" counts as a change. An empty
     * string also differs from null, so "" replacing null triggers the full update.
     */
    public boolean isNameChanged(String name)
    {
        if((mName == null && name != null) || (mName != null && !mName.equals(name)))
        {
            return true;
        }
        return false;
    }

    /**
     * A rename changes generateLine output, so updateSnippet(true) runs before listeners are told
     * "name".
     */
    public void setName(String name)
    {
        if(isNameChanged(name))
        {
            mName = name;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "name");
        }
    }

    public String getAlternateName()
    {
        return mAlternateName;
    }

    /**
     * Alternate name follows the same null-safe, case-sensitive string comparison as the name.
     */
    public boolean isAlternateNameChanged(String alternateName)
    {
        if((mAlternateName == null && alternateName != null) || (mAlternateName != null && !mAlternateName.equals(alternateName)))
        {
            return true;
        }
        return false;
    }

    public void setAlternateName(String alternateName)
    {
        if(isAlternateNameChanged(alternateName))
        {
            mAlternateName = alternateName;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "alternateName");
        }
    }

    public Color getBackgroundColor()
    {
        return mBackgroundColor;
    }

    /**
     * Colors count as equal when Color.equals says so, so whatever that method compares decides
     * whether a repaint-triggering update happens.
     */
    public boolean isBackgroundColorChanged(Color backgroundColor)
    {
        if((mBackgroundColor == null && backgroundColor != null) || (mBackgroundColor != null && !mBackgroundColor.equals(backgroundColor)))
        {
            return true;
        }
        return false;
    }

    public void setBackgroundColor(Color backgroundColor)
    {
        if(isBackgroundColorChanged(backgroundColor))
        {
            mBackgroundColor = backgroundColor;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "backgroundColor");
        }
    }

    public Color getBorderColor()
    {
        return mBorderColor;
    }

    public boolean isBorderColorChanged(Color borderColor)
    {
        if((mBorderColor == null && borderColor != null) || (mBorderColor != null && !mBorderColor.equals(borderColor)))
        {
            return true;
        }
        return false;
    }

    /**
     * Border color uses the same store, modified, updateSnippet, event sequence under the key
     * "borderColor".
     */
    public void setBorderColor(Color borderColor)
    {
        if(isBorderColorChanged(borderColor))
        {
            mBorderColor = borderColor;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "borderColor");
        }
    }

    public Color getColor()
    {
        return mColor;
    }

    /**
     * Applies the same rule to the foreground color field mColor.
     */
    public boolean isColorChanged(Color color)
    {
        if((mColor == null && color != null) || (mColor != null && !mColor.equals(color)))
        {
            return true;
        }
        return false;
    }

    public void setColor(Color color)
    {
        if(isColorChanged(color))
        {
            mColor = color;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "color");
        }
    }

    public Boolean getHidden()
    {
        return mHidden;
    }

    /**
     * Boolean.equals compares the wrapped values. Going from null to FALSE is a change, while
     * FALSE to a separate FALSE instance is not.
     */
    public boolean isHiddenChanged(Boolean hidden)
    {
        if((mHidden == null && hidden != null) || (mHidden != null && !mHidden.equals(hidden)))
        {
            return true;
        }
        return false;
    }

    public void setHidden(Boolean hidden)
    {
        if(isHiddenChanged(hidden))
        {
            mHidden = hidden;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "hidden");
        }
    }

    public Boolean getReadonly()
    {
        return mReadonly;
    }

    /**
     * Readonly uses the same three-state comparison as hidden.
     */
    public boolean isReadonlyChanged(Boolean readonly)
    {
        if((mReadonly == null && readonly != null) || (mReadonly != null && !mReadonly.equals(readonly)))
        {
            return true;
        }
        return false;
    }

    public void setReadonly(Boolean readonly)
    {
        if(isReadonlyChanged(readonly))
        {
            mReadonly = readonly;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "readonly");
        }
    }

    public Boolean getPrintable()
    {
        return mPrintable;
    }

    /**
     * Printable uses the same three-state comparison as hidden.
     */
    public boolean isPrintableChanged(Boolean printable)
    {
        if((mPrintable == null && printable != null) || (mPrintable != null && !mPrintable.equals(printable)))
        {
            return true;
        }
        return false;
    }

    public void setPrintable(Boolean printable)
    {
        if(isPrintableChanged(printable))
        {
            mPrintable = printable;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "printable");
        }
    }

    public FormFieldEvent getOnFocus()
    {
        return mOnFocus;
    }

    /**
     * Whether an event counts as changed depends on FormFieldEvent.equals. If that class does not
     * override equals, only the very same instance counts as unchanged.
     */
    public boolean isOnFocusChanged(FormFieldEvent onFocus)
    {
        if((mOnFocus == null && onFocus != null) || (mOnFocus != null && !mOnFocus.equals(onFocus)))
        {
            return true;
        }
        return false;
    }

    public void setOnFocus(FormFieldEvent onFocus)
    {
        if(isOnFocusChanged(onFocus))
        {
            mOnFocus = onFocus;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onFocus");
        }
    }

    public FormFieldEvent getOnBlur()
    {
        return mOnBlur;
    }

    public boolean isOnBlurChanged(FormFieldEvent onBlur)
    {
        if((mOnBlur == null && onBlur != null) || (mOnBlur != null && !mOnBlur.equals(onBlur)))
        {
            return true;
        }
        return false;
    }

    public void setOnBlur(FormFieldEvent onBlur)
    {
        if(isOnBlurChanged(onBlur))
        {
            mOnBlur = onBlur;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onBlur");
        }
    }

    public FormFieldEvent getOnValidate()
    {
        return mOnValidate;
    }

    public boolean isOnValidateChanged(FormFieldEvent onValidate)
    {
        if((mOnValidate == null && onValidate != null) || (mOnValidate != null && !mOnValidate.equals(onValidate)))
        {
            return true;
        }
        return false;
    }

    /**
     * The validation event follows the same pattern; the fired name "onValidate" must stay in step
     * with PROPERTY_NAMES and getPropertyValue.
     */
    public void setOnValidate(FormFieldEvent onValidate)
    {
        if(isOnValidateChanged(onValidate))
        {
            mOnValidate = onValidate;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onValidate");
        }
    }

    public FormFieldEvent getOnMousePressed()
    {
        return mOnMousePressed;
    }

    public boolean isOnMousePressedChanged(FormFieldEvent onMousePressed)
    {
        if((mOnMousePressed == null && onMousePressed != null) || (mOnMousePressed != null && !mOnMousePressed.equals(onMousePressed)))
        {
            return true;
        }
        return false;
    }

    public void setOnMousePressed(FormFieldEvent onMousePressed)
    {
        if(isOnMousePressedChanged(onMousePressed))
        {
            mOnMousePressed = onMousePressed;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onMousePressed");
        }
    }

    public FormFieldEvent getOnMouseReleased()
    {
        return mOnMouseReleased;
    }

    public boolean isOnMouseReleasedChanged(FormFieldEvent onMouseReleased)
    {
        if((mOnMouseReleased == null && onMouseReleased != null) || (mOnMouseReleased != null && !mOnMouseReleased.equals(onMouseReleased)))
        {
            return true;
        }
        return false;
    }

    public void setOnMouseReleased(FormFieldEvent onMouseReleased)
    {
        if(isOnMouseReleasedChanged(onMouseReleased))
        {
            mOnMouseReleased = onMouseReleased;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onMouseReleased");
        }
    }

    public FormFieldEvent getOnModify()
    {
        return mOnModify;
    }

    public boolean isOnModifyChanged(FormFieldEvent onModify)
    {
        if((mOnModify == null && onModify != null) || (mOnModify != null && !mOnModify.equals(onModify)))
        {
            return true;
        }
        return false;
    }

    public void setOnModify(FormFieldEvent onModify)
    {
        if(isOnModifyChanged(onModify))
        {
            mOnModify = onModify;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onModify");
        }
    }

    public FormFieldEvent getOnClick()
    {
        return mOnClick;
    }

    public boolean isOnClickChanged(FormFieldEvent onClick)
    {
        if((mOnClick == null && onClick != null) || (mOnClick != null && !mOnClick.equals(onClick)))
        {
            return true;
        }
        return false;
    }

    public void setOnClick(FormFieldEvent onClick)
    {
        if(isOnClickChanged(onClick))
        {
            mOnClick = onClick;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onClick");
        }
    }

    public FormFieldEvent getOnFormat()
    {
        return mOnFormat;
    }

    public boolean isOnFormatChanged(FormFieldEvent onFormat)
    {
        if((mOnFormat == null && onFormat != null) || (mOnFormat != null && !mOnFormat.equals(onFormat)))
        {
            return true;
        }
        return false;
    }

    /**
     * onFormat is stored and fired like the other events, even though generateLine emits it in a
     * different position.
     */
    public void setOnFormat(FormFieldEvent onFormat)
    {
        if(isOnFormatChanged(onFormat))
        {
            mOnFormat = onFormat;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onFormat");
        }
    }

    public String getEditorValue()
    {
        return mEditorValue;
    }

    /**
     * Editor value is compared as a plain case-sensitive string.
     */
    public boolean isEditorValueChanged(String editorValue)
    {
        if((mEditorValue == null && editorValue != null) || (mEditorValue != null && !mEditorValue.equals(editorValue)))
        {
            return true;
        }
        return false;
    }

    public void setEditorValue(String editorValue)
    {
        if(isEditorValueChanged(editorValue))
        {
            mEditorValue = editorValue;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "editorValue");
        }
    }

    public ApplyChangesOption getApplyChanges()
    {
        return mApplyChanges;
    }

    /**
     * The apply-changes option is compared with ApplyChangesOption.equals under the same null
     * rules.
     */
    public boolean isApplyChangesChanged(ApplyChangesOption applyChanges)
    {
        if((mApplyChanges == null && applyChanges != null) || (mApplyChanges != null && !mApplyChanges.equals(applyChanges)))
        {
            return true;
        }
        return false;
    }

    public void setApplyChanges(ApplyChangesOption applyChanges)
    {
        if(isApplyChangesChanged(applyChanges))
        {
            mApplyChanges = applyChanges;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "applyChanges");
        }
    }

    public String getChecked()
    {
        return mChecked;
    }

    /**
     * Compares the checked text exactly, so "true" and "True" differ.
     */
    public boolean isCheckedChanged(String checked)
    {
        if((mChecked == null && checked != null) || (mChecked != null && !mChecked.equals(checked)))
        {
            return true;
        }
        return false;
    }

    public void setChecked(String checked)
    {
        if(isCheckedChanged(checked))
        {
            mChecked = checked;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "checked");
        }
    }

    public UnitValue getSize()
    {
        return mSize;
    }

    /**
     * Size compares with UnitValue.equals, so whatever UnitValue.equals compares decides whether a
     * new size counts as a change.
     */
    public boolean isSizeChanged(UnitValue size)
    {
        if((mSize == null && size != null) || (mSize != null && !mSize.equals(size)))
        {
            return true;
        }
        return false;
    }

    public void setSize(UnitValue size)
    {
        if(isSizeChanged(size))
        {
            mSize = size;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "size");
        }
    }

    public Boolean getRequired()
    {
        return mRequired;
    }

    public boolean isRequiredChanged(Boolean required)
    {
        if((mRequired == null && required != null) || (mRequired != null && !mRequired.equals(required)))
        {
            return true;
        }
        return false;
    }

    /**
     * Required follows the Boolean three-state rule, so clearing it to null after TRUE is a change
     * and is written out on the next generateLine.
     */
    public void setRequired(Boolean required)
    {
        if(isRequiredChanged(required))
        {
            mRequired = required;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "required");
        }
    }

    /**
     * This element always reports false here; no field or argument affects the answer.
     */
    boolean isGlobalValue()
    {
        return false;
    }

    /**
     * Maps a property name to its getter and passes the result through toObject. The string tests
     * match the PROPERTY_NAMES entries exactly and are case-sensitive.
     */
    public Object getPropertyValue(String propertyName)
    {
        if("x".equals(propertyName))
        {
            return toObject(getX());
        }
        if("y".equals(propertyName))
        {
            return toObject(getY());
        }
        if("name".equals(propertyName))
        {
            return toObject(getName());
        }
        if("alternateName".equals(propertyName))
        {
            return toObject(getAlternateName());
        }
        if("backgroundColor".equals(propertyName))
        {
            return toObject(getBackgroundColor());
        }
        if("borderColor".equals(propertyName))
        {
            return toObject(getBorderColor());
        }
        if("color".equals(propertyName))
        {
            return toObject(getColor());
        }
        if("hidden".equals(propertyName))
        {
            return toObject(getHidden());
        }
        if("readonly".equals(propertyName))
        {
            return toObject(getReadonly());
        }
        if("printable".equals(propertyName))
        {
            return toObject(getPrintable());
        }
        if("onFocus".equals(propertyName))
        {
            return toObject(getOnFocus());
        }
        if("onBlur".equals(propertyName))
        {
            return toObject(getOnBlur());
        }
        if("onValidate".equals(propertyName))
        {
            return toObject(getOnValidate());
        }
        if("onMousePressed".equals(propertyName))
        {
            return toObject(getOnMousePressed());
        }
        if("onMouseReleased".equals(propertyName))
        {
            return toObject(getOnMouseReleased());
        }
        if("onModify".equals(propertyName))
        {
            return toObject(getOnModify());
        }
        if("onClick".equals(propertyName))
        {
            return toObject(getOnClick());
        }
        if("onFormat".equals(propertyName))
        {
            return toObject(getOnFormat());
        }
        if("editorValue".equals(propertyName))
        {
            return toObject(getEditorValue());
        }
        if("applyChanges".equals(propertyName))
        {
            return toObject(getApplyChanges());
        }
        if("checked".equals(propertyName))
        {
            return toObject(getChecked());
        }
        if("size".equals(propertyName))
        {
            return toObject(getSize());
        }
        if("required".equals(propertyName))
        {
            return toObject(getRequired());
        }
        // An unknown name falls through to null. A null name is handled the same way, since
        // "x".equals(null) and every other test are false.
        return null;
    }

    /**
     * Routes a generic write to the typed setter, so a value changed this way gets the same change
     * test, snippet update and event as a direct setter call.
     */
    public void setPropertyValue(String propertyName, Object value)
    {
        // These are separate ifs, not else-ifs, so every test runs. Because the names are
        // distinct, at most one setter is called, and an unknown name changes nothing.
        if("x".equals(propertyName))
        {
            // The cast runs before the setter. A value of the wrong type throws ClassCastException
            // and leaves the field untouched, while a null value passes the cast and can clear the
            // property.
            setX((UnitValue)value);
        }
        if("y".equals(propertyName))
        {
            setY((UnitValue)value);
        }
        if("name".equals(propertyName))
        {
            setName((String)value);
        }
        if("alternateName".equals(propertyName))
        {
            setAlternateName((String)value);
        }
        if("backgroundColor".equals(propertyName))
        {
            setBackgroundColor((Color)value);
        }
        if("borderColor".equals(propertyName))
        {
            setBorderColor((Color)value);
        }
        if("color".equals(propertyName))
        {
            setColor((Color)value);
        }
        if("hidden".equals(propertyName))
        {
            setHidden((Boolean)value);
        }
        if("readonly".equals(propertyName))
        {
            setReadonly((Boolean)value);
        }
        if("printable".equals(propertyName))
        {
            setPrintable((Boolean)value);
        }
        if("onFocus".equals(propertyName))
        {
            setOnFocus((FormFieldEvent)value);
        }
        if("onBlur".equals(propertyName))
        {
            setOnBlur((FormFieldEvent)value);
        }
        if("onValidate".equals(propertyName))
        {
            setOnValidate((FormFieldEvent)value);
        }
        if("onMousePressed".equals(propertyName))
        {
            setOnMousePressed((FormFieldEvent)value);
        }
        if("onMouseReleased".equals(propertyName))
        {
            setOnMouseReleased((FormFieldEvent)value);
        }
        if("onModify".equals(propertyName))
        {
            setOnModify((FormFieldEvent)value);
        }
        if("onClick".equals(propertyName))
        {
            setOnClick((FormFieldEvent)value);
        }
        if("onFormat".equals(propertyName))
        {
            setOnFormat((FormFieldEvent)value);
        }
        if("editorValue".equals(propertyName))
        {
            setEditorValue((String)value);
        }
        if("applyChanges".equals(propertyName))
        {
            setApplyChanges((ApplyChangesOption)value);
        }
        if("checked".equals(propertyName))
        {
            setChecked((String)value);
        }
        if("size".equals(propertyName))
        {
            setSize((UnitValue)value);
        }
        if("required".equals(propertyName))
        {
            setRequired((Boolean)value);
        }
    }

    /**
     * Index i in PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES describes the same
     * property, and all three hold 23 entries. Adding or reordering a property means editing all
     * three arrays together, along with both dispatch methods.
     */
    private static final String[] PROPERTY_NAMES = new String[]{"x", "y", "name", "alternateName", "backgroundColor", "borderColor", "color", "hidden", "readonly", "printable", "onFocus", "onBlur", "onValidate", "onMousePressed", "onMouseReleased", "onModify", "onClick", "onFormat", "editorValue", "applyChanges", "checked", "size", "required"};
    // Properties without a category are left null.
    private static final String[] PROPERTY_CATEGORIES = new String[]{"Position size", "Position size", null, null, "Appearance", "Appearance", "Appearance", null, null, null, "Events", "Events", "Events", "Events", "Events", "Events", "Events", "Events", "Editor interactivity", "Editor interactivity", "Basic", "Position size", "Basic"};
    /**
     * Each class here matches the cast setPropertyValue applies to that name, for example
     * FormFieldEvent.class at the eight event indexes 10 to 17.
     */
    private static final Class[] PROPERTY_CLASSES = new Class[]{UnitValue.class, UnitValue.class, String.class, String.class, Color.class, Color.class, Color.class, Boolean.class, Boolean.class, Boolean.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, String.class, ApplyChangesOption.class, String.class, UnitValue.class, Boolean.class};

    /**
     * Returns the shared static array itself, the same object on every call and for every
     * instance, so a write into it changes what all checkbox elements report.
     */
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }

    /**
     * Like getPropertyNames, it returns the shared array whose order lines up with the names.
     */
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }

    /**
     * Returns the shared category array, including the null entries for uncategorised properties
     * such as name and hidden.
     */
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
}
