/*
 * Describes a bounded double property that is edited as text unless it is read-only. Text passes
 * through editorToProperty on the way out and through propertyToEditor on the way in. In range
 * mode the editor gets a border and ignores deactivate, so its control stays visible after editing
 * ends.
 */
package de.dorrevia.mtext.workbench.common.property.readonlydescriptors;

import de.dorrevia.mtext.workbench.common.property.DoublePropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ReadOnlyDoublePropertyDescriptor extends DoublePropertyDescriptor {

	protected final boolean mReadOnly;
	protected final boolean mRangeMode;
	protected final boolean mShowBorder;

	public ReadOnlyDoublePropertyDescriptor(final Object id, final String displayName, final boolean readOnly,
		final boolean rangeMode, final boolean showBorder) {
		// The lower bound is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
		// double and would exclude zero and every negative value.
		super(id, displayName, -Double.MAX_VALUE, Double.MAX_VALUE);
		mReadOnly = readOnly;
		mRangeMode = rangeMode;
		mShowBorder = showBorder;
	}

	public ReadOnlyDoublePropertyDescriptor(final Object id, final String displayName, final boolean readOnly) {
		this(id, displayName, -Double.MAX_VALUE, Double.MAX_VALUE, readOnly);
	}

	public ReadOnlyDoublePropertyDescriptor(final Object id, final String displayName, final double minimumIn,
		final double maximumIn, final boolean readOnly) {
		// Delegates with empty values disallowed and Double.MAX_VALUE as the default. The chain
		// ends with range mode off and no border.
		this(id, displayName, minimumIn, maximumIn, false, Double.MAX_VALUE, readOnly);
	}

	public ReadOnlyDoublePropertyDescriptor(final Object id, final String displayName, final double minimumIn,
		final double maximumIn, final boolean emptyValueAllowed, final double defaultValueIn, final boolean readOnly) {
		this(id, displayName, minimumIn, maximumIn, emptyValueAllowed, defaultValueIn, readOnly, false);
	}

	public ReadOnlyDoublePropertyDescriptor(final Object id, final String displayName, final double minimumIn,
		final double maximumIn, final boolean emptyValueAllowed, final double defaultValueIn, final boolean readOnly,
		final boolean rangeMode) {
		super(id, displayName, minimumIn, maximumIn, emptyValueAllowed, defaultValueIn);
		this.mReadOnly = readOnly;
		mRangeMode = rangeMode;
		// Only the five-argument constructor can turn a border on; every chain through this
		// constructor leaves it off.
		mShowBorder = false;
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
			int style = 0;
			// Range mode adds a border even when mShowBorder is false.
			if (mRangeMode || mShowBorder) {
				style |= SWT.BORDER;
			}
			editor = new TextCellEditor(parent, style) {
				/** {@inheritDoc} */
				@Override
				protected Object doGetValue() {
					return ReadOnlyDoublePropertyDescriptor.this.editorToProperty(null, super.doGetValue());
				}

				/** {@inheritDoc} */
				@Override
				protected void doSetValue(final Object value) {
					super.doSetValue(ReadOnlyDoublePropertyDescriptor.this.propertyToEditor(null, value));
				}

				@Override
				public void deactivate() {
					// In range mode deactivation is swallowed and the control stays shown;
					// otherwise the editor deactivates normally.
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

}
