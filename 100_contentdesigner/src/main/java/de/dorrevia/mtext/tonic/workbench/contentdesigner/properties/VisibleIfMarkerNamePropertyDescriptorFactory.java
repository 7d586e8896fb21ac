/*
 * Builds a property descriptor whose cell editor is an editable combo box listing the marker names
 * found in the selected part's document. For an AbstractPartExpressionsObject model,
 * createPropertyDescriptor takes its part, runs a MarkerSearch visitor from the part's root and
 * uses the result as the combo values; any other model yields no descriptor. The nested descriptor
 * converts values in both directions, so an empty editor text is stored as null and a null or
 * non-string property is shown as empty text.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartExpressionsObject;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxCellEditor;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxLabelProvider;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class VisibleIfMarkerNamePropertyDescriptorFactory extends MarkerNamePropertyDescriptorFactory
{
	/**
	 * Set on each call whose model is an AbstractPartExpressionsObject, then used in that call to
	 * reach the document root.
	 */
	private AbstractPart mAbstractPart;

	@Override
	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName)
	{
		if (model instanceof AbstractPartExpressionsObject)
		{
			mAbstractPart = (AbstractPart)((AbstractPartExpressionsObject)model).getElement();

	    	Root root = mAbstractPart.getRoot();
	        MarkerSearch search = new MarkerSearch(null, true);
	        try
	        {
	            // Visiting starts at the document root rather than at the part itself.
	            root.accept(search, null);
	        }
	        catch (DOMVisitorException e)
	        {
	        }

	        // A DOMVisitorException is swallowed above, so the descriptor is still built from
	        // whatever the search collected.
	        return new VisibleIfMarkerNamePropertyDescriptor(id, displayName, search.getResult());
		}
		return null;
	}

	private class VisibleIfMarkerNamePropertyDescriptor extends EditableComboBoxPropertyDescriptor
		implements IPropertyValueConverter
	{
		public VisibleIfMarkerNamePropertyDescriptor(Object id, String displayName, String[] values)
		{
			super(id, displayName, values);
		}

		@Override
		public CellEditor createPropertyEditor(Composite parent)
		{
			// Reads pass through editorToProperty and writes through propertyToEditor, so the
			// combo never receives null and an emptied entry comes back as null.
			CellEditor editor = new EditableComboBoxCellEditor(parent, SWT.NONE, mValues)
			{
				@Override
				protected Object doGetValue()
				{
					Object newValue = super.doGetValue();
					return editorToProperty(null, newValue);
				}

				@Override
				protected void doSetValue(Object value)
				{
					value = propertyToEditor(null, value);
					super.doSetValue(value);
				}
			};
			if (getValidator() != null)
			{
				editor.setValidator(getValidator());
			}
			return editor;
		}

		@Override
		public ILabelProvider getLabelProvider()
		{
			// Integer elements use the superclass index lookup into the value list; any other
			// element, such as a typed name, is shown as its own text, and null is shown as empty.
			return new ComboBoxLabelProvider(mValues.values())
			{
				@Override
				public String getText(Object element)
				{
					if (element instanceof Integer)
					{
						return super.getText(element);
					}
					else
					{
						return element == null ? "" : element.toString();
					}
				}
			};
		}

		/**
		 * The syntax element is not consulted: "m1" stays "m1", while null or any non-String
		 * becomes "".
		 */
		public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
		{
			if (value != null && value instanceof String)
			{
				return (String)value;
			}
			return "";
		}

		/**
		 * The reverse of propertyToEditor: "" and null both become null, and every other value is
		 * returned unchanged.
		 */
		public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
		{
			if (value == null || value.equals(""))
			{
				return null;
			}
			else
			{
				return value;
			}
		}
	}
}
