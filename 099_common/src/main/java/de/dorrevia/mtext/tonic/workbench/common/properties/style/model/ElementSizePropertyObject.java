/*
 * Shows and edits an ElementSize style property. The cell editor comes from CellEditorFactories,
 * with ElementSize.AUTO passed in. The display string comes from an inner label provider that
 * turns AUTO and FILL into translated messages and every other size into its localized toString
 * text. Restoring the default constant stores an ElementSizeConstantValue built from an empty
 * string through changeValue.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ElementSizeConstantValue;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;

public class ElementSizePropertyObject extends PropertyObject<ElementSize>
{
	/**
	 * One label provider per object, reused on every getValueString call.
	 */
	private ElementSizeLabelProvider mLabelProvider = new ElementSizeLabelProvider();
	
	public ElementSizePropertyObject(IStyleObject parent, Property property, ElementSize propertyValue)
	{
		super(parent, property, propertyValue);
	}
	
	@Override
	protected CellEditor constructCellEditor(Composite parent)
	{
		return CellEditorFactories.createCellEditor(ElementSize.class, parent, ElementSize.AUTO);
	}
	
	@Override
	public String getValueString()
	{
		return mLabelProvider.getText(getValue());
	}
	
	public class ElementSizeLabelProvider extends LabelProvider
	{
		@Override
		public String getText(Object element)
		{
			if (element instanceof ElementSize)
			{
				if (ElementSize.AUTO.equals(element))
				{
					return Messages.getString("EnumStyleValue.ELEMENTSIZE.AUTO");
				}
				else if (ElementSize.FILL.equals(element))
				{
					return Messages.getString("EnumStyleValue.ELEMENTSIZE.FILL");
				}
			}
			// Null gives an empty string; any other element, including objects that are not an
			// ElementSize, is localized from its toString form.
			return (element == null ? "" : UnitValueActionAdapter.localize(element.toString()));
		}
	}
	
	@Override
	public void restoreDefaultConstantValue()
	{
		changeValue( new ElementSizeConstantValue("") );
	}
}
