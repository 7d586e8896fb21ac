package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Class represents the syntax '.formfield combobox'.
 */
public final class AtomFormFieldComboboxSyntax extends AbstractAtomFormFieldSyntax implements
        IInteractiveAtomFormFieldSyntax, IRequiredAtomFormFieldSyntax {

    /**
     * Every property may be null, meaning it is unset. The Boolean fields therefore have three
     * states, and null is distinct from FALSE.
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
    private UnitValue mWidth;
    private UnitValue mHeight;
    private String mValues;
    private String mDefaultValue;
    private Boolean mEditable;
    private FontInformation mFont;
    private Boolean mRequired;

    public AtomFormFieldComboboxSyntax(ISyntaxElement parent, ISourceSnippet snippet, UnitValue x, UnitValue y,
            String name, String alternateName, Color backgroundColor, Color borderColor, Color color, Boolean hidden,
            Boolean readonly, Boolean printable, FormFieldEvent onFocus, FormFieldEvent onBlur,
            FormFieldEvent onValidate, FormFieldEvent onMousePressed, FormFieldEvent onMouseReleased,
            FormFieldEvent onModify, FormFieldEvent onClick, FormFieldEvent onFormat, String editorValue,
            ApplyChangesOption applyChanges, UnitValue width, UnitValue height, String values, String defaultValue,
            Boolean editable, FontInformation font, Boolean required) {
        super(parent, snippet, MTextCommand.FORMFIELD, "AtomFormFieldComboboxSyntax" + uniqueTagIdent());
        // Every argument is stored exactly as given, nulls included. No modified() call, snippet
        // update or property event happens during construction.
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
        mWidth = width;
        mHeight = height;
        mValues = values;
        mDefaultValue = defaultValue;
        mEditable = editable;
        mFont = font;
        mRequired = required;
        setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
        setSortOrder(0);
    }

    /**
     * {@inheritDoc}
     */
    String generateLine() {
        // An empty syntax produces no line at all. Callers get null, not an empty string and not a
        // bare ".FORMFIELD COMBOBOX".
        if (isEmpty()) {
            return null;
        }
        final StringBuffer result = new StringBuffer();
        result.append(".FORMFIELD COMBOBOX");
        // Position and size bypass appendProperty. The key is left out entirely when the value is
        // null; otherwise it is written as a space, the key, "=" and the UnitValue's own
        // toString(). If mX.toString() gave "10mm", the fragment would be " x=10mm". The same rule
        // applies to y, width and height.
        result.append(mX == null ? "" : " x=" + mX.toString());
        result.append(mY == null ? "" : " y=" + mY.toString());
        // name and alternateName use the overload that takes the boolean before the key. The
        // colour, flag, event and remaining entries use the overload that takes it last.
        appendProperty(result, true, "name", mName);
        appendProperty(result, true, "alternateName", mAlternateName);
        // Colours pass through formatColor, with an empty string as its second argument, before
        // they are appended.
        appendProperty(result, "backgroundColor", formatColor(mBackgroundColor, ""), false);
        appendProperty(result, "borderColor", formatColor(mBorderColor, ""), false);
        appendProperty(result, "color", formatColor(mColor, ""), false);
        appendProperty(result, "hidden", mHidden, false);
        appendProperty(result, "readonly", mReadonly, false);
        appendProperty(result, "printable", mPrintable, false);
        // Events are converted with their own toString() and passed with true. A null event is
        // passed on as null rather than dereferenced.
        appendProperty(result, "onFocus", mOnFocus == null ? null : mOnFocus.toString(), true);
        // onFormat is written directly after onFocus and ahead of onBlur, although the fields, the
        // constructor parameters and PROPERTY_NAMES all list it last among the events. The order
        // of keys in the generated text is set only by the sequence of calls in this method, so
        // moving any of them changes the line that is produced.
        appendProperty(result, "onFormat", mOnFormat == null ? null : mOnFormat.toString(), true);
        appendProperty(result, "onBlur", mOnBlur == null ? null : mOnBlur.toString(), true);
        appendProperty(result, "onValidate", mOnValidate == null ? null : mOnValidate.toString(), true);
        appendProperty(result, "onMousePressed", mOnMousePressed == null ? null : mOnMousePressed.toString(), true);
        appendProperty(result, "onMouseReleased", mOnMouseReleased == null ? null : mOnMouseReleased.toString(), true);
        appendProperty(result, "onModify", mOnModify == null ? null : mOnModify.toString(), true);
        appendProperty(result, "onClick", mOnClick == null ? null : mOnClick.toString(), true);
        appendProperty(result, "editorValue", mEditorValue, false);
        appendProperty(result, "applyChanges", mApplyChanges, false);
        result.append(mWidth == null ? "" : " width=" + mWidth.toString());
        result.append(mHeight == null ? "" : " height=" + mHeight.toString());
        // values and defaultValue are passed with true like the events, while the plain flags and
        // editorValue pass false.
        appendProperty(result, "values", mValues, true);
        appendProperty(result, "defaultValue", mDefaultValue, true);
        appendProperty(result, "editable", mEditable, false);
        // The font uses its own append routine instead of appendProperty.
        appendPropertyFont(result, "font", mFont);
        appendProperty(result, "required", mRequired, false);
        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    public UnitValue getX() {
        return mX;
    }

    /**
     * @param x Value to check to be different from current value
     * @return true if parameter 'x' is different from current value
     */
    public boolean isXChanged(final UnitValue x) {
        // This is a null-safe comparison. Null against null counts as unchanged, and null against
        // a value counts as changed in either direction; otherwise the field's equals decides.
        // Every is...Changed method below follows the same rule for its own field.
        if ((mX == null && x != null) || (mX != null && !mX.equals(x))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setX(final UnitValue x) {
        // Setting an equal value does nothing: no modified() call, no snippet update and no event.
        // On a real change, the field is assigned before modified(), updateSnippet(true) and
        // firePropertyChangeEvent run, so anything those calls read sees the new value. The event
        // name is the same string as the matching PROPERTY_NAMES entry. Every setter below repeats
        // this sequence for its own field.
        if (isXChanged(x)) {
            mX = x;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "x");
        }
    }

    /**
     * {@inheritDoc}
     */
    public UnitValue getY() {
        return mY;
    }

    /**
     * @param y Value to check to be different from current value
     * @return true if parameter 'y' is different from current value
     */
    public boolean isYChanged(final UnitValue y) {
        if ((mY == null && y != null) || (mY != null && !mY.equals(y))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setY(final UnitValue y) {
        if (isYChanged(y)) {
            mY = y;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "y");
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name Value to check to be different from current value
     * @return true if parameter 'name' is different from current value
     */
    public boolean isNameChanged(final String name) {
        if ((mName == null && name != null) || (mName != null && !mName.equals(name))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setName(final String name) {
        if (isNameChanged(name)) {
            mName = name;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "name");
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getAlternateName() {
        return mAlternateName;
    }

    /**
     * @param alternateName Value to check to be different from current value
     * @return true if parameter 'alternateName' is different from current value
     */
    public boolean isAlternateNameChanged(final String alternateName) {
        if ((mAlternateName == null && alternateName != null)
                || (mAlternateName != null && !mAlternateName.equals(alternateName))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setAlternateName(final String alternateName) {
        if (isAlternateNameChanged(alternateName)) {
            mAlternateName = alternateName;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "alternateName");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Color getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * @param backgroundColor Value to check to be different from current value
     * @return true if parameter 'backgroundColor' is different from current value
     */
    public boolean isBackgroundColorChanged(final Color backgroundColor) {
        if ((mBackgroundColor == null && backgroundColor != null)
                || (mBackgroundColor != null && !mBackgroundColor.equals(backgroundColor))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setBackgroundColor(final Color backgroundColor) {
        if (isBackgroundColorChanged(backgroundColor)) {
            mBackgroundColor = backgroundColor;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "backgroundColor");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Color getBorderColor() {
        return mBorderColor;
    }

    /**
     * @param borderColor Value to check to be different from current value
     * @return true if parameter 'borderColor' is different from current value
     */
    public boolean isBorderColorChanged(final Color borderColor) {
        if ((mBorderColor == null && borderColor != null)
                || (mBorderColor != null && !mBorderColor.equals(borderColor))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setBorderColor(final Color borderColor) {
        if (isBorderColorChanged(borderColor)) {
            mBorderColor = borderColor;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "borderColor");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Color getColor() {
        return mColor;
    }

    /**
     * @param color Value to check to be different from current value
     * @return true if parameter 'color' is different from current value
     */
    public boolean isColorChanged(final Color color) {
        if ((mColor == null && color != null) || (mColor != null && !mColor.equals(color))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setColor(final Color color) {
        if (isColorChanged(color)) {
            mColor = color;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "color");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Boolean getHidden() {
        return mHidden;
    }

    /**
     * @param hidden Value to check to be different from current value
     * @return true if parameter 'hidden' is different from current value
     */
    public boolean isHiddenChanged(final Boolean hidden) {
        if ((mHidden == null && hidden != null) || (mHidden != null && !mHidden.equals(hidden))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setHidden(final Boolean hidden) {
        if (isHiddenChanged(hidden)) {
            mHidden = hidden;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "hidden");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Boolean getReadonly() {
        return mReadonly;
    }

    /**
     * @param readonly Value to check to be different from current value
     * @return true if parameter 'readonly' is different from current value
     */
    public boolean isReadonlyChanged(final Boolean readonly) {
        if ((mReadonly == null && readonly != null) || (mReadonly != null && !mReadonly.equals(readonly))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setReadonly(final Boolean readonly) {
        if (isReadonlyChanged(readonly)) {
            mReadonly = readonly;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "readonly");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Boolean getPrintable() {
        return mPrintable;
    }

    /**
     * @param printable Value to check to be different from current value
     * @return true if parameter 'printable' is different from current value
     */
    public boolean isPrintableChanged(final Boolean printable) {
        if ((mPrintable == null && printable != null) || (mPrintable != null && !mPrintable.equals(printable))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setPrintable(final Boolean printable) {
        if (isPrintableChanged(printable)) {
            mPrintable = printable;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "printable");
        }
    }

    /**
     * {@inheritDoc}
     */
    public FormFieldEvent getOnFocus() {
        return mOnFocus;
    }

    /**
     * @param onFocus Value to check to be different from current value
     * @return true if parameter 'onFocus' is different from current value
     */
    public boolean isOnFocusChanged(final FormFieldEvent onFocus) {
        if ((mOnFocus == null && onFocus != null) || (mOnFocus != null && !mOnFocus.equals(onFocus))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setOnFocus(final FormFieldEvent onFocus) {
        if (isOnFocusChanged(onFocus)) {
            mOnFocus = onFocus;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onFocus");
        }
    }

    /**
     * {@inheritDoc}
     */
    public FormFieldEvent getOnBlur() {
        return mOnBlur;
    }

    /**
     * @param onBlur Value to check to be different from current value
     * @return true if parameter 'onBlur' is different from current value
     */
    public boolean isOnBlurChanged(final FormFieldEvent onBlur) {
        if ((mOnBlur == null && onBlur != null) || (mOnBlur != null && !mOnBlur.equals(onBlur))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setOnBlur(final FormFieldEvent onBlur) {
        if (isOnBlurChanged(onBlur)) {
            mOnBlur = onBlur;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onBlur");
        }
    }

    /**
     * {@inheritDoc}
     */
    public FormFieldEvent getOnValidate() {
        return mOnValidate;
    }

    /**
     * @param onValidate Value to check to be different from current value
     * @return true if parameter 'onValidate' is different from current value
     */
    public boolean isOnValidateChanged(final FormFieldEvent onValidate) {
        if ((mOnValidate == null && onValidate != null) || (mOnValidate != null && !mOnValidate.equals(onValidate))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setOnValidate(final FormFieldEvent onValidate) {
        if (isOnValidateChanged(onValidate)) {
            mOnValidate = onValidate;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onValidate");
        }
    }

    /**
     * {@inheritDoc}
     */
    public FormFieldEvent getOnMousePressed() {
        return mOnMousePressed;
    }

    /**
     * @param onMousePressed Value to check to be different from current value
     * @return true if parameter 'onMousePressed' is different from current value
     */
    public boolean isOnMousePressedChanged(final FormFieldEvent onMousePressed) {
        if ((mOnMousePressed == null && onMousePressed != null)
                || (mOnMousePressed != null && !mOnMousePressed.equals(onMousePressed))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setOnMousePressed(final FormFieldEvent onMousePressed) {
        if (isOnMousePressedChanged(onMousePressed)) {
            mOnMousePressed = onMousePressed;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onMousePressed");
        }
    }

    /**
     * {@inheritDoc}
     */
    public FormFieldEvent getOnMouseReleased() {
        return mOnMouseReleased;
    }

    /**
     * @param onMouseReleased Value to check to be different from current value
     * @return true if parameter 'onMouseReleased' is different from current value
     */
    public boolean isOnMouseReleasedChanged(final FormFieldEvent onMouseReleased) {
        if ((mOnMouseReleased == null && onMouseReleased != null)
                || (mOnMouseReleased != null && !mOnMouseReleased.equals(onMouseReleased))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setOnMouseReleased(final FormFieldEvent onMouseReleased) {
        if (isOnMouseReleasedChanged(onMouseReleased)) {
            mOnMouseReleased = onMouseReleased;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onMouseReleased");
        }
    }

    /**
     * {@inheritDoc}
     */
    public FormFieldEvent getOnModify() {
        return mOnModify;
    }

    /**
     * @param onModify Value to check to be different from current value
     * @return true if parameter 'onModify' is different from current value
     */
    public boolean isOnModifyChanged(final FormFieldEvent onModify) {
        if ((mOnModify == null && onModify != null) || (mOnModify != null && !mOnModify.equals(onModify))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setOnModify(final FormFieldEvent onModify) {
        if (isOnModifyChanged(onModify)) {
            mOnModify = onModify;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onModify");
        }
    }

    /**
     * {@inheritDoc}
     */
    public FormFieldEvent getOnClick() {
        return mOnClick;
    }

    /**
     * @param onClick Value to check to be different from current value
     * @return true if parameter 'onClick' is different from current value
     */
    public boolean isOnClickChanged(final FormFieldEvent onClick) {
        if ((mOnClick == null && onClick != null) || (mOnClick != null && !mOnClick.equals(onClick))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setOnClick(final FormFieldEvent onClick) {
        if (isOnClickChanged(onClick)) {
            mOnClick = onClick;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onClick");
        }
    }

    /**
     * {@inheritDoc}
     */
    public FormFieldEvent getOnFormat() {
        return mOnFormat;
    }

    /**
     * @param onFormat Value to check to be different from current value
     * @return true if parameter 'onFormat' is different from current value
     */
    public boolean isOnFormatChanged(final FormFieldEvent onFormat) {
        if ((mOnFormat == null && onFormat != null) || (mOnFormat != null && !mOnFormat.equals(onFormat))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setOnFormat(final FormFieldEvent onFormat) {
        if (isOnFormatChanged(onFormat)) {
            mOnFormat = onFormat;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onFormat");
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getEditorValue() {
        return mEditorValue;
    }

    /**
     * @param editorValue Value to check to be different from current value
     * @return true if parameter 'editorValue' is different from current value
     */
    public boolean isEditorValueChanged(final String editorValue) {
        if ((mEditorValue == null && editorValue != null) || (mEditorValue != null && !mEditorValue.equals(editorValue))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setEditorValue(final String editorValue) {
        if (isEditorValueChanged(editorValue)) {
            mEditorValue = editorValue;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "editorValue");
        }
    }

    /**
     * {@inheritDoc}
     */
    public ApplyChangesOption getApplyChanges() {
        return mApplyChanges;
    }

    /**
     * @param applyChanges Value to check to be different from current value
     * @return true if parameter 'applyChanges' is different from current value
     */
    public boolean isApplyChangesChanged(final ApplyChangesOption applyChanges) {
        if ((mApplyChanges == null && applyChanges != null)
                || (mApplyChanges != null && !mApplyChanges.equals(applyChanges))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setApplyChanges(final ApplyChangesOption applyChanges) {
        if (isApplyChangesChanged(applyChanges)) {
            mApplyChanges = applyChanges;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "applyChanges");
        }
    }

    /**
     * @see #mWidth
     */
    public UnitValue getWidth() {
        return mWidth;
    }

    /**
     * @param width Value to check to be different from current value
     * @return true if parameter 'width' is different from current value
     * @see #mWidth
     */
    public boolean isWidthChanged(final UnitValue width) {
        if ((mWidth == null && width != null) || (mWidth != null && !mWidth.equals(width))) {
            return true;
        }
        return false;
    }

    /**
     * @see #mWidth
     */
    public void setWidth(final UnitValue width) {
        if (isWidthChanged(width)) {
            mWidth = width;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "width");
        }
    }

    /**
     * @see #mHeight
     */
    public UnitValue getHeight() {
        return mHeight;
    }

    /**
     * @param height Value to check to be different from current value
     * @return true if parameter 'height' is different from current value
     * @see #mHeight
     */
    public boolean isHeightChanged(final UnitValue height) {
        if ((mHeight == null && height != null) || (mHeight != null && !mHeight.equals(height))) {
            return true;
        }
        return false;
    }

    /**
     * @see #mHeight
     */
    public void setHeight(final UnitValue height) {
        if (isHeightChanged(height)) {
            mHeight = height;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "height");
        }
    }

    /**
     * @see #mValues
     */
    public String getValues() {
        return mValues;
    }

    /**
     * @param values Value to check to be different from current value
     * @return true if parameter 'values' is different from current value
     * @see #mValues
     */
    public boolean isValuesChanged(final String values) {
        if ((mValues == null && values != null) || (mValues != null && !mValues.equals(values))) {
            return true;
        }
        return false;
    }

    /**
     * @see #mValues
     */
    public void setValues(final String values) {
        if (isValuesChanged(values)) {
            mValues = values;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "values");
        }
    }

    /**
     * @see #mDefaultValue
     */
    public String getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * @param defaultValue Value to check to be different from current value
     * @return true if parameter 'defaultValue' is different from current value
     * @see #mDefaultValue
     */
    public boolean isDefaultValueChanged(final String defaultValue) {
        if ((mDefaultValue == null && defaultValue != null)
                || (mDefaultValue != null && !mDefaultValue.equals(defaultValue))) {
            return true;
        }
        return false;
    }

    /**
     * @see #mDefaultValue
     */
    public void setDefaultValue(final String defaultValue) {
        if (isDefaultValueChanged(defaultValue)) {
            mDefaultValue = defaultValue;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "defaultValue");
        }
    }

    /**
     * @see #mEditable
     */
    public Boolean getEditable() {
        return mEditable;
    }

    /**
     * @param editable Value to check to be different from current value
     * @return true if parameter 'editable' is different from current value
     * @see #mEditable
     */
    public boolean isEditableChanged(final Boolean editable) {
        if ((mEditable == null && editable != null) || (mEditable != null && !mEditable.equals(editable))) {
            return true;
        }
        return false;
    }

    /**
     * @see #mEditable
     */
    public void setEditable(final Boolean editable) {
        if (isEditableChanged(editable)) {
            mEditable = editable;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "editable");
        }
    }

    /**
     * @see #mFont
     */
    public FontInformation getFont() {
        return mFont;
    }

    /**
     * @param font Value to check to be different from current value
     * @return true if parameter 'font' is different from current value
     * @see #mFont
     */
    public boolean isFontChanged(final FontInformation font) {
        if ((mFont == null && font != null) || (mFont != null && !mFont.equals(font))) {
            return true;
        }
        return false;
    }

    /**
     * @see #mFont
     */
    public void setFont(final FontInformation font) {
        if (isFontChanged(font)) {
            mFont = font;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "font");
        }
    }

    /**
     * {@inheritDoc}
     */
    public Boolean getRequired() {
        return mRequired;
    }

    /**
     * @param required Value to check to be different from current value
     * @return true if parameter 'required' is different from current value
     */
    public boolean isRequiredChanged(final Boolean required) {
        if ((mRequired == null && required != null) || (mRequired != null && !mRequired.equals(required))) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setRequired(final Boolean required) {
        if (isRequiredChanged(required)) {
            mRequired = required;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "required");
        }
    }

    @Override
    boolean isGlobalValue() {
        // This is always false for this syntax, whatever its property values are.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Object getPropertyValue(final String propertyName) {
        // An unknown property name falls through to null, which cannot be told apart from a known
        // property whose value is null. Each value passes through toObject before it is returned.
        if ("x".equals(propertyName)) {
            return toObject(getX());
        }
        if ("y".equals(propertyName)) {
            return toObject(getY());
        }
        if ("name".equals(propertyName)) {
            return toObject(getName());
        }
        if ("alternateName".equals(propertyName)) {
            return toObject(getAlternateName());
        }
        if ("backgroundColor".equals(propertyName)) {
            return toObject(getBackgroundColor());
        }
        if ("borderColor".equals(propertyName)) {
            return toObject(getBorderColor());
        }
        if ("color".equals(propertyName)) {
            return toObject(getColor());
        }
        if ("hidden".equals(propertyName)) {
            return toObject(getHidden());
        }
        if ("readonly".equals(propertyName)) {
            return toObject(getReadonly());
        }
        if ("printable".equals(propertyName)) {
            return toObject(getPrintable());
        }
        if ("onFocus".equals(propertyName)) {
            return toObject(getOnFocus());
        }
        if ("onBlur".equals(propertyName)) {
            return toObject(getOnBlur());
        }
        if ("onValidate".equals(propertyName)) {
            return toObject(getOnValidate());
        }
        if ("onMousePressed".equals(propertyName)) {
            return toObject(getOnMousePressed());
        }
        if ("onMouseReleased".equals(propertyName)) {
            return toObject(getOnMouseReleased());
        }
        if ("onModify".equals(propertyName)) {
            return toObject(getOnModify());
        }
        if ("onClick".equals(propertyName)) {
            return toObject(getOnClick());
        }
        if ("onFormat".equals(propertyName)) {
            return toObject(getOnFormat());
        }
        if ("editorValue".equals(propertyName)) {
            return toObject(getEditorValue());
        }
        if ("applyChanges".equals(propertyName)) {
            return toObject(getApplyChanges());
        }
        if ("width".equals(propertyName)) {
            return toObject(getWidth());
        }
        if ("height".equals(propertyName)) {
            return toObject(getHeight());
        }
        if ("values".equals(propertyName)) {
            return toObject(getValues());
        }
        if ("defaultValue".equals(propertyName)) {
            return toObject(getDefaultValue());
        }
        if ("editable".equals(propertyName)) {
            return toObject(getEditable());
        }
        if ("font".equals(propertyName)) {
            return toObject(getFont());
        }
        if ("required".equals(propertyName)) {
            return toObject(getRequired());
        }
        // This is reached for any name not listed in PROPERTY_NAMES, including null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setPropertyValue(final String propertyName, final Object value) {
        // This is not an else-if chain, but the names are distinct, so at most one branch runs. An
        // unknown name is ignored silently. A null value passes every cast and clears that
        // property. A value of the wrong type throws ClassCastException before the setter is
        // reached, so nothing changes.
        if ("x".equals(propertyName)) {
            setX((UnitValue) value);
        }
        if ("y".equals(propertyName)) {
            setY((UnitValue) value);
        }
        if ("name".equals(propertyName)) {
            setName((String) value);
        }
        if ("alternateName".equals(propertyName)) {
            setAlternateName((String) value);
        }
        if ("backgroundColor".equals(propertyName)) {
            setBackgroundColor((Color) value);
        }
        if ("borderColor".equals(propertyName)) {
            setBorderColor((Color) value);
        }
        if ("color".equals(propertyName)) {
            setColor((Color) value);
        }
        if ("hidden".equals(propertyName)) {
            setHidden((Boolean) value);
        }
        if ("readonly".equals(propertyName)) {
            setReadonly((Boolean) value);
        }
        if ("printable".equals(propertyName)) {
            setPrintable((Boolean) value);
        }
        if ("onFocus".equals(propertyName)) {
            setOnFocus((FormFieldEvent) value);
        }
        if ("onBlur".equals(propertyName)) {
            setOnBlur((FormFieldEvent) value);
        }
        if ("onValidate".equals(propertyName)) {
            setOnValidate((FormFieldEvent) value);
        }
        if ("onMousePressed".equals(propertyName)) {
            setOnMousePressed((FormFieldEvent) value);
        }
        if ("onMouseReleased".equals(propertyName)) {
            setOnMouseReleased((FormFieldEvent) value);
        }
        if ("onModify".equals(propertyName)) {
            setOnModify((FormFieldEvent) value);
        }
        if ("onClick".equals(propertyName)) {
            setOnClick((FormFieldEvent) value);
        }
        if ("onFormat".equals(propertyName)) {
            setOnFormat((FormFieldEvent) value);
        }
        if ("editorValue".equals(propertyName)) {
            setEditorValue((String) value);
        }
        if ("applyChanges".equals(propertyName)) {
            setApplyChanges((ApplyChangesOption) value);
        }
        if ("width".equals(propertyName)) {
            setWidth((UnitValue) value);
        }
        if ("height".equals(propertyName)) {
            setHeight((UnitValue) value);
        }
        if ("values".equals(propertyName)) {
            setValues((String) value);
        }
        if ("defaultValue".equals(propertyName)) {
            setDefaultValue((String) value);
        }
        if ("editable".equals(propertyName)) {
            setEditable((Boolean) value);
        }
        if ("font".equals(propertyName)) {
            setFont((FontInformation) value);
        }
        if ("required".equals(propertyName)) {
            setRequired((Boolean) value);
        }
    }

    /**
     * PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES are parallel arrays of 27 entries
     * each, and index i in all three describes the same property. Adding, removing or moving a
     * property means editing all three at the same index, and also getPropertyValue and
     * setPropertyValue. For example, index 25 is "font" in this array, "Appearance" in the
     * categories and FontInformation.class in the classes.
     */
    private final static String[] PROPERTY_NAMES = {"x", "y", "name", "alternateName", "backgroundColor",
            "borderColor", "color", "hidden", "readonly", "printable", "onFocus", "onBlur", "onValidate",
            "onMousePressed", "onMouseReleased", "onModify", "onClick", "onFormat", "editorValue", "applyChanges",
            "width", "height", "values", "defaultValue", "editable", "font", "required"};

    /**
     * A null entry means the property has no category. That applies to "name", "alternateName",
     * "hidden", "readonly", "printable", "values", "defaultValue" and "editable". Only "required",
     * the last entry, falls under "Basic".
     */
    private final static String[] PROPERTY_CATEGORIES = {"Position size", "Position size", null, null, "Appearance",
            "Appearance", "Appearance", null, null, null, "Events", "Events", "Events", "Events", "Events", "Events",
            "Events", "Events", "Editor interactivity", "Editor interactivity", "Position size", "Position size", null,
            null, null, "Appearance", "Basic"};

    /**
     * Each class here must match the cast that setPropertyValue applies to the same name.
     * Otherwise a value created from this table fails with ClassCastException when it is set.
     */
    private final static Class[] PROPERTY_CLASSES = {UnitValue.class, UnitValue.class, String.class, String.class,
            Color.class, Color.class, Color.class, Boolean.class, Boolean.class, Boolean.class, FormFieldEvent.class,
            FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class,
            FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, String.class, ApplyChangesOption.class,
            UnitValue.class, UnitValue.class, String.class, String.class, Boolean.class, FontInformation.class,
            Boolean.class};

    /**
     * {@inheritDoc}
     */
    public String[] getPropertyNames() {
        // This returns the shared static array itself rather than a copy. A caller that writes
        // into it changes the names for every instance, so callers must treat it as read-only.
        return PROPERTY_NAMES;
    }

    /**
     * {@inheritDoc}
     */
    public Class[] getPropertyClasses() {
        // This is the same shared array for all instances and must not be modified by callers.
        return PROPERTY_CLASSES;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getPropertyCategories() {
        // This is the same shared array for all instances and must not be modified by callers. A
        // null element is a property without a category.
        return PROPERTY_CATEGORIES;
    }
}
