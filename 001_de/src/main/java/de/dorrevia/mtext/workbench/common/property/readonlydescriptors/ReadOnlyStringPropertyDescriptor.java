/*
 * Describes a string property that is edited with a plain text cell editor unless it is read-only.
 * In range mode the editor has a border and stays shown by ignoring deactivate. When a value is
 * required, an empty value is labelled with a localized marker wrapped in asterisks instead of
 * blank text.
 */
package de.dorrevia.mtext.workbench.common.property.readonlydescriptors;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.StringPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ReadOnlyStringPropertyDescriptor extends StringPropertyDescriptor {

	private final boolean mReadOnly;
	private final boolean mRangeMode;
	private final boolean mValueRequired;

	public ReadOnlyStringPropertyDescriptor(final Object id, final String displayName, final boolean readOnly) {
		this(id, displayName, readOnly, false, false);
	}

	public ReadOnlyStringPropertyDescriptor(final Object id, final String displayName, final boolean readOnly,
		final boolean rangeMode) {
		this(id, displayName, readOnly, rangeMode, false);
	}

	public ReadOnlyStringPropertyDescriptor(final Object id, final String displayName, final boolean readOnly,
		final boolean rangeMode, final boolean valueRequired) {
		super(id, displayName);
		this.mReadOnly = readOnly;
		this.mRangeMode = rangeMode;
		mValueRequired = valueRequired;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CellEditor createPropertyEditor(final Composite parent) {
		if (this.mReadOnly) {
			return null;
		} else {
			CellEditor editor;
			// No conversion methods are overridden here, so the editor's text string goes to and
			// from the property as is.
			editor = new TextCellEditor(parent, this.mRangeMode ? SWT.BORDER : SWT.NULL) {

				@Override
				public void deactivate() {
					// Skipping super.deactivate in range mode keeps the text control visible after
					// editing ends.
					if (!ReadOnlyStringPropertyDescriptor.this.mRangeMode) {
						super.deactivate();
					}
				}
			};

			if (this.getValidator() != null) {
				editor.setValidator(this.getValidator());
			}
			return editor;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LabelProvider getLabelProvider() {
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				// toString is called on the element directly, so the element must be non-null
				// whenever mValueRequired is set. A non-empty value, or any value when none is
				// required, gets LabelProvider's default text.
				if (ReadOnlyStringPropertyDescriptor.this.mValueRequired && element.toString().length() == 0) {
					return "*" + Messages.getString("ReadOnlyStringPropertyDescriptor.VALUE_REQUIRED") + "*"; //$NON-NLS-1$ //$NON-NLS-2$
				}

				return super.getText(element);
			};

		};
	}
}
