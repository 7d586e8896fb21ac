/*
 * Resolves the model part behind the selected tree node through the controller and, when that
 * succeeds, disconnects the model object's file buffer. The model is taken from the first selected
 * object or from its direct parent. If neither is a model, the action does nothing. Errors show a
 * dialog with the exception text appended to the message.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ModelObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * This action resolves the selected model.
 */
public class TreeResolveModelAction extends AbstractTreeAction {
    private static final String RESOLVE_MODEL_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.resolveModel";

    public TreeResolveModelAction(TreeViewer structureTree, ContentDesigner contentDesigner, ContentDesignerController controller) {
        super(structureTree, contentDesigner);
        setActionDefinitionId(RESOLVE_MODEL_ACTION_DEFINITION_ID);
        setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/resolve.gif"));
        setText(Messages.getString("ContentDesignerPage.ResolveModelAction"));
        setController(controller);
        setId("resolveModel");
    }

    @Override
    public void run() {
        // Looked up outside the busy runnable, so an empty or non-model selection returns at once
        // without showing the busy cursor.
        final ModelObject model = getSelectedModel();
        if (model == null) {
            return;
        }

        // Display.getCurrent is non-null only on a UI thread, so run must be called from the
        // display thread.
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
            @Override
            public void run() {
                try {
                    getController().resolveModel((PartRef) model.getElement());
                    // Reached only when resolveModel returned normally, so a failed resolve leaves
                    // the file buffer connected.
                    model.disconnectFileBuffer();
                } 
                catch (OperationFailedException e) {
                    CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages
                            .getString("InsertElementAction.error")
                            + e);
                }
            }
        });
    }
    
    /**
     * Only the first selected object is considered, and the search goes at most one level up: a
     * direct child of a model node yields that parent, while deeper descendants yield null.
     */
    private ModelObject getSelectedModel() {
        ModelObject model = null;
        List<AbstractObject> selectedObjects = getSelectedObjects();
        if (selectedObjects.size() > 0) {
            AbstractObject o = selectedObjects.get(0);
            if (o instanceof ModelObject) {
                model = (ModelObject)o;
            }
            else if (o.getParent() instanceof ModelObject) {
                model = (ModelObject)o.getParent();
            }
        }
        
        return model;
    }
}
