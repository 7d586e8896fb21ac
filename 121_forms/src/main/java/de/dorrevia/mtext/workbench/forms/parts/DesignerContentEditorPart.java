/*
 * Serves as the edit part for the form's root model, which the factory below creates for a
 * DesignerObjectRoot. It pairs a transparent XY-layout canvas holding the placed objects, with
 * layout and drop policies that create them, with an IPropertySource for form-wide settings.
 * Property reads and writes dispatch on string ids to three stores: drawing defaults in
 * DefaultFormsPropertiesModel, grid settings in the root model's grid handler, and event scripts
 * on the root model itself. Line and fill styles travel as integer indexes into
 * PropertySourceDescriptors arrays. Every write ends by saving the defaults model.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import java.util.Iterator;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.dnd.DropDataModelEditPolicy;
import de.dorrevia.mtext.workbench.common.dnd.DropResourceEditPolicy;
import de.dorrevia.mtext.workbench.common.editor.GridPropertyChangeHandler;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DefaultFormsPropertiesModel;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.editpolicies.SnapFeedbackPolicy;
import org.eclipse.gef.tools.MarqueeDragTracker;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * The constructor accepts any ContainerObject, but the property methods cast getModel() to
 * DesignerObjectRoot, so the model must be of that type at runtime.
 */
