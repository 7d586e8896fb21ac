/*
 * Base for style properties chosen from a fixed list and edited in a read-only combo box. The
 * constructor builds a translation helper from the property and the subclass's getValues(); the
 * helper supplies both the combo labels and the display string. The combo's anonymous subclass
 * converts between property values and combo indices through propertyToEditor and
 * editorToProperty, which subclasses may override.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class EnumerablePropertyObject<V> extends PropertyObject<V>
{
	private TranslationEnumerableObjectHelper<V> mTranslationHelper;
	
	public EnumerablePropertyObject(IStyleObject parent, Property property, V propertyValue)
	{
		super(parent, property, propertyValue);
		// init runs inside this constructor, so an override of init or getValues runs before the
		// subclass's own field initializers.
		init();
	}
	
	protected void init()
	{
		mTranslationHelper = new TranslationEnumerableObjectHelper<V>(getProperty(), getValues());
	}
	
	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		ComboBoxCellEditor editor = new ComboBoxCellEditor(parent, getTranslatedValues(), SWT.READ_ONLY)
		{
			@Override
			protected void doSetValue(Object value)
			{
				// Null maps to -1, the combo's no-selection index, without calling
				// propertyToEditor.
				Object result = -1;
				if (value != null)
				{
					result = EnumerablePropertyObject.this.propertyToEditor(value);
				}
				
				super.doSetValue(result);
			}
			
			@Override
			protected Object doGetValue()
			{
				return EnumerablePropertyObject.this.editorToProperty(super.doGetValue());
			}
		};
		return editor;
	}
	
	@Override
	public String getValueString()
	{
		return mTranslationHelper.getTranslatedValue(getValue());
	}
	
	protected String[] getTranslatedValues()
	{
		return mTranslationHelper.getTranslatedValues();
	}
	
	protected V editorToProperty(Object value)
	{
		int index = (Integer) value;
		return (index == -1 ? null : getValues()[index]);
	}
	
	protected Object propertyToEditor(Object value)
	{
		// The default mapping uses the enum ordinal, which equals the combo index only when
		// getValues() lists the constants in declaration order; values that are not enums give -1.
		if (value instanceof Enum)
		{
			return ((Enum) value).ordinal();
		}
		return -1;
	}
	
	protected abstract V[] getValues();
}
