package de.dorrevia.mtext.workbench.modeldesigner.parts;

import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelListener;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.SetBoundsCommand;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.ModelEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.SetBoundsEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.StructureChangeEvent;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Abstract edit part supporting model dialog objects.
 * <p>
 * Register as model listener of associated model object to support refresh of visual properties
 * ({@link #refreshVisualProperties(boolean)}) and visual appearance ({@link #refreshBounds()}).
 * <p>
 * Furthermore this edit part is prepared to support layout style positioning and sizing of model dialog items
 * ({@link #createChangeConstraintCommand(ChangeBoundsRequest, Point, Dimension)}).
 */
public abstract class AbstractModelObjectEditPart extends AbstractGraphicalEditPart implements
    ModelListener {

    /**
     * Kept alongside the GEF model so that getModel can return the typed object. It is set once,
     * in the constructor.
     */
    private final AbstractModelObject mModelObject;
    protected ModelDialogFactoryProvider mDialogFactoryProvider;
    private boolean mReadOnly;

    /**
     * Constructor for AbstractModelObjectEditPart.
     * 
     * @param model
     */
    public AbstractModelObjectEditPart(AbstractModelObject model,
        ModelDialogFactoryProvider dialogFactoryProvider) {
        mModelObject = model;
        setModel(mModelObject);
        mDialogFactoryProvider = dialogFactoryProvider;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractEditPart#getModel()
     */
    public AbstractModelObject getModel() {
        return mModelObject;
    }

    /**
     * Set the read-only flag to this edit part.
     * 
     * @param readOnly true if read-only.
     */
    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    /**
     * Is true if this edit part is read-only.
     * 
     * @return true if read-only.
     */
    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * Create edit policy.
     * 
     * @see org.eclipse.gef.editparts.AbstractEditPart#createEditPolicies()
     */
    @Override
    protected final void createEditPolicies() {
        // Global policies are installed in both modes. The read-only flag is read only here, so
        // changing it after the policies exist changes none of them.
        createEditPoliciesGlobal();
        if (isReadOnly()) {
            return;
        }
        createEditPoliciesModifying();
    }

    /**
     * Called in edit mode to install edit policies to modify figures.
     */
    abstract void createEditPoliciesModifying();

    /**
     * Called in read-only and edit mode to install global edit policies.
     */
    abstract void createEditPoliciesGlobal();

    /**
     * Activate edit part.
     * 
     * @see org.eclipse.gef.EditPart#activate()
     */
    @Override
    public void activate() {
        // The superclass activates before the part registers as listener, and deactivate
        // unregisters before the superclass deactivates. This way model events reach the part only
        // while it is active.
        super.activate();
        if (mModelObject != null) {
            mModelObject.addModelListener(this);
        }
    }

    /**
     * Refresh the visual properties of the associated figure.
     * 
     * @param global is true if a common properties have changed affecting all model objects.
     */
    public abstract void refreshVisualProperties(boolean global);

    /**
     * Refresh the visual appearence of the associated figure.
     */
    protected abstract void refreshBounds();

    /**
     * Deactivate this edit part and unregister from model object.
     * 
     * @see org.eclipse.gef.EditPart#deactivate()
     */
    @Override
    public void deactivate() {
        if (mModelObject != null) {
            mModelObject.removeModelListener(this);
        }
        super.deactivate();
    }

    /**
     * Is called for all changes occurred at the associated model object.
     * 
     * @see de.dorrevia.mtext.workbench.modeldesigner.model.ModelListener#modelChanged(de.dorrevia.mtext.workbench.modeldesigner.model.event.ModelEvent)
     */
    @Override
    public void modelChanged(ModelEvent event) {
        // Only bounds, property and structure events cause a refresh, and any other event type is
        // ignored. Property changes always refresh with global set to false.
        if (event instanceof SetBoundsEvent) {
            refreshBounds();
        } else if (event instanceof PropertyChangeEvent) {
            refreshVisualProperties(false);
        } else if (event instanceof StructureChangeEvent) {
            // refresh children figures
            refreshChildren();
        }
    }

    /**
     * Create command to perform bounds change. The model object is edited immediately.
     * <p>
     * To implement this command we have integrated the SetBoundsCommand.
     * <p>
     * This command works only properly for the layout style 'Coordinate'.
     */
    public Command createChangeConstraintCommand(ChangeBoundsRequest request, Point relativePos, Dimension relativeSize) {
        // The request is not used. Position and size arrive as relative values, and the
        // SetBoundsCommand edits the model object directly.
        return new SetBoundsCommand(getModel(), relativePos, relativeSize);
    }

    ModelDialogFactoryProvider getDialogFactoryProvider() {
        return mDialogFactoryProvider;
    }
}
