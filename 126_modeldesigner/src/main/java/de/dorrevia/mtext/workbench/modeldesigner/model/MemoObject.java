/*
 * Wraps a multi-line memo syntax element bound to a dialog variable, which can be resized freely
 * and has its own property sheet and caption.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.MemoFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.MemoPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class MemoObject extends AbstractModelObject
{
	public MemoObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		this(new MemoFieldSyntax(dialogFactoryProvider.getModelDialogSyntax().getUnusedVariable()), dialogFactoryProvider);
	}
	
	/**
	 * Accepts any syntax element, but updateLocalVariable later requires a MemoFieldSyntax.
	 */
	public MemoObject(ISyntaxElement element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}
	
	public void updateLocalVariable(ModelDialogSyntax dialog)
	{
		// Throws ClassCastException if the element is not a MemoFieldSyntax, for example one
		// handed in through the general constructor or through setElement.
		MemoFieldSyntax editField = (MemoFieldSyntax)getElement();
		editField.setTargetVariable(dialog.getUnusedVariable());
	}

	protected Rectangle validateBounds(Rectangle bounds)
	{
		// The requested bounds pass through as given, so the memo keeps any width and height the
		// user drags to.
		return bounds;
	}
	
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new MemoPropertySource(this);
		return null;
	}
	
	public String getDisplayName()
	{
		return Messages.getString("MemoObject.CAPTION");
	}	
}
