/*
 * Adds a new region to the page layout that contains the current selection and then selects that
 * region in the viewer. For both enablement and execution, a CreateCommand is built by walking up
 * from the selected parts to the first PageLayoutModel ancestor. It takes the layout's viewer and
 * providers from that ancestor and places a fixed-size region at the editor's last mouse position.
 * run executes the command first and only then looks up the new model's edit part, because that
 * part exists only after the model change.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.CreateCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.LayoutDesignerXYPolicy;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts.Part;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchPart;

public class NewRegionAction extends AbstractSelectionAction
{
    /**
     * Width and height of every new region, in the same units as the location computed in
     * createCommand (the screenToModel result times 1000).
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(72000, 72000);

    public NewRegionAction(IWorkbenchPart part)
    {
        super(part);
    }
    
    public NewRegionAction(IWorkbenchPart part, int style)
    {
        super(part, style);
    }
    
    /**
     * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
     */
    protected boolean calculateEnabled()
    {
        // Enablement needs a complete command. It is false when no selected part has a
        // PageLayoutModel ancestor, because createCommand then returns null.
        Command cmd = createCommand();
        if (cmd == null)
            return false;
        return cmd.canExecute();
    }
    
    
    public void run()
    {
        // A fresh command is built rather than reusing the one from enablement, so the mouse
        // position at the moment of invocation is used.
        Command cmd = createCommand();
        execute(cmd);
        selectEditPart(cmd);
    }
    
    private void selectEditPart(Command cmd)
    {
        // The cast holds because createCommand returns either null or a CreateCommand.
        BasicModel model = ((CreateCommand)cmd).getCreatedObject();
        EditPartViewer partViewer = getEditPartViewer();
        if (partViewer != null)
        {
            Object editPart = partViewer.getEditPartRegistry().get(model);
            // The part is looked up by model in the registry, and the viewer is flushed so its
            // figures are current before the selection is applied.
            partViewer.flush();
            // If no edit part is registered for the new model, or it is not selectable, the
            // selection is left unchanged.
            if (editPart instanceof EditPart && ((EditPart)editPart).isSelectable())
                partViewer.select((EditPart)editPart);
        }
    }
    
    /**
     * Returns the viewer of the first selected part that has a PageLayoutModel ancestor (the part
     * itself counts), or null when none does.
     */
    private EditPartViewer getEditPartViewer()
    {
        EditPartViewer result = null;
        List<Part> selectedObjects = getSelectedObjects();
        for (Iterator<Part> it = selectedObjects.iterator(); it.hasNext();)
        {
            Part part = it.next();
            while (part != null) 
            {
                BasicModel model = part.getTypedModel();
                if (model instanceof PageLayoutModel)
                    return part.getViewer();
                part = part.getParent();
            }
        }
        return result;
    }
    
    /**
     * The first selected part with a PageLayoutModel ancestor determines the parent, the viewer
     * and both providers; later selected parts are ignored.
     */
    private Command createCommand()
    {
        PageLayoutModel parent = null;
        List<Part> selectedObjects = getSelectedObjects();
        EditPartViewer partViewer = null;
    	ModelProvider modelProvider = null;
        ModelPageTypeProvider pageProvider = null;
        for (Part part : selectedObjects)
        {
        	Part p = part;
            while (p != null) 
            {
                BasicModel model = p.getTypedModel();
                if (model instanceof PageLayoutModel)
                {
                	parent = (PageLayoutModel)model;
                	partViewer = p.getViewer();
                	modelProvider = p.getModelProvider();
                	pageProvider = p.getPageProvider();
                	break;
                }
                p = p.getParent();
            }
            // Stops the outer loop once the inner walk has found a layout, so the first match
            // wins.
            if (parent != null)
            	break;
        }
        if (parent == null)
            return null;
        
        int x = 0;
        int y = 0;
        // If the viewer is null, the region is placed at 0,0.
        if (partViewer != null)
        {
            // This cast requires the action to have been created for a
            // LayoutDesignerGraphicalEditor.
            LayoutDesignerGraphicalEditor partEditor = (LayoutDesignerGraphicalEditor)getWorkbenchPart();
            Point p = partEditor.getMousePosition();
            // With no recorded mouse position, the region is anchored at screen 0,0 before
            // conversion.
            if (p == null)
            	p = new Point(x,y);
            // The int cast truncates: if screenToModel returned 2.5004, x would be 2500.
            x = (int)(LayoutDesignerXYPolicy.screenToModel(p.x) * 1000.0);
            y = (int)(LayoutDesignerXYPolicy.screenToModel(p.y) * 1000.0);
        }

    	RegionModel newRegion = new RegionModel();
    	PrecisionRectangle rect = new PrecisionRectangle();
    	rect.setLocation(x,y);
    	rect.setSize(DEFAULT_SIZE);
        
        return new CreateCommand(modelProvider, pageProvider, parent, newRegion, rect);
    }

    @Override
	protected void init()
	{
		super.init();
        // The id matches the NEW_REGION factory id, which ties this action to the retarget action
        // created under that id.
        setId(getActionId());
        setText(Messages.getString("LayoutDesignerGraphicalEditor.CreateCommand.NEW_REGION")); //$NON-NLS-1$
        // The action starts disabled until the first enablement calculation.
        setEnabled(false);
	}

	String getActionId()
	{
		return LayoutDesignerActionFactory.NEW_REGION.getId();
	}
}
