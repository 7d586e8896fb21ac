/*
 * Wraps a listbox syntax element bound to a dialog variable. Unlike the checkbox and combobox
 * models it accepts any requested size, so it can be resized in both directions.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.common.syntax.ListboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.ListboxPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class ListboxObject extends AbstractModelObject
{
	public ListboxObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		// A new listbox gets a variable name that the provider's dialog syntax reports as unused.
		this(new ListboxFieldSyntax(dialogFactoryProvider.getModelDialogSyntax().getUnusedVariable()), dialogFactoryProvider);
	}
	
	public ListboxObject(ListboxFieldSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}
	
	public void updateLocalVariable(ModelDialogSyntax dialog)
	{
		ListboxFieldSyntax editField = (ListboxFieldSyntax)getElement();
		// Rebinds the listbox to a fresh unused variable from the given dialog; the element must
		// be a ListboxFieldSyntax or the cast throws.
		editField.setTargetVariable(dialog.getUnusedVariable());
	}

	protected Rectangle validateBounds(Rectangle bounds)
	{
		// No limit on height or width; negative sizes are replaced by defaults later in
		// setBoundsInternal.
		return bounds;
	}
	
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new ListboxPropertySource(this);
		return null;
	}
	
	public String getDisplayName()
	{
		return Messages.getString("ListboxObject.CAPTION");
	}	
}
