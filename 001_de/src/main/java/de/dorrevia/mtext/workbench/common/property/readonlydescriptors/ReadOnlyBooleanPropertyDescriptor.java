/*
 * Supplies a boolean property descriptor whose editor is either switched off or offered as a
 * non-editable drop-down of the labels in mLabels. The combo converts values in both directions
 * through the inherited editorToProperty and propertyToEditor, so the property side sees only what
 * those methods produce. A key release moves the selection to an item that starts with the typed
 * character. The label provider maps booleans and integer indexes to those same labels, unless
 * another label provider has been set.
 */
package de.dorrevia.mtext.workbench.common.property.readonlydescriptors;

import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ReadOnlyBooleanPropertyDescriptor extends BooleanPropertyDescriptor {

	private boolean mShowBorder;
	private final boolean mReadOnly;

	public ReadOnlyBooleanPropertyDescriptor(final Object id, final String displayName, final boolean readOnly,
		final boolean allowEmptyValue, final boolean showBorder) {
		super(id, displayName, allowEmptyValue, true);
		mShowBorder = showBorder;
		mReadOnly = readOnly;
	}

	public ReadOnlyBooleanPropertyDescriptor(final Object id, final String displayName, final boolean readOnly,
		final boolean allowEmptyValue, final String[] entries, final boolean showBorder) {
		super(id, displayName, allowEmptyValue, entries, true);
		mShowBorder = showBorder;
		mReadOnly = readOnly;
	}

	public ReadOnlyBooleanPropertyDescriptor(final Object id, final String displayName, final boolean readOnly,
		final boolean allowEmptyValue) {
		this(id, displayName, readOnly, allowEmptyValue, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CellEditor createPropertyEditor(final Composite parent) {
		// Returning null gives the property sheet no editor, so the value is shown but cannot be
		// changed.
		if (this.mReadOnly) {
			return null;
		} else {
			final int style;
			CellEditor editor;
			// READ_ONLY stops the user from typing free text, so only the listed labels can be
			// picked.
			style = SWT.READ_ONLY | SWT.DROP_DOWN;
			editor = new ComboBoxCellEditor(parent, this.mLabels, this.mShowBorder ? style | SWT.BORDER : style) {

				/**
				 * {@inheritDoc}
				 */
				@Override
				protected Object doGetValue() {
					final Object value;
					value = super.doGetValue();
					return ReadOnlyBooleanPropertyDescriptor.this.editorToProperty(null, value);
				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				protected void doSetValue(final Object value) {
					final Object editorValue;
					editorValue = ReadOnlyBooleanPropertyDescriptor.this.propertyToEditor(null, value);
					super.doSetValue(editorValue);
				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				protected void keyReleaseOccured(final KeyEvent keyEvent) {
					super.keyReleaseOccured(keyEvent);
					int index;

					index = 0;
					// Every matching item is selected in turn, so the last item starting with the
					// typed character wins. With items "Yes" and "No", typing 'n' selects index 1.
					// A key that matches nothing leaves the selection as it was. super.doSetValue
					// takes the raw index and skips the propertyToEditor conversion of the
					// override above.
					for (final String item : getItems()) {
						if (item.toLowerCase().startsWith(String.valueOf(keyEvent.character).toLowerCase())) {
							super.doSetValue(index);
						}
						index++;
					}
				}
			};

			final ICellEditorValidator validator;
			validator = getValidator();
			// With no validator the editor is left without one instead of being given null.
			if (validator != null) {
				editor.setValidator(validator);
			}
			return editor;
		}
	}

	/**
	 * Boolean true maps to mLabels[0] and false to mLabels[1]. An Integer is used directly as an
	 * index into mLabels, so it must lie within the array's bounds. Any other value falls back to
	 * LabelProvider's default text.
	 */
	final LabelProvider descLabelProvider = new LabelProvider() {

		@Override
		public String getText(Object element) {
			if (element instanceof Boolean) {
				if (((Boolean) element).booleanValue()) {
					return ReadOnlyBooleanPropertyDescriptor.this.mLabels[0];
				}
				return ReadOnlyBooleanPropertyDescriptor.this.mLabels[1];
			} else if (element instanceof Integer) {
				return ReadOnlyBooleanPropertyDescriptor.this.mLabels[((Integer) element).intValue()];
			}
			return super.getText(element);
		};

		@Override
		public Image getImage(Object element) {
			return super.getImage(element);
		};
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ILabelProvider getLabelProvider() {
		// A label provider set from outside takes precedence, and descLabelProvider is used only
		// when none is set.
		if (this.isLabelProviderSet()) {
			return super.getLabelProvider();
		}
		return descLabelProvider;
	}
}
