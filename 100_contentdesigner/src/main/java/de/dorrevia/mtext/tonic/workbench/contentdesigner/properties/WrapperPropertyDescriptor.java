package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A row that shows its value as one descriptor does and edits it with the cell editor of another,
 * which edits the given value.
 */
public class WrapperPropertyDescriptor extends PropertyDescriptor
{
	private final Object mEditValue;

	private final IPropertyDescriptor mDelegate;

	private final IPropertyDescriptor mEditValueDescriptor;

	public WrapperPropertyDescriptor(Object id, String displayName, Object editValue, IPropertyDescriptor delegate,
			IPropertyDescriptor editValueDescriptor)
	{
		super(id, displayName);
		mEditValue = editValue;
		mDelegate = delegate;
		mEditValueDescriptor = editValueDescriptor;
	}

	/**
	 * @return the value that the cell editor edits
	 */
	public Object getEditValue()
	{
		return mEditValue;
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		return mEditValueDescriptor.createPropertyEditor(parent);
	}

	@Override
	public ILabelProvider getLabelProvider()
	{
		return mDelegate.getLabelProvider();
	}
}
