/*
 * Maps designer model objects to GEF edit parts and wires each new part to its model, editor and
 * request listener. Each part gets a ModelChangeListener that is registered both with the part and
 * with the model. The listener turns model structure changes into refresh() calls and visual
 * property changes into refreshVisuals() calls, and when the part is deactivated it detaches
 * itself from both sides. The content type and request listener are read when each part is
 * created, so setting them affects only parts created afterwards.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.IModelRequestListener;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ActionLinkModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.FieldModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideFolderModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionProperties;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartListener;

public class UIContributionPartFactory implements EditPartFactory
{
    /**
     * Stays null until setModelRequestListener is called; each part gets the value current at its
     * creation.
     */
    private IModelRequestListener mModelRequestListener;
    /**
     * Handed to every new UIContributionPart as its child property; defaults to input-area
     * contributions.
     */
    private Property mContentType = UIContributionProperties.INPUTAREACONTRIBUTIONS;
    private final UIContributionEditor mEditor;

    public UIContributionPartFactory(UIContributionEditor editor)
    {
        mEditor = editor;
    }

    public Property getContentType()
    {
        return mContentType;
    }

    public void setContentType(Property contentType)
    {
        mContentType = contentType;
    }

    /**
     * Subtypes are checked inside their base-type branch, so a model matching the
     * InputAreaContributionModel or GuideContributionModel branch but none of its subtypes returns
     * null and never reaches the later branches; any other unmatched type also yields null.
     */
    public EditPart createEditPart(EditPart context, Object basicModel)
    {
        AbstractPart resultPart = null;
        if (basicModel instanceof InputAreaContributionModel)
        {
            final InputAreaContributionModel model = (InputAreaContributionModel) basicModel;
            if (model instanceof GroupModel)
            {
                resultPart = new GroupPart();
            }
            else if (model instanceof FieldModel)
            {
                resultPart = new FieldPart();
            }
            else
            {
                return null;
            }
        }
        else if (basicModel instanceof GuideContributionModel)
        {
            final GuideContributionModel guideModel = (GuideContributionModel) basicModel;
            if (guideModel instanceof ContentLinkModel)
            {
                resultPart = new ContentLinkPart();
            }
            else
            if (guideModel instanceof GuideFolderModel)
            {
                resultPart = new GuideFolderPart();
            }
            else
            {
                if (guideModel instanceof ActionLinkModel)
                {
                    resultPart = new ActionLinkPart();
                }
                else 
                return null;
            }
        }
        else if (basicModel instanceof UIContributionModel)
        {
            resultPart = new UIContributionPart(mContentType);
        }
        else if (basicModel instanceof RootModel)
        {
            resultPart = new RootPart();
        }
        else
        {
            return null;
        }
        resultPart.setModel(basicModel);
        resultPart.setModelRequestListener(mModelRequestListener);
        // One listener serves both roles: it hears model changes for this part, and the part's
        // deactivation lets it unregister itself.
        final ModelChangeListener listener = new ModelChangeListener(resultPart);
        resultPart.addEditPartListener(listener);
        ((BasicModel) basicModel).addListener(listener);
        // The editor is set last, after model and listeners are in place.
        resultPart.setEditor(mEditor);
        return resultPart;
    }

    public void setModelRequestListener(IModelRequestListener modelRequestListener)
    {
        mModelRequestListener = modelRequestListener;
    }

    public static class ModelChangeListener implements ModelListener, EditPartListener
    {
        private final AbstractPart mPart;

        ModelChangeListener(AbstractPart part)
        {
            mPart = part;
        }

        /**
         * A structure change, such as a child added or removed, needs a full refresh of children
         * and visuals.
         */
        public void structureChanged(BasicModel model)
        {
            mPart.refresh();
        }

        public void propertiesChanged(BasicModel model, boolean visualChange)
        {
            // Property changes flagged as non-visual are ignored.
            if (visualChange)
            {
                mPart.refreshVisuals();
            }
        }

        /**
         * Callbacks left empty because only deactivation needs handling.
         */
        public void childAdded(EditPart child, int index)
        {
        }

        public void partActivated(EditPart editpart)
        {
        }

        /**
         * Removes the listener from the same model it was added to in createEditPart and from the
         * part, so model events no longer reach a deactivated part.
         */
        public void partDeactivated(EditPart editpart)
        {
            if (editpart.getModel() instanceof BasicModel)
            {
                ((BasicModel) editpart.getModel()).removeListener(this);
            }
            editpart.removeEditPartListener(this);
        }

        public void removingChild(EditPart child, int index)
        {
        }

        public void selectedStateChanged(EditPart editpart)
        {
        }

        public AbstractPart getPart()
        {
            return mPart;
        }
    }
}
