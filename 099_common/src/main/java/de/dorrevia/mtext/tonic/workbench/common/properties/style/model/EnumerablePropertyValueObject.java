/*
 * Base for a child value of a composite property, edited in a read-only combo box whose labels
 * come from a translation helper built over getValues(). Unlike EnumerablePropertyObject, the
 * editor passes null values on to propertyToEditor, so subclasses handle null themselves. All
 * three conversion methods are abstract here.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class EnumerablePropertyValueObject<V> extends PropertyValueObject<V>
{
	private TranslationEnumerableObjectHelper<V> mTranslationHelper;
	
	public EnumerablePropertyValueObject(PropertyValueObjectParent parent, V value, String name)
	{
		super(parent, value, name);
		// Called from the constructor, before any subclass field is assigned.
		init();
	}
	
	private void init()
	{
		// A value object with no parent property object gets a helper built with a null property.
		PropertyObject propertyObject = getParentPropertyObject();
		Property property = null;
		if ( propertyObject!=null )
		{
			property = propertyObject.getProperty();
		}
		mTranslationHelper = new TranslationEnumerableObjectHelper<V>(property, getValues());
	}
	
	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		ComboBoxCellEditor editor = new ComboBoxCellEditor(parent, getTranslatedValues(), SWT.READ_ONLY)
		{
			@Override
			protected void doSetValue(Object value)
			{
				Object result = EnumerablePropertyValueObject.this.propertyToEditor(value) ; 
				super.doSetValue(result);
			}
			
			@Override
			protected Object doGetValue()
			{
				return EnumerablePropertyValueObject.this.editorToProperty(super.doGetValue());
			}
		};
		return editor;
	}
	
	protected String[] getTranslatedValues()
	{
		return mTranslationHelper.getTranslatedValues();
	}
	
	@Override
	public String getValueString()
	{
		return mTranslationHelper.getTranslatedValue(getValue());
	}
	
	protected abstract V editorToProperty(Object value);
	
	protected abstract Object propertyToEditor(Object value);
	
	protected abstract V[] getValues();
}
