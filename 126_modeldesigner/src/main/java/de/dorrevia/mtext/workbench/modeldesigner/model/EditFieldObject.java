/*
 * Wraps an edit field syntax element whose default size comes from the model through the dialog
 * factory: one text line high and as wide as the field's maximum length. setBounds keeps the
 * height fixed.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.editor.model.IDialogEditField;
import de.dorrevia.mtext.workbench.common.syntax.EditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.EditFieldPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class EditFieldObject extends AbstractModelObject
{
	
	public EditFieldObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		// A new field is bound to a variable that the dialog reports as unused.
		this(new EditFieldSyntax(dialogFactoryProvider.getModelDialogSyntax().getUnusedVariable()), dialogFactoryProvider);
	}
	
	public EditFieldObject(EditFieldSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}

	public void updateLocalVariable(ModelDialogSyntax dialog)
	{
		EditFieldSyntax editField = (EditFieldSyntax)getElement();
		editField.setTargetVariable(dialog.getUnusedVariable());		
	}
	
	protected Rectangle validateBounds(Rectangle bounds)
	{
		return new Rectangle(bounds.x, bounds.y, bounds.width, this.getBounds().height);
	}
	
	public int getDefaultHeight()
	{
		// The base constructor already calls this to size the initial bounds, so it relies only on
		// the provider the base class set before that call; one model line is converted to screen
		// pixels.
		return getModelDialogFactory().modelToScreenHeight(1);
	}
	
	public int getDefaultWidth()
	{
		// The element must implement IDialogEditField or the cast throws; its maximum length is
		// passed to the factory as a model width.
		return getModelDialogFactory().modelToScreenWidth(
			((IDialogEditField)getElement()).getMaxLength());
	}
	
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new EditFieldPropertySource(this);
		return null;
	}
	public String getDisplayName()
	{
		return Messages.getString("EditFieldObject.CAPTION");
	}
}