public class DesignerContentEditorPart extends DesignerEditorPart
	implements IPropertySource
{
	public DesignerContentEditorPart(ContainerObject model)
	{
		super(model);
	}

	/**
	 * Dragging on the canvas background draws a selection marquee instead of moving this part.
	 */
	public DragTracker getDragTracker(Request request)
	{
		return new MarqueeDragTracker();
	}

	/**
	 * The XYLayout places each child by its absolute rectangle constraint, and the non-opaque
	 * figure lets the layers beneath show through.
	 */
	protected IFigure createFigure()
	{
		Figure f = new Figure();
		f.setOpaque(false);
		f.setLayoutManager(new XYLayout());
		return f;
	}

	/**
	 * The layout policy is built first because the drop command factory is constructed from it, so
	 * dropped resources and data-model items are created through the same layout logic as palette
	 * creations.
	 */
	protected void createEditPoliciesModifying()
	{
		installEditPolicy("ComponentEditPolicy", new RootComponentEditPolicy());

		DesignerXYLayoutPolicy editPolicy = new DesignerXYLayoutPolicy(); 
		installEditPolicy("LayoutEditPolicy", editPolicy);
		installEditPolicy("Snap Feedback", new SnapFeedbackPolicy());
		
		DropResourceEditPolicy dropPolicy = new DropResourceEditPolicy();
		// A single factory instance is registered with both drop policies, so both kinds of drop
		// produce commands the same way.
		MGrafDropResourceFactory commandFactory = new MGrafDropResourceFactory(editPolicy);  
		dropPolicy.addCommandFactory(commandFactory);
		installEditPolicy(DropResourceEditPolicy.class, dropPolicy);
		
		DropDataModelEditPolicy dropDataModelPolicy = new DropDataModelEditPolicy();  
		dropDataModelPolicy.addCommandFactory(commandFactory);
		installEditPolicy(DropDataModelEditPolicy.class, dropDataModelPolicy);
	}
	
	protected void createEditPoliciesGlobal()
	{
	}
	
	/**
	 * Grows the model bounds by one pixel in each direction before using them, e.g. 100x50 becomes
	 * 101x51, and that size becomes both the figure's preferred size and its constraint in the
	 * parent.
	 */
	protected void refreshBounds()
	{
    	Rectangle bounds = getBounds();
    	bounds.width++;
    	bounds.height++;
    	getFigure().setPreferredSize(new Dimension(bounds.width, bounds.height));
        
       	// The parent must be a GraphicalEditPart, because the constraint is applied through its
       	// layout.
       	GraphicalEditPart parent = (GraphicalEditPart)getParent();
		parent.setLayoutConstraint(this, getFigure(), bounds);
	}

	protected void refreshVisualProperties()
	{
	}
	
	/**
	 * The part itself is the editable value, so the property sheet reads and writes through the
	 * methods below.
	 */
	public Object getEditableValue()
	{
		return this;
	}
	
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		return PropertySourceDescriptors.FormsDefaults.INSTANCE.getPropertyDescriptors();
	}
	
	/**
	 * Reports every supported id as set and all other ids as unset.
	 */
	public boolean isPropertySet(Object id)
	{
		if ("FONT_PROPERTY".equals(id))
			return true;
		if ("FOREGROUND_COLOR_PROPERTY".equals(id))
			return true;
		if ("LINE_STYLE_PROPERTY".equals(id))
			return true;
		if ("LINE_WIDTH_PROPERTY".equals(id))
			return true;
		if ("LINE_WIDTH_PROPERTY".equals(id))
			return true;
		if ("BACKGROUND_COLOR_PROPERTY".equals(id))
			return true;
		if ("FILL_STYLE_PROPERTY".equals(id))
			return true;

		if ("GRID_VISIBLE_PROPERTY".equals(id))
			return true;
		if ("GRID_SIZE_X_PROPERTY".equals(id))
			return true;
		if ("GRID_SIZE_Y_PROPERTY".equals(id))
			return true;

		if ("FORM_ON_LOAD_PROPERTY".equals(id))
			return true;
		if ("FORM_ON_AFTER_PRINT_PROPERTY".equals(id))
			return true;
		if ("FORM_ON_AFTER_SAVE_PROPERTY".equals(id))
			return true;
		if ("FORM_ON_BEFORE_CLOSE_PROPERTY".equals(id))
			return true;
		if ("FORM_ON_BEFORE_PRINT_PROPERTY".equals(id))
			return true;
		if ("FORM_ON_BEFORE_SAVE_PROPERTY".equals(id))
			return true;			
		return false;
	}
	
	/**
	 * Reset has no effect; values change only through setPropertyValue.
	 */
	public void resetPropertyValue(Object id)
	{
	}
	
	/**
	 * Returns null for unknown ids, and also for grid ids when the root model has no grid handler,
	 * because those branches fall through to the final return.
	 */
	public Object getPropertyValue(Object id)
	{
		DefaultFormsPropertiesModel model = DefaultFormsPropertiesModel.getModel();

		DesignerObjectRoot rootModel = (DesignerObjectRoot)getModel();
		GridPropertyChangeHandler gridHandler = rootModel.getGridHandler();
		
		if ("FONT_PROPERTY".equals(id))
		{
			return model.getFontInformation();
		}
		else if ("FOREGROUND_COLOR_PROPERTY".equals(id))
		{
			return model.getLineColor();
		}
		else if ("LINE_STYLE_PROPERTY".equals(id))
		{
			PenStyle style = model.getLineStyle();
			// Converts the stored PenStyle to its index in the descriptor array, e.g. a style
			// equal to the third entry yields 2; a style not found yields 0.
			for (int i = 0; i < PropertySourceDescriptors.LINE_STYLE_PROPERTY_VALUES.length; i++)
			{
				if (PropertySourceDescriptors.LINE_STYLE_PROPERTY_VALUES[i].equals(style))
					return Integer.valueOf(i);
			}
			return Integer.valueOf(0);
		}
		else if ("LINE_WIDTH_PROPERTY".equals(id))
		{
			LineWidth lineWidth = model.getLineWidth();			
			// The absolute line width in twips is converted to centimetres and wrapped as a CM
			// UnitValue for display.
			UnitValue unitValue = new UnitValue(Constants.twipsToUnit(lineWidth.toAbsoluteUnit().getLineWidth(), Constants.MTextUnit.CM), UnitValue.CM);
			return unitValue;
		}
		else if ("BACKGROUND_COLOR_PROPERTY".equals(id))
		{
			return model.getFillColor();
		}
		else if ("FILL_STYLE_PROPERTY".equals(id))
		{
			BrushStyle style = model.getFillStyle();
			for (int i = 0; i < PropertySourceDescriptors.FILL_STYLE_PROPERTY_VALUES.length; i++)
			{
				if (PropertySourceDescriptors.FILL_STYLE_PROPERTY_VALUES[i].equals(style))
					return Integer.valueOf(i);
			}
			return Integer.valueOf(0);
		}
		else if ("GRID_VISIBLE_PROPERTY".equals(id))
		{
			// The visible flag is encoded as a combo index: 0 means visible, 1 means hidden.
			if (gridHandler != null)
				return gridHandler.isGridVisible() ? Integer.valueOf(0) : Integer.valueOf(1);
		}
		else if ("GRID_SIZE_X_PROPERTY".equals(id))
		{
			if (gridHandler != null)
				return new UnitValue(gridHandler.getGridSizeX(), UnitValue.INTERNAL);
		}
		else if ("GRID_SIZE_Y_PROPERTY".equals(id))
		{
			if (gridHandler != null)
				return new UnitValue(gridHandler.getGridSizeY(), UnitValue.INTERNAL);
		}
		else if ("FORM_ON_LOAD_PROPERTY".equals(id))
		{
			String script = rootModel.getFormOnLoadScript();
			// A missing script is shown as an empty string so the editor never receives null.
			return script == null ? "" : script;
		}
		else if ("FORM_ON_AFTER_PRINT_PROPERTY".equals(id))
		{
			String script = rootModel.getFormOnAfterPrintScript();
			return script == null ? "" : script;
		}
		else if ("FORM_ON_AFTER_SAVE_PROPERTY".equals(id))
		{
			String script = rootModel.getFormOnAfterSaveScript();
			return script == null ? "" : script;
		}
		else if ("FORM_ON_BEFORE_PRINT_PROPERTY".equals(id))
		{
			String script = rootModel.getFormOnBeforePrintScript();
			return script == null ? "" : script;
		}
		else if ("FORM_ON_BEFORE_SAVE_PROPERTY".equals(id))
		{
			String script = rootModel.getFormOnBeforeSaveScript();
			return script == null ? "" : script;
		}
		else if ("FORM_ON_BEFORE_CLOSE_PROPERTY".equals(id))
		{
			String script = rootModel.getFormOnBeforeCloseScript();
			return script == null ? "" : script;
		}
		return null;
	}
	
	/**
	 * Values arrive in the same encodings getPropertyValue produces: indexes for styles and grid
	 * visibility, UnitValue for sizes, String for scripts.
	 */
	public void setPropertyValue(Object id, Object value)
	{
		DefaultFormsPropertiesModel model = DefaultFormsPropertiesModel.getModel();
		
		DesignerObjectRoot rootModel = (DesignerObjectRoot)getModel();
		GridPropertyChangeHandler gridHandler = rootModel.getGridHandler();
		
	    if ("FONT_PROPERTY".equals(id))
		{
	    	FontInformation fontInfo = (FontInformation)value;
			model.setFontInformation(fontInfo);
		}
		else if ("FOREGROUND_COLOR_PROPERTY".equals(id))
		{
			model.setLineColor((Color)value);
		}
		else if ("LINE_STYLE_PROPERTY".equals(id))
		{
			int pen = ((Integer)value).intValue();
			// Out-of-range indexes fall back to the first entry, e.g. -1 or the array length both
			// become 0.
			if (pen < 0 || pen >= PropertySourceDescriptors.LINE_STYLE_PROPERTY_VALUES.length)
				pen = 0;
			model.setLineStyle(PropertySourceDescriptors.LINE_STYLE_PROPERTY_VALUES[pen]);
		}
		else if ("LINE_WIDTH_PROPERTY".equals(id))
		{
			// A value that is neither UnitValue nor LineWidth is ignored, though the model is
			// still saved below.
			if (value instanceof UnitValue)
			{
				UnitValue unitValue = (UnitValue)value;
				model.setLineWidth(new LineWidth((int)unitValue.getValue(UnitValue.INTERNAL), LineWidth.LineWidthUnit.ABSOLUTE));
			}
			else if (value instanceof LineWidth)
			{
				model.setLineWidth((LineWidth)value);
			}
		}
		else if ("BACKGROUND_COLOR_PROPERTY".equals(id))
		{
			model.setFillColor((Color)value);
		}
		else if ("FILL_STYLE_PROPERTY".equals(id))
		{
			int idx = ((Integer)value).intValue();
			if (idx < 0 || idx >= PropertySourceDescriptors.FILL_STYLE_PROPERTY_VALUES.length)
				idx = 0;
			model.setFillStyle(PropertySourceDescriptors.FILL_STYLE_PROPERTY_VALUES[idx]);
		}
		else if ("GRID_VISIBLE_PROPERTY".equals(id))
		{
			if (gridHandler != null)
			{
				// Mirrors the read encoding: index 0 turns the grid on, any other index turns it
				// off.
				boolean visible = ((Integer)value).intValue() == 0;
				gridHandler.setGridVisible(visible);
			}
		}
		else if ("GRID_SIZE_X_PROPERTY".equals(id))
		{
			if (gridHandler != null)
			{
				// The cast truncates any fractional internal units, e.g. 12.7 becomes 12.
				int intValue = (int)((UnitValue)value).getValue(UnitValue.INTERNAL); 
				gridHandler.setGridSizeX(intValue);
			}
		}
		else if ("GRID_SIZE_Y_PROPERTY".equals(id))
		{
			if (gridHandler != null)
			{
				int intValue = (int)((UnitValue)value).getValue(UnitValue.INTERNAL); 
				gridHandler.setGridSizeY(intValue);
			}
		}
		else if ("FORM_ON_LOAD_PROPERTY".equals(id))
		{
			rootModel.setFormOnLoadScript((String)value);
		}
		else if ("FORM_ON_AFTER_PRINT_PROPERTY".equals(id))
		{
			rootModel.setFormOnAfterPrintScript((String)value);
		}
		else if ("FORM_ON_AFTER_SAVE_PROPERTY".equals(id))
		{
			rootModel.setFormOnAfterSaveScript((String)value);
		}
		else if ("FORM_ON_BEFORE_CLOSE_PROPERTY".equals(id))
		{
			rootModel.setFormOnBeforeCloseScript((String)value);
		}
		else if ("FORM_ON_BEFORE_PRINT_PROPERTY".equals(id))
		{
			rootModel.setFormOnBeforePrintScript((String)value);
		}
		else if ("FORM_ON_BEFORE_SAVE_PROPERTY".equals(id))
		{
			rootModel.setFormOnBeforeSaveScript((String)value);
		}
	    
		// Runs for every id, including unknown ones and grid changes that do not touch this model.
		model.saveModel();
	}
	
    /**
     * Repaints this figure and every descendant figure reached through DesignerEditorPart
     * children.
     */
    public void repaintAll()
    {
    	repaint(this, true);
    }
    
    /**
     * Depth-first walk: each part's figure is repainted before its children are visited.
     */
    private void repaint(DesignerEditorPart parent, boolean recursive)
    {
    	parent.getFigure().repaint();
    	if (recursive)
    	{
    		Iterator it = parent.getChildren().iterator();
    		while (it.hasNext())
    		{
    			Object child = it.next();
    			// Children of other types are skipped, together with everything beneath them.
    			if (child instanceof DesignerEditorPart)
    				repaint((DesignerEditorPart)child, recursive);
    		}
    	}
    }
    
    /**
     * A null part is ignored; otherwise the part is cast to SimpleObjectEditorPart and its figure
     * is hidden or shown.
     */
    public void showPart(EditPart part, boolean hidden)
    {
		if (part != null)
		{
			if (hidden)
			{
				((SimpleObjectEditorPart)part).getFigure().setVisible(false);
				// Clears the selection so a hidden figure does not stay selected.
				if (part.getSelected() != EditPart.SELECTED_NONE)
					part.setSelected(EditPart.SELECTED_NONE);
			}
			else
			{
				((SimpleObjectEditorPart)part).getFigure().setVisible(true);
			}
		}
    }
}
