/*
 * Models the ColumnWidth property and builds its cell editor with ColumnWidth.AUTO as the factory
 * argument. When the owning style is a ColumnStyle, the editor also gets a validator. That
 * validator runs the inherited column-width checks and then rejects absolute widths below the
 * minimum passed to the constructor.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColumnWidthConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.ColumnWidthValidator;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

/**
 * Property object for the <i>ColumnWidth</i> property.
 */
public class ColumnWidthPropertyObject extends PropertyObject<ColumnWidth>
{
	/**
	 * Lower limit that is compared against the absolute width's getMpt value. Only the validator
	 * uses it.
	 */
	private int mColumnMinWidth;
	/**
	 * Kept so validation messages can show the property name.
	 */
	private Property mProperty;
	
	
	public ColumnWidthPropertyObject(IStyleObject parent, Property property,
			ColumnWidth propertyValue, int columnMinWidth)
	{
		super(parent, property, propertyValue);
		mColumnMinWidth = columnMinWidth;
		mProperty = property;
	}
	
	@Override
	public CellEditor constructCellEditor(Composite parent) 
	{
		CellEditor columnWidthCellEditor = CellEditorFactories.createCellEditor(ColumnWidth.class, parent, ColumnWidth.AUTO);
		
		Style style = getParent().getStyle();
		// Editors for other styles keep the factory's editor with no minimum check.
		if (style instanceof ColumnStyle)
		{
			ICellEditorValidator validator = createValidator();	
			columnWidthCellEditor.setValidator(validator);
		}
		
		return columnWidthCellEditor;
	}
	
	private ICellEditorValidator createValidator()
	{
		return new ColumnWidthMinValidator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void restoreDefaultConstantValue()
	{
		changeValue(new ColumnWidthConstantValue(""));
	}

	/**
	 * {@link ICellEditorValidator Validator} for the <i>ColumnWidth</i> property editor.
	 * The default validation {@link ColumnWidthValidator} is extended by a validation check whether 
	 * the entered absolute column width is smaller than the minimum column width.
	 */
	private final class ColumnWidthMinValidator extends ColumnWidthValidator
	{
		/** {@inheritDoc} */
		public String isValid(Object value)
		{
			String result = super.isValid(value);
			if (result != null)
			{
				// Exit if default validation fails
				return result;
			}
			
			if (value instanceof String)
			{
				String text = (String) value;
				// The input is normalised before parsing: spaces are removed and a comma becomes a
				// dot, so "12,5" is parsed as "12.5".
				text = text.replace(" ", "").replace(',', '.');
				if (text.isEmpty())
				{
					// Blank input is handed to the converter as null.
					text = null;
				}

				ColumnWidthConverter columnWidthConverter = new ColumnWidthConverter();

				ColumnWidth columnWidth;
				try
				{
					columnWidth = columnWidthConverter.deconvert(text);
				}
				catch(SerializationException e)
				{
					// Text the converter rejects gives the invalid-property message naming this
					// property.
					return Messages.format("ColumnWidthValidator.COLUMN_WIDTH_PROPERTY_INVALID", mProperty.toString());
				}
				
				ColumnWidthType type = columnWidth.getType();
				// Only absolute widths are checked; other width types pass once the base
				// validation has passed.
				if (ColumnWidthType.ABSOLUTE.equals(type))
				{
					int newValue = columnWidth.getValue().getMpt();
					// Example: with mColumnMinWidth at 500, a width whose getMpt is 400 is
					// rejected, while 500 is accepted.
					if (newValue < mColumnMinWidth)
					{
						return Messages.format("ColumnWidthValidator.COLUMN_WIDTH_TOO_SMALL", mProperty.toString());
					}
				}
			}
			
			// Non-String values reach this point after only the inherited validation.
			return null;
		}
	}
	
}
