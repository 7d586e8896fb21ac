/*
 * Shows a group as an invisible rounded rectangle whose children are placed by an XY layout, and
 * whose reported bounds grow to cover every child figure. Whenever the group's bounds are
 * refreshed, every child edit part is repositioned as well. Package code can read the group's
 * translation and scale from the model. The ID property is read from the model element, checked by
 * an IdPropertyValidator attached to the ID descriptor, and written through a SetIdCommand that is
 * executed directly.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.GroupObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;

import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Edit for MText Groups which wraps MText groups
 * 
 */
public class GroupEditorPart
extends SimpleObjectEditorPart
{  
	/**
	 * Constructor
	 * 
	 * @param model
	 */
	public GroupEditorPart(SimpleObject model)
	{
		super(model);
	}

	@Override
	protected IFigure createFigure()
	{
		// The bounds are the union with each child figure, so children outside the group's own
		// rectangle still count. For example, a 0,0,100,50 group with a child at 80,40,40,20
		// reports 0,0,120,60.
		RoundedRectangle f = new RoundedRectangle()
		{
			@Override
			public Rectangle getBounds()
			{
				Rectangle r = super.getBounds();
								
				for (Object child : getChildren())
				{
					if (child instanceof IFigure)
					{
						Rectangle textBounds = ((IFigure) child).getBounds();					
						r = r.getUnion(textBounds);
					}
				}
		     	
				return r;
			}		
			
			@Override
			protected void outlineShape(Graphics graphics)
			{
				// do not draw outline
			}
		};

		// Children sit at their constraint rectangles; with opacity, outline and fill all off, the
		// group itself paints nothing and only its children are visible.
		f.setLayoutManager(new XYLayout());
		f.setOpaque(false);
		f.setXOR(false);
		f.setOutline(false);
		f.setFill(false);

		return f;
	}

	@Override
	protected void refreshBounds()
	{
		// Child positions are refreshed after the group's own bounds. The cast assumes every child
		// edit part is a SimpleObjectEditorPart.
		super.refreshBounds();
		
		List childs = getChildren();
		for(int i=0; i<childs.size(); i++)
		{
			SimpleObjectEditorPart childEditPart = (SimpleObjectEditorPart)childs.get(i);
			childEditPart.refreshPosition();
		}
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		// The validator is set again on every call so that it checks IDs against this part's
		// current element.
		IPropertyDescriptor[] propertyDescriptors = PropertySourceDescriptors.Group.INSTANCE.getPropertyDescriptors();
		
		DesignerObject model = (DesignerObject) getModel();
		
		IPropertyDescriptor[] descriptors = propertyDescriptors;
		
		for (IPropertyDescriptor descriptor : descriptors)
		{
			// The ID descriptor is found by the key "ID_PROPERTY", the same key that
			// getPropertyValue and setPropertyValue test for.
			if ("ID_PROPERTY".equals(descriptor.getId()))
			{
				setPropertyDescriptorValidator(descriptor, new IdPropertyValidator(
						(IIdentifiableSyntax) model.getElement()));
			}
		}
		
		return propertyDescriptors;
	}

	/**
	 * Add <code>DesignerObject</code> childs to the <code>DesignerObjectEditPart</code> wrapper
	 * 
	 * @see org.eclipse.gef.editparts.AbstractEditPart#addChild(org.eclipse.gef.EditPart,
	 *      int)
	 */
	@Override
	public void addChild(EditPart child, int index)
	{
		super.addChild(child, index);
	}

	/**
	 * Get the <code>Group</code> translation
	 * 
	 * @return The <code>Group</code> translation
	 */
	Point getTranslation()
	{
		// The cast assumes the model of this part is a GroupObject.
		GroupObject groupModel = (GroupObject) getModel();
		return groupModel.getTranslation();
	}

	/**
	 * Get the <code>Group</code> scale
	 * 
	 * @return The group scale
	 */
	Point getScale()
	{
		GroupObject groupModel = (GroupObject) getModel();
		return groupModel.getScale();
	}

	/**
	 * Get the <code>Group</code> size
	 * 
	 * @see de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart#getBounds()
	 */
	@Override
	Rectangle getBounds()
	{
		return super.getBounds();
	}
	
	@Override
	public Object getPropertyValue(Object id)
	{
		if ("ID_PROPERTY".equals(id))
		{
			String elementId = ((IIdentifiableSyntax) getModel().getElement()).getId(false);
			// A missing ID is shown as an empty string, which IdPropertyValidator accepts.
			return elementId == null ? "" : elementId;
		}
		
		return super.getPropertyValue(id);
	}
	
	@Override
	public void setPropertyValue(Object id, Object value)
	{
		if ("ID_PROPERTY".equals(id))
		{
			// The command runs at once, using this part's guideline handler.
			SetIdCommand cmd = new SetIdCommand(getModel(), (String) value, getGuidelineHandler());
			cmd.execute();
		}
		else
			super.setPropertyValue(id, value);
	}
}
