package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.util.Arrays;

/**
 * AtomSyntax implementation for '.FORMFIELD SIGNATURE' command.
 */
public final class AtomFormFieldSignatureSyntax extends AbstractAtomFormFieldSyntax implements IAtomFormFieldSyntax,
        IRequiredAtomFormFieldSyntax {
    /*
     * Property fields.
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

    private UnitValue mWidth;

    private UnitValue mHeight;

    private Boolean mTransparent;

    private String[] mReasons;

    private Boolean mReasonOptional;

    private Boolean mRequired;

    private FontInformation mFont;

    /**
     * Creates a new FormFieldSignature syntax element, e.g. a signature form field.
     * 
     * @param parent
     *            parent syntax element.
     * @param snippet
     *            the source snippet represented by this syntax element.
     * @param x
     *            x position of form field. Can be null.
     * @param y
     *            y position of form field. Can be null.
     * @param name
     *            name of form field. Can be null.
     * @param alternateName
     *            alternate name of form field. Can be null.
     * @param backgroundColor
     *            background color of form field. Can be null.
     * @param borderColor
     *            border color of form field. Can be null.
     * @param color
     *            color of form field. Can be null.
     * @param hidden
     *            hidden flag of form field. Can be null.
     * @param readonly
     *            readonly flag of form field. Can be null.
     * @param printable
     *            printable flag of form field. Can be null.
     * @param onFocus
     *            onFocus event of form field. Can be null.
     * @param onBlur
     *            onBlur event of form field. Can be null.
     * @param onValidate
     *            onValidate event of form field. Can be null.
     * @param onMousePressed
     *            onMousePressed event of form field. Can be null.
     * @param onMouseReleased
     *            onMouseReleased event of form field. Can be null.
     * @param onModify
     *            onModify event of form field. Can be null.
     * @param onClick
     *            onClick event of form field. Can be null.
     * @param onFormat
     *            onFormat event of form field. Can be null.
     * @param width
     *            width of form field. Can be null.
     * @param height
     *            height of form field. Can be null.
     * @param transparent
     *            transparent of form field. Can be null.
     * @param reasons
     *            reasons of form field. Can be null.
     * @param reasonOptional
     *            reasonOptional of form field. Can be null.
     * @param required
     *            required of form field. Can be null.
     * @param font
     *            font of form field. Can be null.
     */
    public AtomFormFieldSignatureSyntax(final ISyntaxElement parent, final ISourceSnippet snippet, final UnitValue x,
            final UnitValue y, final String name, final String alternateName, final Color backgroundColor,
            final Color borderColor, final Color color, final Boolean hidden, final Boolean readonly,
            final Boolean printable, final FormFieldEvent onFocus, final FormFieldEvent onBlur,
            final FormFieldEvent onValidate, final FormFieldEvent onMousePressed,
            final FormFieldEvent onMouseReleased, final FormFieldEvent onModify, final FormFieldEvent onClick,
            final FormFieldEvent onFormat, final UnitValue width, final UnitValue height, final Boolean transparent,
            final String[] reasons, final Boolean reasonOptional, final Boolean required, final FontInformation font) {
        // The tag name is the class name followed by whatever uniqueTagIdent() returns, so the tag
        // differs between instances only as much as that suffix does. The command is the generic
        // FORMFIELD; the SIGNATURE keyword appears only in the text built by generateLine().
        super(parent, snippet, MTextCommand.FORMFIELD, "AtomFormFieldSignatureSyntax" + uniqueTagIdent());

        // Every property is stored exactly as passed, nulls included; nothing is validated or
        // defaulted here, and a null simply leaves that property out of the generated line.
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
        mTransparent = transparent;
        mReasons = reasons;
        mReasonOptional = reasonOptional;
        mRequired = required;
        mFont = font;

        // Placement and sort order are fixed for every signature field and cannot be changed
        // through the property interface below.
        setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
        setSortOrder(0);
    }

    /**
     * Generates the text line representing this syntax element.
     * 
     * @return the text line.
     */
    String generateLine() {
        // When isEmpty() holds, the result is null rather than an empty string, so callers must
        // handle null instead of writing a blank line.
        if (isEmpty()) {
            return null;
        }

        final StringBuffer result = new StringBuffer();

        // The output always starts with the command and its SIGNATURE keyword, followed by the set
        // properties in the fixed order below. This order is independent of PROPERTY_NAMES:
        // onFormat is written right after onFocus here, but listed last among the events there.
        result.append(".FORMFIELD SIGNATURE");
        // Position and size are written directly as " key=" plus the value's toString(), so an
        // unset value adds nothing, not even a separator. With only x and width set, the line is
        // ".FORMFIELD SIGNATURE x=" + x + " width=" + width.
        result.append(mX == null ? "" : " x=" + mX.toString());
        result.append(mY == null ? "" : " y=" + mY.toString());
        // The names use the overload whose boolean comes second, unlike the other properties,
        // where it comes last.
        appendProperty(result, true, "name", mName);
        appendProperty(result, true, "alternateName", mAlternateName);
        // Colors go through formatColor with "" as its second argument before being appended; the
        // trailing false matches the boolean properties, while names, events and reasons pass
        // true.
        appendProperty(result, "backgroundColor", formatColor(mBackgroundColor, ""), false);
        appendProperty(result, "borderColor", formatColor(mBorderColor, ""), false);
        appendProperty(result, "color", formatColor(mColor, ""), false);
        // The Boolean flags are handed over as objects, so null, TRUE and FALSE reach
        // appendProperty as three distinct values.
        appendProperty(result, "hidden", mHidden, false);
        appendProperty(result, "readonly", mReadonly, false);
        appendProperty(result, "printable", mPrintable, false);
        // A null event is passed as null rather than dereferenced, so toString() is only called on
        // events that are set.
        appendProperty(result, "onFocus", mOnFocus == null ? null : mOnFocus.toString(), true);
        appendProperty(result, "onFormat", mOnFormat == null ? null : mOnFormat.toString(), true);
        appendProperty(result, "onBlur", mOnBlur == null ? null : mOnBlur.toString(), true);
        appendProperty(result, "onValidate", mOnValidate == null ? null : mOnValidate.toString(), true);
        appendProperty(result, "onMousePressed", mOnMousePressed == null ? null : mOnMousePressed.toString(), true);
        appendProperty(result, "onMouseReleased", mOnMouseReleased == null ? null : mOnMouseReleased.toString(), true);
        appendProperty(result, "onModify", mOnModify == null ? null : mOnModify.toString(), true);
        appendProperty(result, "onClick", mOnClick == null ? null : mOnClick.toString(), true);
        // Width and height follow the events, unlike x and y, which open the property list.
        result.append(mWidth == null ? "" : " width=" + mWidth.toString());
        result.append(mHeight == null ? "" : " height=" + mHeight.toString());
        appendProperty(result, "transparent", mTransparent, false);
        // Reasons is the only property passed with two trailing flags; the whole array is handed
        // over as it is.
        appendProperty(result, "reasons", mReasons, true, true);
        appendProperty(result, "reasonOptional", mReasonOptional, false);
        appendProperty(result, "required", mRequired, false);
        // The font is always written last, through its own helper.
        appendPropertyFont(result, "font", mFont);

        return result.toString();
    }

    /**
     * Returns the x value.
     * 
     * @return the x value. Can be null.
     */
    public UnitValue getX() {
        return mX;
    }

    /**
     * Checks if a change of the x value would make a difference.
     * 
     * @param x
     *            the x value to check.
     * @return true if the value will change.
     */
    public boolean isXChanged(final UnitValue x) {
        // Null counts as a value of its own: going from null to any value is a change, and null to
        // null is not.
        if ((mX == null) && (x != null)) {
            return true;
        }

        // By the equals contract, a non-null value compared with null is unequal, so clearing a
        // set x counts as a change. Because equals is used, a distinct UnitValue instance that is
        // equal to the current one is not a change.
        if ((mX != null) && !mX.equals(x)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the x value.
     * 
     * @param x
     *            the x value. Can be null.
     */
    public void setX(final UnitValue x) {
        // Only a real change has side effects: setting the current value again marks nothing as
        // modified, leaves the snippet alone and fires no event.
        if (isXChanged(x)) {
            // The field is assigned before the calls that follow, so any of them that read x
            // already see the new value.
            mX = x;

            // The steps run in this order: mark modified, update the snippet, then notify
            // listeners. Listeners therefore hear about the change only after the first two steps
            // have finished.
            modified();
            updateSnippet(true);
            // The event names the property with the same string used in PROPERTY_NAMES and in
            // getPropertyValue/setPropertyValue, so a listener can look it up there.
            firePropertyChangeEvent(this, this, "x");
        }
    }

    /**
     * Returns the y value.
     * 
     * @return the y value. Can be null.
     */
    public UnitValue getY() {
        return mY;
    }

    /**
     * Checks if a change of the y value would make a difference.
     * 
     * @param y
     *            the y value to check.
     * @return true if the value will change.
     */
    public boolean isYChanged(final UnitValue y) {
        // Same rule as for x: null is a value of its own, and equality is decided by
        // UnitValue.equals.
        if ((mY == null) && (y != null)) {
            return true;
        }

        if ((mY != null) && !mY.equals(y)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the y value.
     * 
     * @param y
     *            the y value. Can be null.
     */
    public void setY(final UnitValue y) {
        // The same guarded sequence as setX; a value equal to the current y causes no update and
        // no event.
        if (isYChanged(y)) {
            mY = y;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "y");
        }
    }

    /**
     * Returns the name value.
     * 
     * @return the name value. Can be null.
     */
    public String getName() {
        return mName;
    }

    /**
     * Checks if a change of the name value would make a difference.
     * 
     * @param name
     *            the name value to check.
     * @return true if the value will change.
     */
    public boolean isNameChanged(final String name) {
        // String comparison is exact and case-sensitive, and an empty string is a different value
        // from null, so changing between "" and null counts as a change.
        if ((mName == null) && (name != null)) {
            return true;
        }

        if ((mName != null) && !mName.equals(name)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the name value.
     * 
     * @param name
     *            the name value. Can be null.
     */
    public void setName(final String name) {
        // Only a name that really differs updates the snippet and fires the "name" event.
        if (isNameChanged(name)) {
            mName = name;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "name");
        }
    }

    /**
     * Returns the alternateName value.
     * 
     * @return the alternateName value. Can be null.
     */
    public String getAlternateName() {
        return mAlternateName;
    }

    /**
     * Checks if a change of the alternateName value would make a difference.
     * 
     * @param alternateName
     *            the alternateName value to check.
     * @return true if the value will change.
     */
    public boolean isAlternateNameChanged(final String alternateName) {
        // The same exact, case-sensitive comparison as for name, with null distinct from "".
        if ((mAlternateName == null) && (alternateName != null)) {
            return true;
        }

        if ((mAlternateName != null) && !mAlternateName.equals(alternateName)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the alternateName value.
     * 
     * @param alternateName
     *            the alternateName value. Can be null.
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
     * Returns the backgroundColor value.
     * 
     * @return the backgroundColor value. Can be null.
     */
    public Color getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Checks if a change of the backgroundColor value would make a difference.
     * 
     * @param backgroundColor
     *            the backgroundColor value to check.
     * @return true if the value will change.
     */
    public boolean isBackgroundColorChanged(final Color backgroundColor) {
        // Colors are compared with Color.equals, so an equal color in a new instance is not a
        // change.
        if ((mBackgroundColor == null) && (backgroundColor != null)) {
            return true;
        }

        if ((mBackgroundColor != null) && !mBackgroundColor.equals(backgroundColor)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the backgroundColor value.
     * 
     * @param backgroundColor
     *            the backgroundColor value. Can be null.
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
     * Returns the borderColor value.
     * 
     * @return the borderColor value. Can be null.
     */
    public Color getBorderColor() {
        return mBorderColor;
    }

    /**
     * Checks if a change of the borderColor value would make a difference.
     * 
     * @param borderColor
     *            the borderColor value to check.
     * @return true if the value will change.
     */
    public boolean isBorderColorChanged(final Color borderColor) {
        if ((mBorderColor == null) && (borderColor != null)) {
            return true;
        }

        if ((mBorderColor != null) && !mBorderColor.equals(borderColor)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the borderColor value.
     * 
     * @param borderColor
     *            the borderColor value. Can be null.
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
     * Returns the color value.
     * 
     * @return the color value. Can be null.
     */
    public Color getColor() {
        return mColor;
    }

    /**
     * Checks if a change of the color value would make a difference.
     * 
     * @param color
     *            the color value to check.
     * @return true if the value will change.
     */
    public boolean isColorChanged(final Color color) {
        if ((mColor == null) && (color != null)) {
            return true;
        }

        if ((mColor != null) && !mColor.equals(color)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the color value.
     * 
     * @param color
     *            the color value. Can be null.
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
     * Returns the hidden value.
     * 
     * @return the hidden value. Can be null.
     */
    public Boolean getHidden() {
        return mHidden;
    }

    /**
     * Checks if a change of the hidden value would make a difference.
     * 
     * @param hidden
     *            the hidden value to check.
     * @return true if the value will change.
     */
    public boolean isHiddenChanged(final Boolean hidden) {
        // The flag has three states: null (unset), TRUE and FALSE. Going from null to FALSE counts
        // as a change even though both may read as "not hidden".
        if ((mHidden == null) && (hidden != null)) {
            return true;
        }

        if ((mHidden != null) && !mHidden.equals(hidden)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the hidden value.
     * 
     * @param hidden
     *            the hidden value. Can be null.
     */
    public void setHidden(final Boolean hidden) {
        // Setting null clears the flag, so it is no longer written by generateLine(); this is a
        // change whenever a value was set before.
        if (isHiddenChanged(hidden)) {
            mHidden = hidden;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "hidden");
        }
    }

    /**
     * Returns the readonly value.
     * 
     * @return the readonly value. Can be null.
     */
    public Boolean getReadonly() {
        return mReadonly;
    }

    /**
     * Checks if a change of the readonly value would make a difference.
     * 
     * @param readonly
     *            the readonly value to check.
     * @return true if the value will change.
     */
    public boolean isReadonlyChanged(final Boolean readonly) {
        // Tri-state like hidden: null, TRUE and FALSE are all distinct.
        if ((mReadonly == null) && (readonly != null)) {
            return true;
        }

        if ((mReadonly != null) && !mReadonly.equals(readonly)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the readonly value.
     * 
     * @param readonly
     *            the readonly value. Can be null.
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
     * Returns the printable value.
     * 
     * @return the printable value. Can be null.
     */
    public Boolean getPrintable() {
        return mPrintable;
    }

    /**
     * Checks if a change of the printable value would make a difference.
     * 
     * @param printable
     *            the printable value to check.
     * @return true if the value will change.
     */
    public boolean isPrintableChanged(final Boolean printable) {
        // Tri-state like hidden: null, TRUE and FALSE are all distinct.
        if ((mPrintable == null) && (printable != null)) {
            return true;
        }

        if ((mPrintable != null) && !mPrintable.equals(printable)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the printable value.
     * 
     * @param printable
     *            the printable value. Can be null.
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
     * Returns the onFocus value.
     * 
     * @return the onFocus value. Can be null.
     */
    public FormFieldEvent getOnFocus() {
        return mOnFocus;
    }

    /**
     * Checks if a change of the onFocus value would make a difference.
     * 
     * @param onFocus
     *            the onFocus value to check.
     * @return true if the value will change.
     */
    public boolean isOnFocusChanged(final FormFieldEvent onFocus) {
        // Events are compared with FormFieldEvent.equals; null means the event is unset and is not
        // written at all.
        if ((mOnFocus == null) && (onFocus != null)) {
            return true;
        }

        if ((mOnFocus != null) && !mOnFocus.equals(onFocus)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the onFocus value.
     * 
     * @param onFocus
     *            the onFocus value. Can be null.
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
     * Returns the onBlur value.
     * 
     * @return the onBlur value. Can be null.
     */
    public FormFieldEvent getOnBlur() {
        return mOnBlur;
    }

    /**
     * Checks if a change of the onBlur value would make a difference.
     * 
     * @param onBlur
     *            the onBlur value to check.
     * @return true if the value will change.
     */
    public boolean isOnBlurChanged(final FormFieldEvent onBlur) {
        if ((mOnBlur == null) && (onBlur != null)) {
            return true;
        }

        if ((mOnBlur != null) && !mOnBlur.equals(onBlur)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the onBlur value.
     * 
     * @param onBlur
     *            the onBlur value. Can be null.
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
     * Returns the onValidate value.
     * 
     * @return the onValidate value. Can be null.
     */
    public FormFieldEvent getOnValidate() {
        return mOnValidate;
    }

    /**
     * Checks if a change of the onValidate value would make a difference.
     * 
     * @param onValidate
     *            the onValidate value to check.
     * @return true if the value will change.
     */
    public boolean isOnValidateChanged(final FormFieldEvent onValidate) {
        if ((mOnValidate == null) && (onValidate != null)) {
            return true;
        }

        if ((mOnValidate != null) && !mOnValidate.equals(onValidate)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the onValidate value.
     * 
     * @param onValidate
     *            the onValidate value. Can be null.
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
     * Returns the onMousePressed value.
     * 
     * @return the onMousePressed value. Can be null.
     */
    public FormFieldEvent getOnMousePressed() {
        return mOnMousePressed;
    }

    /**
     * Checks if a change of the onMousePressed value would make a difference.
     * 
     * @param onMousePressed
     *            the onMousePressed value to check.
     * @return true if the value will change.
     */
    public boolean isOnMousePressedChanged(final FormFieldEvent onMousePressed) {
        if ((mOnMousePressed == null) && (onMousePressed != null)) {
            return true;
        }

        if ((mOnMousePressed != null) && !mOnMousePressed.equals(onMousePressed)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the onMousePressed value.
     * 
     * @param onMousePressed
     *            the onMousePressed value. Can be null.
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
     * Returns the onMouseReleased value.
     * 
     * @return the onMouseReleased value. Can be null.
     */
    public FormFieldEvent getOnMouseReleased() {
        return mOnMouseReleased;
    }

    /**
     * Checks if a change of the onMouseReleased value would make a difference.
     * 
     * @param onMouseReleased
     *            the onMouseReleased value to check.
     * @return true if the value will change.
     */
    public boolean isOnMouseReleasedChanged(final FormFieldEvent onMouseReleased) {
        if ((mOnMouseReleased == null) && (onMouseReleased != null)) {
            return true;
        }

        if ((mOnMouseReleased != null) && !mOnMouseReleased.equals(onMouseReleased)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the onMouseReleased value.
     * 
     * @param onMouseReleased
     *            the onMouseReleased value. Can be null.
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
     * Returns the onModify value.
     * 
     * @return the onModify value. Can be null.
     */
    public FormFieldEvent getOnModify() {
        return mOnModify;
    }

    /**
     * Checks if a change of the onModify value would make a difference.
     * 
     * @param onModify
     *            the onModify value to check.
     * @return true if the value will change.
     */
    public boolean isOnModifyChanged(final FormFieldEvent onModify) {
        if ((mOnModify == null) && (onModify != null)) {
            return true;
        }

        if ((mOnModify != null) && !mOnModify.equals(onModify)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the onModify value.
     * 
     * @param onModify
     *            the onModify value. Can be null.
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
     * Returns the onClick value.
     * 
     * @return the onClick value. Can be null.
     */
    public FormFieldEvent getOnClick() {
        return mOnClick;
    }

    /**
     * Checks if a change of the onClick value would make a difference.
     * 
     * @param onClick
     *            the onClick value to check.
     * @return true if the value will change.
     */
    public boolean isOnClickChanged(final FormFieldEvent onClick) {
        if ((mOnClick == null) && (onClick != null)) {
            return true;
        }

        if ((mOnClick != null) && !mOnClick.equals(onClick)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the onClick value.
     * 
     * @param onClick
     *            the onClick value. Can be null.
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
     * Returns the onFormat value.
     * 
     * @return the onFormat value. Can be null.
     */
    public FormFieldEvent getOnFormat() {
        return mOnFormat;
    }

    /**
     * Checks if a change of the onFormat value would make a difference.
     * 
     * @param onFormat
     *            the onFormat value to check.
     * @return true if the value will change.
     */
    public boolean isOnFormatChanged(FormFieldEvent onFormat) {
        // Same rule as the other events, although this one is written second among the events in
        // generateLine().
        if ((mOnFormat == null) && (onFormat != null)) {
            return true;
        }

        if ((mOnFormat != null) && !mOnFormat.equals(onFormat)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the onFormat value.
     * 
     * @param onFormat
     *            the onFormat value. Can be null.
     */
    public void setOnFormat(FormFieldEvent onFormat) {
        if (isOnFormatChanged(onFormat)) {
            mOnFormat = onFormat;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "onFormat");
        }
    }

    /**
     * Returns the width value.
     * 
     * @return the width value. Can be null.
     */
    public UnitValue getWidth() {
        return mWidth;
    }

    /**
     * Checks if a change of the width value would make a difference.
     * 
     * @param width
     *            the width value to check.
     * @return true if the value will change.
     */
    public boolean isWidthChanged(UnitValue width) {
        // Same null-aware equals check as x; width and height are compared independently of each
        // other.
        if ((mWidth == null) && (width != null)) {
            return true;
        }

        if ((mWidth != null) && !mWidth.equals(width)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the width value.
     * 
     * @param width
     *            the width value. Can be null.
     */
    public void setWidth(UnitValue width) {
        if (isWidthChanged(width)) {
            mWidth = width;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "width");
        }
    }

    /**
     * Returns the height value.
     * 
     * @return the height value. Can be null.
     */
    public UnitValue getHeight() {
        return mHeight;
    }

    /**
     * Checks if a change of the height value would make a difference.
     * 
     * @param height
     *            the height value to check.
     * @return true if the value will change.
     */
    public boolean isHeightChanged(UnitValue height) {
        if ((mHeight == null) && (height != null)) {
            return true;
        }

        if ((mHeight != null) && !mHeight.equals(height)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the height value.
     * 
     * @param height
     *            the height value. Can be null.
     */
    public void setHeight(UnitValue height) {
        if (isHeightChanged(height)) {
            mHeight = height;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "height");
        }
    }

    /**
     * Returns the transparent value.
     * 
     * @return the transparent value. Can be null.
     */
    public Boolean getTransparent() {
        return mTransparent;
    }

    /**
     * Checks if a change of the transparent value would make a difference.
     * 
     * @param transparent
     *            the transparent value to check.
     * @return true if the value will change.
     */
    public boolean isTransparentChanged(Boolean transparent) {
        // Tri-state like the other flags: null, TRUE and FALSE are all distinct.
        if ((mTransparent == null) && (transparent != null)) {
            return true;
        }

        if ((mTransparent != null) && !mTransparent.equals(transparent)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the transparent value.
     * 
     * @param transparent
     *            the transparent value. Can be null.
     */
    public void setTransparent(Boolean transparent) {
        if (isTransparentChanged(transparent)) {
            mTransparent = transparent;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "transparent");
        }
    }

    /**
     * Returns the reasons value.
     * 
     * @return the reasons value. Can be null.
     */
    public String[] getReasons() {
        return mReasons;
    }

    /**
     * Checks if a change of the reasons value would make a difference.
     * 
     * @param reasons
     *            the reasons value to check.
     * @return true if the value will change.
     */
    public boolean isReasonsChanged(String[] reasons) {
        if ((mReasons == null) && (reasons != null)) {
            return true;
        }

        if ((mReasons != null) && !Arrays.equals(mReasons, reasons)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the reasons value.
     * 
     * @param reasons
     *            the reasons value. Can be null.
     */
    public void setReasons(String[] reasons) {
        if (isReasonsChanged(reasons)) {
            mReasons = reasons;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "reasons");
        }
    }

    /**
     * Returns the reasonOptional value.
     * 
     * @return the reasonOptional value. Can be null.
     */
    public Boolean getReasonOptional() {
        return mReasonOptional;
    }

    /**
     * Checks if a change of the reasonOptional value would make a difference.
     * 
     * @param reasonOptional
     *            the reasonOptional value to check.
     * @return true if the value will change.
     */
    public boolean isReasonOptionalChanged(Boolean reasonOptional) {
        // Tri-state: null, TRUE and FALSE are all distinct.
        if ((mReasonOptional == null) && (reasonOptional != null)) {
            return true;
        }

        if ((mReasonOptional != null) && !mReasonOptional.equals(reasonOptional)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the reasonOptional value.
     * 
     * @param reasonOptional
     *            the reasonOptional value. Can be null.
     */
    public void setReasonOptional(Boolean reasonOptional) {
        if (isReasonOptionalChanged(reasonOptional)) {
            mReasonOptional = reasonOptional;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "reasonOptional");
        }
    }

    /**
     * Returns the required value.
     * 
     * @return the required value. Can be null.
     */
    public Boolean getRequired() {
        return mRequired;
    }

    /**
     * Checks if a change of the required value would make a difference.
     * 
     * @param required
     *            the required value to check.
     * @return true if the value will change.
     */
    public boolean isRequiredChanged(Boolean required) {
        // Tri-state: null, TRUE and FALSE are all distinct. This property falls in the "Basic"
        // category in PROPERTY_CATEGORIES.
        if ((mRequired == null) && (required != null)) {
            return true;
        }

        if ((mRequired != null) && !mRequired.equals(required)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the required value.
     * 
     * @param required
     *            the required value. Can be null.
     */
    public void setRequired(Boolean required) {
        if (isRequiredChanged(required)) {
            mRequired = required;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "required");
        }
    }

    /**
     * Returns the font value.
     * 
     * @return the font value. Can be null.
     */
    public FontInformation getFont() {
        return mFont;
    }

    /**
     * Checks if a change of the font value would make a difference.
     * 
     * @param font
     *            the font value to check.
     * @return true if the value will change.
     */
    public boolean isFontChanged(FontInformation font) {
        // Fonts are compared with FontInformation.equals; null means no font is written.
        if ((mFont == null) && (font != null)) {
            return true;
        }

        if ((mFont != null) && !mFont.equals(font)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the font value.
     * 
     * @param font
     *            the font value. Can be null.
     */
    public void setFont(FontInformation font) {
        // Same guarded sequence as the other setters; the "font" event fires only on a real
        // change.
        if (isFontChanged(font)) {
            mFont = font;

            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "font");
        }
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.AtomSyntax#isGlobalValue()
     */
    boolean isGlobalValue() {
        // Always false for this element, whatever its properties hold.
        return false;
    }

    /**
     * @see ISyntaxElement#getPropertyValue(String)
     */
    public Object getPropertyValue(final String propertyName) {
        // Names are matched exactly and case-sensitively against the same strings as
        // PROPERTY_NAMES. An unknown name returns null, and every known name goes through toObject
        // with its getter's value.
        if ("x".equals(propertyName)) {
            return toObject(getX());
        } else if ("y".equals(propertyName)) {
            return toObject(getY());
        } else if ("name".equals(propertyName)) {
            return toObject(getName());
        } else if ("alternateName".equals(propertyName)) {
            return toObject(getAlternateName());
        } else if ("backgroundColor".equals(propertyName)) {
            return toObject(getBackgroundColor());
        } else if ("borderColor".equals(propertyName)) {
            return toObject(getBorderColor());
        } else if ("color".equals(propertyName)) {
            return toObject(getColor());
        } else if ("hidden".equals(propertyName)) {
            return toObject(getHidden());
        } else if ("readonly".equals(propertyName)) {
            return toObject(getReadonly());
        } else if ("printable".equals(propertyName)) {
            return toObject(getPrintable());
        } else if ("onFocus".equals(propertyName)) {
            return toObject(getOnFocus());
        } else if ("onBlur".equals(propertyName)) {
            return toObject(getOnBlur());
        } else if ("onValidate".equals(propertyName)) {
            return toObject(getOnValidate());
        } else if ("onMousePressed".equals(propertyName)) {
            return toObject(getOnMousePressed());
        } else if ("onMouseReleased".equals(propertyName)) {
            return toObject(getOnMouseReleased());
        } else if ("onModify".equals(propertyName)) {
            return toObject(getOnModify());
        } else if ("onClick".equals(propertyName)) {
            return toObject(getOnClick());
        } else if ("onFormat".equals(propertyName)) {
            return toObject(getOnFormat());
        } else if ("width".equals(propertyName)) {
            return toObject(getWidth());
        } else if ("height".equals(propertyName)) {
            return toObject(getHeight());
        } else if ("transparent".equals(propertyName)) {
            return toObject(getTransparent());
        } else if ("reasons".equals(propertyName)) {
            return toObject(getReasons());
        } else if ("reasonOptional".equals(propertyName)) {
            return toObject(getReasonOptional());
        } else if ("required".equals(propertyName)) {
            return toObject(getRequired());
        } else if ("font".equals(propertyName)) {
            return toObject(getFont());
        } else
            return null;
    }

    /**
     * @see ISyntaxElement#setPropertyValue(String, Object)
     */
    public void setPropertyValue(final String propertyName, final Object value) {
        // The checks are separate ifs rather than else-ifs, but since the names are distinct at
        // most one setter runs. An unknown name changes nothing and throws nothing.
        if ("x".equals(propertyName)) {
            // The value is cast to the type listed for the name in PROPERTY_CLASSES; a value of
            // another type throws ClassCastException. A null value passes the cast and clears the
            // property.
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

        if ("width".equals(propertyName)) {
            setWidth((UnitValue) value);
        }

        if ("height".equals(propertyName)) {
            setHeight((UnitValue) value);
        }

        if ("transparent".equals(propertyName)) {
            setTransparent((Boolean) value);
        }

        // The cast needs a String[]; any other array type fails the cast.
        if ("reasons".equals(propertyName)) {
            setReasons((String[]) value);
        }

        if ("reasonOptional".equals(propertyName)) {
            setReasonOptional((Boolean) value);
        }

        if ("required".equals(propertyName)) {
            setRequired((Boolean) value);
        }

        if ("font".equals(propertyName)) {
            setFont((FontInformation) value);
        }
    }

    /**
     * @see ISyntaxElement#getPropertyNames()
     */
    private static final String[] PROPERTY_NAMES = new String[] { "x", "y", "name", "alternateName", "backgroundColor",
            "borderColor", "color", "hidden", "readonly", "printable", "onFocus", "onBlur", "onValidate",
            "onMousePressed", "onMouseReleased", "onModify", "onClick", "onFormat", "width", "height", "transparent",
            "reasons", "reasonOptional", "required", "font" };

    /**
     * This array is parallel to PROPERTY_NAMES, with 25 entries, each at the same index as its
     * name. Inserting or removing a property means editing all three arrays at the same position.
     * A null entry assigns no category to that property.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[] { "Position size", "Position size", null, null,
            "Appearance", "Appearance", "Appearance", null, null, null, "Events", "Events", "Events", "Events",
            "Events", "Events", "Events", "Events", "Position size", "Position size", null, null, null, "Basic",
            "Appearance" };

    /**
     * This array is parallel to PROPERTY_NAMES, and each class must match the cast used for that
     * name in setPropertyValue, for example String[].class for "reasons".
     */
    private static final Class[] PROPERTY_CLASSES = new Class[] { UnitValue.class, UnitValue.class, String.class,
            String.class, Color.class, Color.class, Color.class, Boolean.class, Boolean.class, Boolean.class,
            FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class,
            FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, UnitValue.class,
            UnitValue.class, Boolean.class, String[].class, Boolean.class, Boolean.class, FontInformation.class };

    /**
     * @see ISyntaxElement#getPropertyNames()
     */
    public String[] getPropertyNames() {
        // The shared static array is returned itself, so a caller that modified it would change
        // the names for every instance.
        return PROPERTY_NAMES;
    }

    /**
     * @see ISyntaxElement#getPropertyClasses()
     */
    public Class[] getPropertyClasses() {
        // The shared static array is returned itself, so callers must not modify it.
        return PROPERTY_CLASSES;
    }

    /**
     * @see ISyntaxElement#getPropertyCategories()
     */
    public String[] getPropertyCategories() {
        // The shared static array is returned itself; its null entries are passed on unchanged.
        return PROPERTY_CATEGORIES;
    }
}
