/*
 * Model object for a radio group in the designer, wrapping a list field syntax. A new group is
 * bound to a variable that the provider's dialog syntax reports as unused, and updateLocalVariable
 * rebinds it against another dialog in the same way. Its bounds are accepted unchanged, and its
 * property view is a RadioGroupPropertySource.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.common.syntax.AbstractListFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.syntax.RadioGroupSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.RadioGroupPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Radio button field in the model designer.
 */
public class RadioGroupObject extends AbstractModelObject
{
	public RadioGroupObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		// The provider must already be able to supply a dialog syntax, because the new group's
		// target variable comes from its getUnusedVariable.
		this(new RadioGroupSyntax(dialogFactoryProvider.getModelDialogSyntax().getUnusedVariable()), dialogFactoryProvider);
	}

	public RadioGroupObject(AbstractListFieldSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}

	/**
	 * Sets an unused variable of the given dialog as the target variable.
	 */
	@Override
	public void updateLocalVariable(ModelDialogSyntax dialog)
	{
		// The cast requires the element to be a RadioGroupSyntax, although the constructor accepts
		// any AbstractListFieldSyntax; any other list syntax throws ClassCastException here.
		RadioGroupSyntax editField = (RadioGroupSyntax) getElement();
		editField.setTargetVariable(dialog.getUnusedVariable());
	}

	@Override
	protected Rectangle validateBounds(Rectangle bounds)
	{
		return bounds;
	}

	@Override
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new RadioGroupPropertySource(this);
		else
			return null;
	}

	@Override
	public String getDisplayName()
	{
		return Messages.getString("RadioGroupObject.CAPTION");
	}

	/**
	 * Every radio group reports true here, whatever its state.
	 */
	@Override
	public boolean needsRefreshOnParentChange()
	{
		return true;
	}
}
