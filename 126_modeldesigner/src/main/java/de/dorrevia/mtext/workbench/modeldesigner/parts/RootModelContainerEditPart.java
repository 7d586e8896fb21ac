/*
 * Serves as the top-level edit part of the model designer canvas: a freeform layer whose child
 * edit parts come from the container model's children. On each visual refresh it colours the
 * viewer control from the dialog syntax element, passes the background image file and position to
 * the injected listener, and then refreshes child edit parts. Its edit policies let objects be
 * created, moved, aligned and dropped onto it, and getAdapter builds the snapping helper from
 * viewer properties. While active it listens to the workspace and repeats the visual refresh when
 * the background image resource changes.
 */
package de.dorrevia.mtext.workbench.modeldesigner.parts;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dnd.DropDataModelEditPolicy;
import de.dorrevia.mtext.workbench.common.dnd.DropResourceEditPolicy;
import de.dorrevia.mtext.workbench.common.parts.CommonFigureHelper;
import de.dorrevia.mtext.workbench.common.provider.CommonResourceChangeListener;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.policy.DesignerXYLayoutEditPolicy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.CompoundSnapToHelper;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.SnapToGuides;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.editpolicies.SnapFeedbackPolicy;
import org.eclipse.gef.rulers.RulerProvider;
import org.eclipse.swt.widgets.Control;

public class RootModelContainerEditPart extends AbstractModelObjectEditPart
{

    /**
     * Receives the background image name and position on every visual refresh. It is called
     * without a null check, so it must be supplied.
     */
    private BackgroundChangeListener mBgImageListener;

    /**
     * Workspace listener registered in activate and removed in deactivate. It is null whenever
     * none is registered, which stops it from being added twice.
     */
    private IResourceChangeListener mResourceListener;

    public RootModelContainerEditPart(final ModelDialogContainerObject container,
        final ModelDialogFactoryProvider dialogFactoryProvider,
        final BackgroundChangeListener bgImageListener)
    {
        super(container, dialogFactoryProvider);
        mBgImageListener = bgImageListener;
    }

    @Override
    protected List getModelChildren()
    {
        // The model must be a ModelDialogContainerObject, and its child list decides which child
        // edit parts are created.
        final ModelDialogContainerObject model = (ModelDialogContainerObject) getModel();
        return model.getChildren();
    }

    /**
     * Left empty, so the root figure's bounds are never set from the model.
     */
    @Override
    protected void refreshBounds()
    {
    }

    @Override
    public void refreshVisualProperties(final boolean force)
    {
        // Returns early while there is no viewer or the viewer has no control yet. In that case
        // neither the colours nor the children are refreshed.
        final EditPartViewer viewer = getViewer();
        if (viewer == null)
        {
            return;
        }
        final Control control = viewer.getControl();
        if (control == null)
        {
            return;
        }
        AbstractModelObject model = (AbstractModelObject) getModel();

        // A missing model or element leads to the default button colour, and a null image name and
        // position are passed to the listener.
        ISyntaxElement element = model == null ? null : model.getElement();
        final Color backgroundColor = element == null ? null : ((ModelDialogSyntax) element).getBackgoundColor();
        if (backgroundColor != null)
        {
            org.eclipse.swt.graphics.Color color = CommonFigureHelper.deviceColorToSwtColor(backgroundColor);
            control.setBackground(color);
        }
        else
        {
            control.setBackground(ColorConstants.button);
        }

        String imageFileName = element == null ? null : ((ModelDialogSyntax) element).getBackgoundImageFileName();
        ImagePosition imagePos = element == null ? null : ((ModelDialogSyntax) element).getBackgroundImagePosition();
        // Called on every refresh, whether or not the image changed.
        mBgImageListener.backgroundImageChanged(imageFileName, imagePos);

        // With force, every child is refreshed; otherwise only children that report needing it
        // are. Children always receive false, so force reaches only one level down.
        for (final Object child : getChildren())
        {
            final ModelObjectEditPart childItem = (ModelObjectEditPart) child;
            if (force || childItem.needsRefreshOnParentChange())
            {
                childItem.refreshVisualProperties(false);
            }
        }
    }

    @Override
    protected IFigure createFigure()
    {
        // FreeformLayout places children at their own coordinates and lets the layer grow to fit
        // them. The 5-pixel margin border insets the content.
        final Figure f = new FreeformLayer();
        f.setLayoutManager(new FreeformLayout());

        f.setBorder(new MarginBorder(5));
        return f;
    }

    @Override
    protected void createEditPoliciesModifying()
    {
        // Installing null removes any policy for these roles, so the root takes no node or
        // connection requests and shows no selection feedback.
        installEditPolicy(EditPolicy.NODE_ROLE, null);
        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, null);
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
        installEditPolicy(EditPolicy.SNAP_FEEDBACK_ROLE, new SnapFeedbackPolicy());

        installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new DesignerXYLayoutEditPolicy());

        // One factory instance builds the commands for both drop policies, so data-model drops and
        // workspace resource drops are handled by the same code.
        final DialogDropResourceFactory dataModelDropFactory = new DialogDropResourceFactory(getDialogFactoryProvider());

        final DropDataModelEditPolicy dropDataModelPolicy = new DropDataModelEditPolicy();
        dropDataModelPolicy.addCommandFactory(dataModelDropFactory);
        installEditPolicy(DropDataModelEditPolicy.class, dropDataModelPolicy);

        final DropResourceEditPolicy dropPolicy = new DropResourceEditPolicy();
        dropPolicy.addCommandFactory(dataModelDropFactory);
        installEditPolicy(DropResourceEditPolicy.class, dropPolicy);
    }

    @Override
    void createEditPoliciesGlobal()
    {
    }

    /**
     * A property the viewer has never set reads as false. This needs an attached viewer.
     */
    private boolean getBooleanViewerProperty(final String propKey)
    {
        final Boolean pref = (Boolean) getViewer().getProperty(propKey);
        return pref == null ? false : pref.booleanValue();
    }

    @Override
    public Object getAdapter(final Class key)
    {
        // Helpers are collected in priority order, guides first and grid last, and
        // CompoundSnapToHelper gives earlier helpers precedence. Example: with rulers visible,
        // geometry off and grid on, the result is SnapToGuides then SnapToGrid in a compound
        // helper. With both geometry and grid on, SnapToTopLeftGeometry takes the place of
        // SnapToGeometry.
        if (key == SnapToHelper.class)
        {
            final List<Object> snapStrategies = new ArrayList<Object>();
            final boolean snapToRuler = getBooleanViewerProperty(RulerProvider.PROPERTY_RULER_VISIBILITY);
            final boolean snapToGeometry = getBooleanViewerProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED);
            final boolean snapToGrid = getBooleanViewerProperty(SnapToGrid.PROPERTY_GRID_ENABLED);

            if (snapToRuler)
            {
                snapStrategies.add(new SnapToGuides(this));
            }
            if (snapToGeometry)
            {
                if (snapToGrid)
                {
                    snapStrategies.add(new SnapToTopLeftGeometry(this));
                }
                else
                {
                    snapStrategies.add(new SnapToGeometry(this));
                }
            }
            if (snapToGrid)
            {
                snapStrategies.add(new SnapToGrid(this));
            }

            // With no enabled strategy the result is null, so nothing snaps. A single strategy is
            // returned directly, without a compound wrapper.
            if (snapStrategies.size() == 0)
            {
                return null;
            }
            if (snapStrategies.size() == 1)
            {
                return snapStrategies.get(0);
            }

            final SnapToHelper ss[] = new SnapToHelper[snapStrategies.size()];
            for (int i = 0; i < snapStrategies.size(); i++)
            {
                ss[i] = (SnapToHelper) snapStrategies.get(i);
            }
            return new CompoundSnapToHelper(ss);
        }

        return super.getAdapter(key);
    }

    @Override
    public void activate()
    {
        super.activate();
        // Refreshes once after the superclass activation, then registers the workspace listener
        // unless one is already present.
        refreshVisualProperties(false);

        if (mResourceListener == null)
        {
            mResourceListener = createResourceChangeListener();
            ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceListener);
        }
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        if (mResourceListener != null)
        {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceListener);
            // Clearing the field lets a later activate register a fresh listener.
            mResourceListener = null;
        }
    }

    private IResourceChangeListener createResourceChangeListener()
    {
        // Reacts only when the changed resource's name is a non-empty suffix of the background
        // image file name; for example, a change to logo.png matches images/logo.png. The refresh
        // is posted through CommonPlugin.asyncExec because workspace events may arrive off the UI
        // thread, while the refresh sets control colours.
        return new CommonResourceChangeListener() {
            @Override
            protected void resourceChanged(final DocumentName resource)
            {
                AbstractModelObject model = (AbstractModelObject) RootModelContainerEditPart.this.getModel();
                if (model != null)
                {
                    ModelDialogSyntax element = (ModelDialogSyntax) model.getElement();
                    if (element != null)
                    {
                        String imageFile = element.getBackgoundImageFileName();
                        if (resource != null && imageFile != null)
                        {
                            String resName = resource.getName();
                            if (resName != null && resName.length() > 0 && imageFile.endsWith(resName))
                            {
                                CommonPlugin.asyncExec(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        RootModelContainerEditPart.this.refreshVisualProperties(false);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
    }

}
