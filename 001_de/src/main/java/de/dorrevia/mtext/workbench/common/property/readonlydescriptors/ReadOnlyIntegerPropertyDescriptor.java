/*
 * Describes an integer property with optional read-only, range and border behaviour. Its text
 * editor converts values through editorToProperty and propertyToEditor, and in range mode it keeps
 * its control shown by skipping deactivate. When mSetEmpty is set, the label provider hides the
 * value: it returns an empty string on the first call and again for as long as the text matches
 * the text last hidden. That text is remembered in oldText, which every label provider this
 * descriptor hands out shares.
 */
package de.dorrevia.mtext.workbench.common.property.readonlydescriptors;

import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ReadOnlyIntegerPropertyDescriptor extends IntegerPropertyDescriptor {

	private final boolean mReadOnly;
	private final boolean mRangeMode;
	private final boolean mShowBorder;
	private final boolean mSetEmpty;
	/**
	 * Holds the label text last hidden. It stays null until the first getText call with mSetEmpty
	 * set.
	 */
	private String oldText = null;

	public ReadOnlyIntegerPropertyDescriptor(final Object id, final String displayName, final boolean readOnly,
		final boolean rangeMode, final boolean showBorder, boolean setEmpty) {
		super(id, displayName);
		mShowBorder = showBorder;
		mReadOnly = readOnly;
		mRangeMode = rangeMode;
		mSetEmpty = setEmpty;
	}

	public ReadOnlyIntegerPropertyDescriptor(final Object id, final String displayName, final boolean readOnly,
		final boolean rangeMode, final boolean showBorder) {
		this(id, displayName, readOnly, rangeMode, showBorder, false);
	}

	public ReadOnlyIntegerPropertyDescriptor(final Object id, final String displayName, final boolean readOnly,
		final boolean rangeMode) {
		this(id, displayName, readOnly, rangeMode, false);
	}

	public ReadOnlyIntegerPropertyDescriptor(final Object id, final String displayName, final boolean readOnly) {
		this(id, displayName, readOnly, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CellEditor createPropertyEditor(final Composite parent) {
		if (mReadOnly) {
			return null;
		} else {
			CellEditor editor;
			// SWT.NULL means no style bits. A border appears when either range mode or mShowBorder
			// is set.
			editor = new TextCellEditor(parent, mRangeMode || mShowBorder ? SWT.BORDER : SWT.NULL) {
				/** {@inheritDoc} */
				@Override
				protected Object doGetValue() {
					return ReadOnlyIntegerPropertyDescriptor.this.editorToProperty(null, super.doGetValue());
				}

				/** {@inheritDoc} */
				@Override
				protected void doSetValue(final Object value) {
					super.doSetValue(ReadOnlyIntegerPropertyDescriptor.this.propertyToEditor(null, value));
				}

				@Override
				public void deactivate() {
					// In range mode the control stays shown after editing, because
					// super.deactivate is never reached.
					if (!mRangeMode) {
						super.deactivate();
					}
				}
			};
			final ICellEditorValidator validator;
			validator = getValidator();
			if (validator != null) {
				editor.setValidator(validator);
			}
			return editor;
		}
	}

	protected boolean isReadOnly() {
		return this.mReadOnly;
	}

	protected boolean isRangeMode() {
		return this.mRangeMode;
	}

	protected boolean isShowBorder() {
		return this.mShowBorder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LabelProvider getLabelProvider() {
		// A new provider is built on every call, but all of them read and write the same oldText
		// field.
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				String actualText = super.getText(element);
				// Example: the first text "5" is stored and shown as "", and a later "5" is hidden
				// too. Then "7" is shown as "7" and oldText stays "5", so a following "5" is
				// hidden again.
				if (mSetEmpty && (oldText == null || oldText.equals(actualText))) {
					oldText = actualText;
					return "";
				}
				return actualText;
			}
		};
	}
}
