package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * This class represents a <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
 * 
 * @see ISyntaxElement
 */
public final class AtomFormFieldRadiobuttonSyntax extends AbstractAtomFormFieldSyntax
		implements IInteractiveAtomFormFieldSyntax, IRequiredAtomFormFieldSyntax {
	/**
	 * Every property is a nullable reference. For x, y and size, null means the key is not written
	 * at all.
	 */
	private UnitValue mX;

	private UnitValue mY;

	private String mName;

	private String mAlternateName;

	private Color mBackgroundColor;

	private Color mBorderColor;

	private Color mColor;

	/**
	 * The flags are Boolean objects rather than primitives, so each can be unset (null) as well as
	 * true or false. The change checks keep null apart from false.
	 */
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

	/**
	 * checked is held as a String, not a Boolean, and is compared and written as text.
	 */
	private String mChecked;

	private String mGroup;

	private UnitValue mSize;

	private Boolean mRequired;

	/**
	 * Constructs a new <code>AtomFormFieldRadiobuttonSyntax</code> with the given parameters.
	 * 
	 * @param parent The parent <code>ISyntaxElement</code>.
	 * @param snippet The <code>ISourceSnippet</code> in which the created <code>ISyntaxElement</code> will be stored.
	 * @param x The property <code>x</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>. Will be ignored, if
	 *            <code>null</code>.
	 * @param y The property <code>y</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>. Will be ignored, if
	 *            <code>null</code>.
	 * @param name The property <code>name</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param alternateName The property <code>alternateName</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param backgroundColor The property <code>backgroundColor</code> of the <code>.FORMFIELD</code>
	 *            <code>RADIOBUTTON</code>.
	 * @param borderColor The property <code>borderColor</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param color The property <code>color</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param hidden The property <code>hidden</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param readonly The property <code>readonly</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param printable The property <code>printable</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param onFocus The property <code>onFocus</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param onBlur The property <code>onBlur</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param onValidate The property <code>onValidate</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param onMousePressed The property <code>onMousePressed</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param onMouseReleased The property <code>onMouseReleased</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param onModify The property <code>onModify</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param onClick The property <code>onClick</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param onFormat The property <code>onFormat</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param editorValue The property <code>editorValue</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param applyChanges The property <code>applyChanges</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param checked The property <code>checked</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param group The property <code>group</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 * @param size The property <code>size</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>. Will be ignored,
	 *            if <code>null</code>.
	 * @param required The property <code>required</code> of the <code>.FORMFIELD</code> <code>RADIOBUTTON</code>.
	 */
	public AtomFormFieldRadiobuttonSyntax(ISyntaxElement parent, ISourceSnippet snippet, UnitValue x, UnitValue y, String name,
			String alternateName, Color backgroundColor, Color borderColor, Color color, Boolean hidden, Boolean readonly,
			Boolean printable, FormFieldEvent onFocus, FormFieldEvent onBlur, FormFieldEvent onValidate,
			FormFieldEvent onMousePressed, FormFieldEvent onMouseReleased, FormFieldEvent onModify, FormFieldEvent onClick,
			FormFieldEvent onFormat, String editorValue, ApplyChangesOption applyChanges, String checked, String group,
			UnitValue size, Boolean required) {
		// The command passed up is always FORMFIELD. The tag identifier is the class name followed
		// by whatever uniqueTagIdent() returns.
		super(parent, snippet, MTextCommand.FORMFIELD, "AtomFormFieldRadiobuttonSyntax" + uniqueTagIdent());
		// The constructor stores every value as given, and null is accepted for all of them. It
		// skips the change checks, modified(), the snippet update and the property change events
		// that the setters perform.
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
		mGroup = group;
		mSize = size;
		mRequired = required;

		// New elements are placed at the bottom of their snippet, with sort order 0.
		setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
		setSortOrder(0);
	}

	/**
	 * {@inheritDoc}.
	 */
	String generateLine() {
		// When isEmpty() holds, no source line is produced and null is returned, so callers must
		// handle a null line.
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		// Every generated line starts with this keyword pair. Each property appended after it
		// supplies its own leading separator.
		result.append(".FORMFIELD RADIOBUTTON");
		// x, y and size bypass appendProperty. They are written as " key=" followed by toString()
		// of the value, and left out completely when null. The leading space separates each
		// property from the text before it.
		result.append(mX == null ? "" : " x=" + mX.toString());
		result.append(mY == null ? "" : " y=" + mY.toString());
		// name and alternateName use the appendProperty overload that takes the flag before the
		// key rather than after the value.
		appendProperty(result, true, "name", mName);
		appendProperty(result, true, "alternateName", mAlternateName);
		// Colors are converted by formatColor, with an empty string as its second argument, before
		// they are appended.
		appendProperty(result, "backgroundColor", formatColor(mBackgroundColor, ""), false);
		appendProperty(result, "borderColor", formatColor(mBorderColor, ""), false);
		appendProperty(result, "color", formatColor(mColor, ""), false);
		appendProperty(result, "hidden", mHidden, false);
		appendProperty(result, "readonly", mReadonly, false);
		appendProperty(result, "printable", mPrintable, false);
		// An event is turned into text only when present. A null event passes null to
		// appendProperty instead of calling toString() on it, which would throw
		// NullPointerException. All events pass true as the last argument, while the plain values
		// pass false.
		appendProperty(result, "onFocus", mOnFocus == null ? null : mOnFocus.toString(), true);
		// onFormat is written directly after onFocus, not at its position in PROPERTY_NAMES.
		// Moving this call changes the order of properties in the generated line.
		appendProperty(result, "onFormat", mOnFormat == null ? null : mOnFormat.toString(), true);
		appendProperty(result, "onBlur", mOnBlur == null ? null : mOnBlur.toString(), true);
		appendProperty(result, "onValidate", mOnValidate == null ? null : mOnValidate.toString(), true);
		appendProperty(result, "onMousePressed", mOnMousePressed == null ? null : mOnMousePressed.toString(), true);
		appendProperty(result, "onMouseReleased", mOnMouseReleased == null ? null : mOnMouseReleased.toString(), true);
		appendProperty(result, "onModify", mOnModify == null ? null : mOnModify.toString(), true);
		appendProperty(result, "onClick", mOnClick == null ? null : mOnClick.toString(), true);
		appendProperty(result, "editorValue", mEditorValue, false);
		appendProperty(result, "applyChanges", mApplyChanges, false);
		appendProperty(result, "checked", mChecked, false);
		appendProperty(result, "group", mGroup, false);
		// size follows the same rule as x and y: omitted when null, otherwise appended as " size="
		// plus its toString().
		result.append(mSize == null ? "" : " size=" + mSize.toString());
		appendProperty(result, "required", mRequired, false);
		return result.toString();
	}

	/**
	 * Returns the property <code>x</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>x</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public UnitValue getX() {
		return mX;
	}

	/**
	 * Checks if the property <code>x</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param x The new value of the property <code>x</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>x</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isXChanged(UnitValue x) {
		// This is a null-safe comparison. Null against null counts as unchanged. Null against a
		// value, in either direction, counts as a change, because equals(null) is false. Otherwise
		// UnitValue.equals decides, so an equal but distinct object counts as unchanged.
		if ((mX == null && x != null) || (mX != null && !mX.equals(x))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>x</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param x The property <code>x</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setX(UnitValue x) {
		// The field is assigned before modified() and updateSnippet(true), so both see the new
		// value. The property change event fires last, so listeners observe the element and
		// snippet already updated. An unchanged value does nothing: no modification mark and no
		// event. Passing null clears x, which then drops out of the generated line.
		if (isXChanged(x)) {
			mX = x;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "x");
		}
	}

	/**
	 * Returns the property <code>y</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>y</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public UnitValue getY() {
		return mY;
	}

	/**
	 * Checks if the property <code>y</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param y The new value of the property <code>y</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>y</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isYChanged(UnitValue y) {
		if ((mY == null && y != null) || (mY != null && !mY.equals(y))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>y</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param y The property <code>y</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setY(UnitValue y) {
		// Same order as setX. Null removes y from the generated line. The event name "y" must stay
		// equal to its entry in PROPERTY_NAMES.
		if (isYChanged(y)) {
			mY = y;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "y");
		}
	}

	/**
	 * Returns the property <code>name</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>name</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Checks if the property <code>name</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param name The new value of the property <code>name</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>name</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isNameChanged(String name) {
		// The String comparison is case-sensitive. An empty string counts as a value different
		// from null, so switching between them is a change.
		if ((mName == null && name != null) || (mName != null && !mName.equals(name))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>name</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param name The property <code>name</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setName(String name) {
		if (isNameChanged(name)) {
			mName = name;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "name");
		}
	}

	/**
	 * Returns the property <code>alternateName</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>alternateName</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public String getAlternateName() {
		return mAlternateName;
	}

	/**
	 * Checks if the property <code>alternateName</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param alternateName The new value of the property <code>alternateName</code> of the
	 *            <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>alternateName</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>
	 *         has changed. <code>false</code>, otherwise.
	 */
	public boolean isAlternateNameChanged(String alternateName) {
		if ((mAlternateName == null && alternateName != null) || (mAlternateName != null && !mAlternateName.equals(alternateName))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>alternateName</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param alternateName The property <code>alternateName</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setAlternateName(String alternateName) {
		if (isAlternateNameChanged(alternateName)) {
			mAlternateName = alternateName;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "alternateName");
		}
	}

	/**
	 * Returns the property <code>backgroundColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>backgroundColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public Color getBackgroundColor() {
		return mBackgroundColor;
	}

	/**
	 * Checks if the property <code>backgroundColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param backgroundColor The new value of the property <code>backgroundColor</code> of the
	 *            <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>backgroundColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>
	 *         has changed. <code>false</code>, otherwise.
	 */
	public boolean isBackgroundColorChanged(Color backgroundColor) {
		// Color.equals decides equality. Replacing a color with an equal one is no change and
		// fires nothing.
		if ((mBackgroundColor == null && backgroundColor != null) || (mBackgroundColor != null && !mBackgroundColor.equals(backgroundColor))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>backgroundColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param backgroundColor The property <code>backgroundColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setBackgroundColor(Color backgroundColor) {
		if (isBackgroundColorChanged(backgroundColor)) {
			mBackgroundColor = backgroundColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "backgroundColor");
		}
	}

	/**
	 * Returns the property <code>borderColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>borderColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public Color getBorderColor() {
		return mBorderColor;
	}

	/**
	 * Checks if the property <code>borderColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param borderColor The new value of the property <code>borderColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>borderColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isBorderColorChanged(Color borderColor) {
		if ((mBorderColor == null && borderColor != null) || (mBorderColor != null && !mBorderColor.equals(borderColor))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>borderColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param borderColor The property <code>borderColor</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setBorderColor(Color borderColor) {
		if (isBorderColorChanged(borderColor)) {
			mBorderColor = borderColor;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "borderColor");
		}
	}

	/**
	 * Returns the property <code>color</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>color</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public Color getColor() {
		return mColor;
	}

	/**
	 * Checks if the property <code>color</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param color The new value of the property <code>color</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>color</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isColorChanged(Color color) {
		if ((mColor == null && color != null) || (mColor != null && !mColor.equals(color))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>color</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param color The property <code>color</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setColor(Color color) {
		if (isColorChanged(color)) {
			mColor = color;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "color");
		}
	}

	/**
	 * Returns the property <code>hidden</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>hidden</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public Boolean getHidden() {
		return mHidden;
	}

	/**
	 * Checks if the property <code>hidden</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param hidden The new value of the property <code>hidden</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>hidden</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isHiddenChanged(Boolean hidden) {
		// Null and Boolean.FALSE are different values here, so switching between unset and false
		// is reported as a change and fires an event.
		if ((mHidden == null && hidden != null) || (mHidden != null && !mHidden.equals(hidden))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>hidden</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param hidden The property <code>hidden</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setHidden(Boolean hidden) {
		if (isHiddenChanged(hidden)) {
			mHidden = hidden;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "hidden");
		}
	}

	/**
	 * Returns the property <code>readonly</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>readonly</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public Boolean getReadonly() {
		return mReadonly;
	}

	/**
	 * Checks if the property <code>readonly</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param readonly The new value of the property <code>readonly</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>readonly</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isReadonlyChanged(Boolean readonly) {
		if ((mReadonly == null && readonly != null) || (mReadonly != null && !mReadonly.equals(readonly))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>readonly</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param readonly The property <code>readonly</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setReadonly(Boolean readonly) {
		if (isReadonlyChanged(readonly)) {
			mReadonly = readonly;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "readonly");
		}
	}

	/**
	 * Returns the property <code>printable</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>printable</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public Boolean getPrintable() {
		return mPrintable;
	}

	/**
	 * Checks if the property <code>printable</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param printable The new value of the property <code>printable</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>printable</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isPrintableChanged(Boolean printable) {
		if ((mPrintable == null && printable != null) || (mPrintable != null && !mPrintable.equals(printable))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>printable</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param printable The property <code>printable</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setPrintable(Boolean printable) {
		if (isPrintableChanged(printable)) {
			mPrintable = printable;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "printable");
		}
	}

	/**
	 * Returns the property <code>onFocus</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>onFocus</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public FormFieldEvent getOnFocus() {
		return mOnFocus;
	}

	/**
	 * Checks if the property <code>onFocus</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param onFocus The new value of the property <code>onFocus</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>onFocus</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isOnFocusChanged(FormFieldEvent onFocus) {
		// FormFieldEvent.equals decides equality. Replacing an event with an equal one leaves the
		// element untouched.
		if ((mOnFocus == null && onFocus != null) || (mOnFocus != null && !mOnFocus.equals(onFocus))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>onFocus</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param onFocus The property <code>onFocus</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setOnFocus(FormFieldEvent onFocus) {
		if (isOnFocusChanged(onFocus)) {
			mOnFocus = onFocus;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onFocus");
		}
	}

	/**
	 * Returns the property <code>onBlur</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>onBlur</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public FormFieldEvent getOnBlur() {
		return mOnBlur;
	}

	/**
	 * Checks if the property <code>onBlur</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param onBlur The new value of the property <code>onBlur</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>onBlur</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isOnBlurChanged(FormFieldEvent onBlur) {
		if ((mOnBlur == null && onBlur != null) || (mOnBlur != null && !mOnBlur.equals(onBlur))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>onBlur</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param onBlur The property <code>onBlur</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setOnBlur(FormFieldEvent onBlur) {
		if (isOnBlurChanged(onBlur)) {
			mOnBlur = onBlur;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onBlur");
		}
	}

	/**
	 * Returns the property <code>onValidate</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>onValidate</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public FormFieldEvent getOnValidate() {
		return mOnValidate;
	}

	/**
	 * Checks if the property <code>onValidate</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param onValidate The new value of the property <code>onValidate</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>onValidate</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isOnValidateChanged(FormFieldEvent onValidate) {
		if ((mOnValidate == null && onValidate != null) || (mOnValidate != null && !mOnValidate.equals(onValidate))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>onValidate</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param onValidate The property <code>onValidate</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setOnValidate(FormFieldEvent onValidate) {
		if (isOnValidateChanged(onValidate)) {
			mOnValidate = onValidate;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onValidate");
		}
	}

	/**
	 * Returns the property <code>onMousePressed</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>onMousePressed</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public FormFieldEvent getOnMousePressed() {
		return mOnMousePressed;
	}

	/**
	 * Checks if the property <code>onMousePressed</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param onMousePressed The new value of the property <code>onMousePressed</code> of the
	 *            <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>onMousePressed</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>
	 *         has changed. <code>false</code>, otherwise.
	 */
	public boolean isOnMousePressedChanged(FormFieldEvent onMousePressed) {
		if ((mOnMousePressed == null && onMousePressed != null) || (mOnMousePressed != null && !mOnMousePressed.equals(onMousePressed))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>onMousePressed</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param onMousePressed The property <code>onMousePressed</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setOnMousePressed(FormFieldEvent onMousePressed) {
		if (isOnMousePressedChanged(onMousePressed)) {
			mOnMousePressed = onMousePressed;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onMousePressed");
		}
	}

	/**
	 * Returns the property <code>onMouseReleased</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>onMouseReleased</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public FormFieldEvent getOnMouseReleased() {
		return mOnMouseReleased;
	}

	/**
	 * Checks if the property <code>onMouseReleased</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param onMouseReleased The new value of the property <code>onMouseReleased</code> of the
	 *            <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>onMouseReleased</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>
	 *         has changed. <code>false</code>, otherwise.
	 */
	public boolean isOnMouseReleasedChanged(FormFieldEvent onMouseReleased) {
		if ((mOnMouseReleased == null && onMouseReleased != null) || (mOnMouseReleased != null && !mOnMouseReleased.equals(onMouseReleased))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>onMouseReleased</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param onMouseReleased The property <code>onMouseReleased</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setOnMouseReleased(FormFieldEvent onMouseReleased) {
		if (isOnMouseReleasedChanged(onMouseReleased)) {
			mOnMouseReleased = onMouseReleased;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onMouseReleased");
		}
	}

	/**
	 * Returns the property <code>onModify</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>onModify</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public FormFieldEvent getOnModify() {
		return mOnModify;
	}

	/**
	 * Checks if the property <code>onModify</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param onModify The new value of the property <code>onModify</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>onModify</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isOnModifyChanged(FormFieldEvent onModify) {
		if ((mOnModify == null && onModify != null) || (mOnModify != null && !mOnModify.equals(onModify))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>onModify</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param onModify The property <code>onModify</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setOnModify(FormFieldEvent onModify) {
		if (isOnModifyChanged(onModify)) {
			mOnModify = onModify;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onModify");
		}
	}

	/**
	 * Returns the property <code>onClick</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>onClick</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public FormFieldEvent getOnClick() {
		return mOnClick;
	}

	/**
	 * Checks if the property <code>onClick</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param onClick The new value of the property <code>onClick</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>onClick</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isOnClickChanged(FormFieldEvent onClick) {
		if ((mOnClick == null && onClick != null) || (mOnClick != null && !mOnClick.equals(onClick))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>onClick</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param onClick The property <code>onClick</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setOnClick(FormFieldEvent onClick) {
		if (isOnClickChanged(onClick)) {
			mOnClick = onClick;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "onClick");
		}
	}

	/**
	 * Returns the property <code>onFormat</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>onFormat</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public FormFieldEvent getOnFormat() {
		return mOnFormat;
	}

	/**
	 * Checks if the property <code>onFormat</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param onFormat The new value of the property <code>onFormat</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>onFormat</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isOnFormatChanged(FormFieldEvent onFormat) {
		if ((mOnFormat == null && onFormat != null) || (mOnFormat != null && !mOnFormat.equals(onFormat))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>onFormat</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param onFormat The property <code>onFormat</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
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
	 * Returns the property <code>editorValue</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>editorValue</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public String getEditorValue() {
		return mEditorValue;
	}

	/**
	 * Checks if the property <code>editorValue</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param editorValue The new value of the property <code>editorValue</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>editorValue</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isEditorValueChanged(String editorValue) {
		if ((mEditorValue == null && editorValue != null) || (mEditorValue != null && !mEditorValue.equals(editorValue))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>editorValue</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param editorValue The property <code>editorValue</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setEditorValue(String editorValue) {
		if (isEditorValueChanged(editorValue)) {
			mEditorValue = editorValue;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "editorValue");
		}
	}

	/**
	 * Returns the property <code>applyChanges</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>applyChanges</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public ApplyChangesOption getApplyChanges() {
		return mApplyChanges;
	}

	/**
	 * Checks if the property <code>applyChanges</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param applyChanges The new value of the property <code>applyChanges</code> of the
	 *            <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>applyChanges</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>
	 *         has changed. <code>false</code>, otherwise.
	 */
	public boolean isApplyChangesChanged(ApplyChangesOption applyChanges) {
		// ApplyChangesOption.equals decides equality. Null counts as different from every option.
		if ((mApplyChanges == null && applyChanges != null) || (mApplyChanges != null && !mApplyChanges.equals(applyChanges))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>applyChanges</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param applyChanges The property <code>applyChanges</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setApplyChanges(ApplyChangesOption applyChanges) {
		if (isApplyChangesChanged(applyChanges)) {
			mApplyChanges = applyChanges;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "applyChanges");
		}
	}

	/**
	 * Returns the property <code>checked</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>checked</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public String getChecked() {
		return mChecked;
	}

	/**
	 * Checks if the property <code>checked</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param checked The new value of the property <code>checked</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>checked</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isCheckedChanged(String checked) {
		// checked is compared as text, so two spellings of the same state, such as "true" and
		// "TRUE", count as a change.
		if ((mChecked == null && checked != null) || (mChecked != null && !mChecked.equals(checked))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>checked</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param checked The property <code>checked</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setChecked(String checked) {
		if (isCheckedChanged(checked)) {
			mChecked = checked;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "checked");
		}
	}

	/**
	 * Returns the property <code>group</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>group</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public String getGroup() {
		return mGroup;
	}

	/**
	 * Checks if the property <code>group</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param group The new value of the property <code>group</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>group</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isGroupChanged(String group) {
		if ((mGroup == null && group != null) || (mGroup != null && !mGroup.equals(group))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>group</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param group The property <code>group</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setGroup(String group) {
		if (isGroupChanged(group)) {
			mGroup = group;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "group");
		}
	}

	/**
	 * Returns the property <code>size</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>size</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public UnitValue getSize() {
		return mSize;
	}

	/**
	 * Checks if the property <code>size</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param size The new value of the property <code>size</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>size</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isSizeChanged(UnitValue size) {
		if ((mSize == null && size != null) || (mSize != null && !mSize.equals(size))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>size</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param size The property <code>size</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public void setSize(UnitValue size) {
		// Same order as setX. Null removes size from the generated line.
		if (isSizeChanged(size)) {
			mSize = size;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "size");
		}
	}

	/**
	 * Returns the property <code>required</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @return The property <code>required</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 */
	public Boolean getRequired() {
		return mRequired;
	}

	/**
	 * Checks if the property <code>required</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has changed.
	 * 
	 * @param required The new value of the property <code>required</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * @return <code>true</code>, if the property <code>required</code> of the <code>AtomFormFieldRadiobuttonSyntax</code> has
	 *         changed. <code>false</code>, otherwise.
	 */
	public boolean isRequiredChanged(Boolean required) {
		// As with the other flags, null and false count as different values.
		if ((mRequired == null && required != null) || (mRequired != null && !mRequired.equals(required))) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the property <code>required</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
	 * 
	 * @param required The property <code>required</code> of the <code>AtomFormFieldRadiobuttonSyntax</code>.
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
	 * {@inheritDoc}.
	 */
	boolean isGlobalValue() {
		// This element never reports a global value.
		return false;
	}

	// Attribute query stuff...

	/**
	 * {@inheritDoc}.
	 */
	public Object getPropertyValue(String propertyName) {
		// Names are compared case-sensitively. An unknown name returns null, the same result as a
		// known property that is unset, so a null result does not show that the name was valid.
		if ("x".equals(propertyName)) {
			// Every value is passed through toObject before it is returned, including null ones.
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
		if ("checked".equals(propertyName)) {
			return toObject(getChecked());
		}
		if ("group".equals(propertyName)) {
			return toObject(getGroup());
		}
		if ("size".equals(propertyName)) {
			return toObject(getSize());
		}
		if ("required".equals(propertyName)) {
			return toObject(getRequired());
		}
		return null;
	}

	/**
	 * {@inheritDoc}.
	 */
	public void setPropertyValue(String propertyName, Object value) {
		// The checks are not chained with else, but the names are distinct, so at most one setter
		// runs. An unknown name changes nothing and reports nothing. A value of the wrong type
		// throws ClassCastException. Null passes every cast and clears the named property through
		// its setter.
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
		if ("checked".equals(propertyName)) {
			setChecked((String) value);
		}
		if ("group".equals(propertyName)) {
			setGroup((String) value);
		}
		if ("size".equals(propertyName)) {
			setSize((UnitValue) value);
		}
		if ("required".equals(propertyName)) {
			setRequired((Boolean) value);
		}
	}

	/**
	 * PROPERTY_NAMES, PROPERTY_CATEGORIES and PROPERTY_CLASSES are parallel arrays. Entry i of
	 * each one describes the same property, so all three must keep 24 entries in the same order.
	 * Each name must also match the string used for it in getPropertyValue, in setPropertyValue
	 * and in the firePropertyChangeEvent call of its setter.
	 */
	private final static String[] PROPERTY_NAMES = { "x", "y", "name", "alternateName", "backgroundColor", "borderColor",
			"color", "hidden", "readonly", "printable", "onFocus", "onBlur", "onValidate", "onMousePressed", "onMouseReleased",
			"onModify", "onClick", "onFormat", "editorValue", "applyChanges", "checked", "group", "size", "required" };

	/**
	 * A null entry leaves that property without a category. Indexes 0 and 1 (x and y) fall under
	 * "Position size" and index 23 (required) under "Basic".
	 */
	private final static String[] PROPERTY_CATEGORIES = { "Position size", "Position size", null, null, "Appearance", "Appearance",
			"Appearance", null, null, null, "Events", "Events", "Events", "Events", "Events", "Events", "Events", "Events",
			"Editor interactivity", "Editor interactivity", null, null, null, "Basic" };

	/**
	 * Each class must be the type that setPropertyValue casts to for the same name. If they
	 * disagree, setting that property through setPropertyValue throws ClassCastException.
	 */
	private final static Class[] PROPERTY_CLASSES = { UnitValue.class, UnitValue.class, String.class, String.class, Color.class,
			Color.class, Color.class, Boolean.class, Boolean.class, Boolean.class, FormFieldEvent.class, FormFieldEvent.class,
			FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class, FormFieldEvent.class,
			FormFieldEvent.class, String.class, ApplyChangesOption.class, String.class, String.class, UnitValue.class,
			Boolean.class };

	/**
	 * {@inheritDoc}.
	 */
	public String[] getPropertyNames() {
		// The same static array is returned to every caller, not a copy, so it must be treated as
		// read-only. A change to it would be seen by every instance.
		return PROPERTY_NAMES;
	}

	/**
	 * {@inheritDoc}.
	 */
	public Class[] getPropertyClasses() {
		// This shared array must also be treated as read-only and stay aligned with
		// PROPERTY_NAMES.
		return PROPERTY_CLASSES;
	}

	/**
	 * {@inheritDoc}.
	 */
	public String[] getPropertyCategories() {
		// This shared array must also be treated as read-only. Its null entries are part of the
		// result.
		return PROPERTY_CATEGORIES;
	}

}
