/*
 * Renders a UI contribution as a GEF container figure with a dashed border and a caption on its
 * top edge, and turns user edits of its children into commands. createFigure builds the inner
 * figure, adds the add-button and uses an XYLayout, so children are placed by absolute bounds
 * constraints. createEditPolicies maps delete, create, drop and move requests to DeleteCommand,
 * CreatePartCommand, DropPartCommand and MoveModelCommand. The caption's right edge and the button
 * position both come from fixed x offsets and UI_CONTRIBUTION_BORDER_OFFSET, so changing one means
 * rechecking the other.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.CreatePartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DeleteCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DropPartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.MoveModelCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import java.util.List;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

public class UIContributionPart extends AbstractParentPart
{
    /**
     * Gap between the top of the figure bounds and the dashed border line; paintFigure insets the
     * border by it and updateButtonLocation centres the button on that line.
     */
    static final int UI_CONTRIBUTION_BORDER_OFFSET = 10;

    private static final Color BORDER_COLOR = ResourceHelper.getColor(new RGB(192, 192, 192));
    /**
     * Shared by all instances; the active colour is used only while the part is active and the
     * editor control lacks focus.
     */
    private static final Color ACTIVE_BORDER_COLOR = ResourceHelper.getColor(new RGB(240, 128, 140));

    public UIContributionPart(Property childProperty)
    {
        super(childProperty);
    }

    // ----------------------------------------------------------------------

    private class UIContributionFigure extends RectangleFigure
    {
        /**
         * Turns antialiasing off on the figure before every paint, so the dashed border and
         * caption box are drawn without smoothing.
         */
        @Override
        public void paint(Graphics graphics)
        {
            setAntialias(SWT.OFF);
            super.paint(graphics);
        }

        /**
         * Left empty so RectangleFigure draws no solid outline; the only frame is the dashed
         * rectangle from paintFigure.
         */
        @Override
        protected void outlineShape(Graphics graphics)
        {
        }

        @Override
        public void setBounds(Rectangle rect)
        {
            super.setBounds(rect);
            // After a move or resize, each ContextMenuButton child updates its own location, so
            // the button follows the new bounds instead of staying at the old spot.
            List kids = getChildren();
            for (int i = 0; i < kids.size(); i++)
            {
                IFigure fig = (IFigure) kids.get(i);
                if (fig instanceof ContextMenuButton)
                {
                    ((ContextMenuButton) fig).updateLocation();
                }
            }
        }

        @Override
        public void paintFigure(Graphics graphics)
        {
            super.paintFigure(graphics);
            // The state is restored in finally so the font, colours and line dash set here do not
            // carry over to children painted afterwards.
            graphics.pushState();
            try
            {
                Font f = JFaceResources.getFontRegistry().get("AbstractPart.Font");
                graphics.setFont(f);

                boolean focused = getEditor().getControl().isFocusControl();
                // Example: active and unfocused gives the pink border; active and focused, or not
                // active, gives grey.
                Color fColor = !focused && isActivePart() ? ACTIVE_BORDER_COLOR : BORDER_COLOR;
                graphics.setForegroundColor(fColor);

                Rectangle b = getBounds();
                String title = getTitle();
                Dimension textExtents = FigureUtilities.getTextExtents(title, f);

                graphics.setBackgroundColor(SystemColor.WHITE);

                int expand = UI_CONTRIBUTION_BORDER_OFFSET;
                Rectangle borderRect = new Rectangle(b);
                // Negative insets shrink the rectangle: bounds (0,0,400,200) become
                // (1,10,397,188), with the top edge 10 px down.
                borderRect.expand(new Insets(-expand, -1, -2, -2));
                graphics.setLineDash(new float[]{5, 5});
                graphics.drawRectangle(borderRect);

                // With text 84x14 and the border at (1,10): captionWidth 100, x = 1+200 = 201, y =
                // 10-7-1 = 2, so the caption is centred on the top border line and its right edge
                // sits 300 px from the border's left edge.
                int captionWidth = textExtents.width + 16;
                int x = borderRect.x + (300 - captionWidth);
                int y = borderRect.y - textExtents.height / 2 - 1;

                Rectangle textRect = new Rectangle(x, y, captionWidth, textExtents.height);
                // Filling with white blanks out the dashed line under the caption before the text
                // is drawn.
                graphics.fillRectangle(textRect);

                graphics.setForegroundColor(SystemColor.BLACK);
                graphics.drawText(title, textRect.x, textRect.y);
            }
            finally
            {
                graphics.popState();
            }
        }
    }

    // ----------------------------------------------------------------------
    // Figure creation methods:

    protected IFigure createFigure()
    {
        IFigure result = new UIContributionFigure();
        // The button is built from the model and added before the layout manager is set.
        IFigure button = createAddButton(getModel(), result);
        result.add(button);
        result.setLayoutManager(new XYLayout());
        return result;
    }

    // ----------------------------------------------------------------------

    protected boolean isActivePart()
    {
        // Casts without a check; the factory creates this part only for UIContributionModel
        // instances.
        return getEditor().isActive((UIContributionModel) getModel());
    }

    // ----------------------------------------------------------------------
    // Creation of edit policies:

    protected void createEditPolicies()
    {
        // A delete request on this part becomes a DeleteCommand for the part itself.
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy()
        {
            @Override
            protected Command getDeleteCommand(GroupRequest request)
            {
                return createPartDeleteCommand();
            }

            @Override
            protected Command getOrphanCommand()
            {
                return super.getOrphanCommand();
            }
        });
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy()
        {
            @Override
            protected Command getCreateCommand(CreateRequest request)
            {
                return createPartCreateCommand(request);
            }

            @Override
            protected EditPolicy createChildEditPolicy(final EditPart child)
            {
                // Children stay resizable, but an AbstractPart child supplies its own selection
                // handles.
                return new ResizableEditPolicy()
                {
                    @Override
                    protected List createSelectionHandles()
                    {
                        if (child instanceof AbstractPart)
                        {
                            return ((AbstractPart) child).getSelectionHandles();
                        }
                        return super.createSelectionHandles();
                    }
                };
            }

            @Override
            protected Command getAddCommand(Request generic)
            {
                // UI contributions cannot be dropped into another UI contribution
                if (generic instanceof ChangeBoundsRequest)
                {
                    List requestEditParts = ((ChangeBoundsRequest) generic).getEditParts();
                    // A single UIContributionPart among the dragged parts makes the whole drop
                    // return null, which GEF treats as not allowed.
                    for (Object editPart : requestEditParts)
                    {
                        if (editPart instanceof UIContributionPart)
                        {
                            return null;
                        }
                    }
                }
                return super.getAddCommand(generic);
            }

            @Override
            protected Command createAddCommand(ChangeBoundsRequest request, EditPart child, Object constraint)
            {
                return createPartAddCommand(request, child, constraint);
            }

            @Override
            protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child, Object constraint)
            {
                // Only moves inside this container become MoveModelCommand; resizes and other
                // constraint changes stay with the base policy.
                if (REQ_MOVE_CHILDREN.equals(request.getType()))
                {
                    return createPartMoveCommand(request, child, constraint);
                }
                return super.createChangeConstraintCommand(request, child, constraint);
            }

            @Override
            protected void eraseLayoutTargetFeedback(Request request)
            {
                // The drop indicator is removed before the base feedback is erased, and only for
                // add and move requests, which are the only ones that show it.
                if (REQ_ADD.equals(request.getType()) || REQ_MOVE.equals(request.getType()))
                {
                    removeDropIndicator();
                }
                super.eraseLayoutTargetFeedback(request);
            }

            @Override
            protected void showLayoutTargetFeedback(Request request)
            {
                // Mirror of the erase step: the indicator is shown only for add and move requests.
                if (REQ_ADD.equals(request.getType()) || REQ_MOVE.equals(request.getType()))
                {
                    showDropIndicator(request);
                }
                super.showLayoutTargetFeedback(request);
            }
        });
    }

    private Command createPartCreateCommand(CreateRequest request)
    {
        return new CreatePartCommand(this, request);
    }

    private Command createPartDeleteCommand()
    {
        return new DeleteCommand(this);
    }

    private Command createPartAddCommand(ChangeBoundsRequest request, EditPart child, Object constraint)
    {
        return new DropPartCommand(request, child, constraint, this);
    }

    private Command createPartMoveCommand(ChangeBoundsRequest request, EditPart child, Object constraint)
    {
        // The child's model must be an AbstractUIContributionModel; the cast fails otherwise.
        return new MoveModelCommand(request, (AbstractUIContributionModel) child.getModel(), this);
    }

    // ----------------------------------------------------------------------
    // Attributes:

    @Override
    protected int getTopOffset()
    {
        // Example: a line height of 15 gives round(18.0) = 18 px.
        return (int) Math.round(AbstractPart.DEFAULT_FONT_LINE_HEIGHT * 1.2);
    }

    @Override
    protected int getButtonOffset(IFigure parent)
    {
        // A fixed offset: a 16-px button at parent.x+285 ends at parent.x+301, the same x as the
        // caption's right edge (border.x+300, where border.x = parent.x+1).
        return 285;
    }

    private String getTitle()
    {
        // The leading space pads the text inside the white caption box.
        return " " + ((UIContributionModel) getModel()).getName();
    }

    // ----------------------------------------------------------------------

    @Override
    protected void updateButtonLocation(IFigure button, IFigure parent)
    {
        Rectangle parentBounds = parent.getBounds();
        int x = parentBounds.x + getButtonOffset(parent);
        // y = parent.y+10-8 = parent.y+2, so the 16-px button spans parent.y+2 to parent.y+18 and
        // is centred on the border line at parent.y+10.
        int y = parentBounds.y + UI_CONTRIBUTION_BORDER_OFFSET - 8;
        button.setBounds(new Rectangle(x, y, 16, 16));
    }
}
