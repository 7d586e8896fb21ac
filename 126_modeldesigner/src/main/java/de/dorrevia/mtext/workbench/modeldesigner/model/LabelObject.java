/*
 * Wraps a label syntax element at a fixed default size of 50 by 20. setBounds can only move it,
 * since width and height are always taken from the current bounds.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.common.syntax.AbstractFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.LabelFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.LabelPropertySource;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

public class LabelObject extends AbstractModelObject 
{
	private final static int DEFAULT_LABEL_WIDTH = 50;
	
	private final static int DEFAULT_LABEL_HEIGHT = 20;
	
	public LabelObject(ModelDialogFactoryProvider dialogFactoryProvider)
	{
		this(new LabelFieldSyntax(), dialogFactoryProvider);
	}
	
	public LabelObject(AbstractFieldSyntax element, ModelDialogFactoryProvider dialogFactoryProvider)
	{
		super(element, dialogFactoryProvider);
	}
	
	/**
	 * Replaces the base class lookup of the control size with a constant; the base constructor
	 * calls this, which works because the constant is static.
	 */
	public int getDefaultHeight()
	{
		return DEFAULT_LABEL_HEIGHT;
	}
	
	public int getDefaultWidth()
	{
		return DEFAULT_LABEL_WIDTH;
	}
	
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
			return new LabelPropertySource(this);
		return null;
	}
	
	/**
	 * Keeps the size the label got at construction or from setBoundsInternal, which bypasses this
	 * check.
	 */
	protected Rectangle validateBounds(Rectangle bounds)
	{
		// width/height will be ignored
		Rectangle prev = this.getBounds();
		// Example: bounds 0,0,50,20 with a request of 30,40,200,60 become 30,40,50,20.
		return new Rectangle(bounds.x, bounds.y, prev.width, prev.height);
	}
	
	public String getDisplayName()
	{
		return Messages.getString("LabelObject.CAPTION");
	}
	
}
