/*
 * Edits a frame width in the property sheet, where two special width values, automatic and parent,
 * appear as localized labels and any other width appears as centimetre text. The label provider,
 * the validator and the cell editor each apply the same label-to-value mapping, so the three must
 * agree on the two label strings. A null value is displayed and edited as automatic. The editor is
 * an editable combo: the two labels are offered as items, and any other width can be typed in.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.property.UnitValueCellEditor;
import de.dorrevia.mtext.workbench.common.property.UnitValueCellEditorValidator;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Messages;

import java.text.ParseException;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor for frame widths, offering an editable combo with the
 * automatic and parent width choices.
 *
 */
public class FrameWidthPropertyDescriptor extends PropertyDescriptor
{
	/**
	 * These labels serve as combo items, as display text, and as the exact strings that the
	 * validator and doGetValue compare typed text against.
	 */
	private static final String PARENT_WIDTH = Messages.getString("FrameWidthPropertyDescriptor.FRAME_WIDTH_PARENT");
	private static final String AUTOMATIC = Messages.getString("FrameWidthPropertyDescriptor.FRAME_WIDTH_AUTO");

	public FrameWidthPropertyDescriptor(Object id, String displayName)
	{
		super(id, displayName);
		setValidator(createValidator());
		setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				if (element instanceof UnitValue)
				{
					UnitValue value = (UnitValue) element;

					// The special values are checked before general formatting, because they are
					// UnitValue instances too and would otherwise be printed as plain numbers.
					if (MTextDocumentSyntaxParser.AUTOMATIC_FRAME_WIDTH_VALUE.equals(value))
						return AUTOMATIC;

					if (MTextDocumentSyntaxParser.PARENT_FRAME_WIDTH_VALUE.equals(value))
						return PARENT_WIDTH;

					// Any other width is shown in centimetres with three decimals; a null element
					// falls through to the automatic label, which matches doSetValue.
					return value.toString(UnitValue.CM, 3);
				}
				else if (element == null)
					return AUTOMATIC;
					
				else
					return element.toString();
			}
		});
	}

	/**
	 * The validator receives the raw combo text, so the two labels are accepted as they are; any
	 * other text goes to UnitValueCellEditorValidator, built here with both constructor arguments
	 * null.
	 */
	ICellEditorValidator createValidator()
	{
		return new UnitValueCellEditorValidator(null, null)
		{
			@Override
			public String isValid(Object value)
			{
				String text = value.toString();
				
				if (AUTOMATIC.equals(text))
					return null;					
				
				if (PARENT_WIDTH.equals(text))
					return null;					
				
				return super.isValid(value);
			}
		};
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		// The two labels become the drop-down items; createControl makes the combo editable so
		// that free widths can also be typed.
		FrameWidthPropertyCellEditor editor = new FrameWidthPropertyCellEditor(
				parent, new String[] { AUTOMATIC, PARENT_WIDTH });
		return editor;
	}

	private static class FrameWidthPropertyCellEditor extends ComboBoxCellEditor
	{
		/**
		 * The combo is kept here because doGetValue and doSetValue work on its text rather than on
		 * the selection index used by ComboBoxCellEditor.
		 */
		private CCombo mControl;

		public FrameWidthPropertyCellEditor(Composite parent, String[] items)
		{
			super(parent, items);
		}

		@Override
		protected Control createControl(Composite parent)
		{
			// The cast relies on ComboBoxCellEditor building a CCombo.
			mControl = (CCombo) super.createControl(parent);
			mControl.setEditable(true);
			return mControl;
		}

		@Override
		protected Object doGetValue()
		{
			// This stays null when parsing fails, so unparsable text yields a null value after the
			// error is logged.
			UnitValue unitValue = null;

			try
			{
				String text = mControl.getText();

				if (AUTOMATIC.equals(text))
					return MTextDocumentSyntaxParser.AUTOMATIC_FRAME_WIDTH_VALUE;				
				
				if (PARENT_WIDTH.equals(text))
					return MTextDocumentSyntaxParser.PARENT_FRAME_WIDTH_VALUE;				
				
				// Free text is parsed with centimetres passed as the unit argument; a
				// ParseException skips the assignment.
				unitValue = UnitValue.parse(mControl.getText(), UnitValue.CM);
			}
			catch (ParseException e)
			{
				FormsEditorPlugin.logError(UnitValueCellEditor.class, "Unable to parse UnitValue.", e);
			}

			return unitValue;
		}

		@Override
		protected void doSetValue(Object value)
		{
			String asString;
			
			// A null value gets the automatic label, the same way the label provider shows null.
			if (value == null)
				asString = AUTOMATIC;
			else if (value instanceof UnitValue)
			{
				UnitValue valueUnit = (UnitValue) value;
				
				if (MTextDocumentSyntaxParser.PARENT_FRAME_WIDTH_VALUE.equals(valueUnit))
					asString = PARENT_WIDTH;
				else if (MTextDocumentSyntaxParser.AUTOMATIC_FRAME_WIDTH_VALUE.equals(valueUnit))
					asString = AUTOMATIC;
				else					
					asString = ((UnitValue) value).toString(UnitValue.CM, 3);
			}				
			else
				asString = value.toString();
			
			// The text is set directly, so a typed width that is not among the items still shows.
			mControl.setText(asString);
		}
	}

}
