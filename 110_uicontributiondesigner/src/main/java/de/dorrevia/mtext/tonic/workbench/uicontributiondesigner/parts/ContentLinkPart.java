/*
 * Edit part for a content link in a guide contribution. It works the same way as the action link
 * part: the title and hint set the layout offsets, and GEF policies map delete, create, drop and
 * move requests onto the designer's commands. The title is built by composeTitle rather than read
 * directly. When a data node is assigned, a title still equal to the default new-link text is
 * cleared first. Two input-area properties are grouped under their own property sheet category.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.CreatePartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DeleteCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DropPartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.MoveModelCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionProperties;

import java.util.List;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.IFigure;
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
import org.eclipse.swt.graphics.Font;

public class ContentLinkPart extends AbstractGuidePart {

    public ContentLinkPart() {
        super(GuideContributionProperties.GUIDECONTRIBUTIONS);
    }

    @Override
    protected int getTopOffset() {
        // The top offset is one normal-font line for the title plus one smaller-font line per hint
        // line; for example, line heights 16 and 13 with a three-line hint give 16 + 39 = 55.
        Localizable hintProperty = ((ContentLinkModel) getModel()).getHint();
        String hint = getLocalizableValue(hintProperty);
        int hintYOffset = 0;
        // An empty or missing hint adds no height.
        if (hint != null && !hint.isEmpty()) {
            hintYOffset = DEFAULT_SMALLER_FONT_LINE_HEIGHT * getHintLineCount(hint);
        }
        return DEFAULT_FONT_LINE_HEIGHT + hintYOffset;
    }

    @Override
    protected int getButtonOffset(IFigure parent) {
        // Measures with the bold variant when the part is highlighted, because bold text is wider
        // than regular text.
        Font f = isHighlighted() ? JFaceResources.getFontRegistry().getBold(DEFAULT_FONT)
                : JFaceResources.getFontRegistry().get(DEFAULT_FONT);
        return getButtonOffset(f);
    }

    protected int getButtonOffset(Font f) {
        // The width covers the rank position, a space and the composed title, measured in the
        // given font.
        String title = getChildRankPosition() + " " + composeTitle();
        return FigureUtilities.getTextWidth(title, f);
    }

    //////// EditPart
    @Override
    protected void createEditPolicies() {
        // Both delete and orphan requests produce a DeleteCommand, so removing this part from its
        // parent deletes its model.
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy() {
            @Override
            protected Command getDeleteCommand(GroupRequest request) {
                return createPartDeleteCommand();
            }

            @Override
            protected Command getOrphanCommand() {
                return createPartDeleteCommand();
            }

        });
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy() {

            @Override
            protected Command getCreateCommand(CreateRequest request) {
                return createPartCreateCommand(request);
            }

            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            protected EditPolicy createChildEditPolicy(EditPart child) {
                // Children that are AbstractPart use their own handles, which gives them only a
                // move handle; other children keep the default resize handles.
                return new ResizableEditPolicy() {

                    @Override
                    protected List createSelectionHandles() {
                        if (child instanceof AbstractPart) {
                            return ((AbstractPart) child).getSelectionHandles();
                        }
                        return super.createSelectionHandles();
                    }
                };
            }

            @Override
            protected Command createAddCommand(ChangeBoundsRequest request, EditPart child,
                    Object constraint) {
                return createPartAddCommand(request, child, constraint);
            }

            @Override
            protected Command createChangeConstraintCommand(ChangeBoundsRequest request,
                    EditPart child, Object constraint) {
                // Moves within this part become a MoveModelCommand on the child's model; resizes
                // and other constraint changes use the default XY layout handling.
                if (REQ_MOVE_CHILDREN.equals(request.getType())) {
                    return createPartMoveCommand(request, child, constraint);
                } else {
                    return super.createChangeConstraintCommand(request, child, constraint);
                }
            }

            @Override
            protected void eraseLayoutTargetFeedback(Request request) {
                // Clears the drop indicator for the same request types that
                // showLayoutTargetFeedback draws it for, so no indicator is left behind.
                if (REQ_ADD_CHILDREN.equals(request.getType())
                        || REQ_MOVE.equals(request.getType())) {
                    removeDropIndicator();
                }
                super.eraseLayoutTargetFeedback(request);
            }

            @Override
            protected void showLayoutTargetFeedback(Request request) {
                if (REQ_ADD_CHILDREN.equals(request.getType()) || REQ_MOVE.equals(request.getType())) {
                    showDropIndicator(request);
                }
                super.showLayoutTargetFeedback(request);
            }

        });
    }

    private Command createPartCreateCommand(CreateRequest request) {
        return new CreatePartCommand(this, request);
    }

    private Command createPartDeleteCommand() {
        return new DeleteCommand(this);
    }

    private Command createPartAddCommand(ChangeBoundsRequest request, EditPart child,
            Object constraint) {
        return new DropPartCommand(request, child, constraint, this);
    }

    private Command createPartMoveCommand(ChangeBoundsRequest request, EditPart child,
            Object constraint) {
        // The child's model must be an AbstractUIContributionModel; the constraint is not passed
        // on.
        return new MoveModelCommand(request, (AbstractUIContributionModel) child.getModel(), this);
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
        // when setting the node:
        // remove default title
        if (id instanceof Property) {
            Property property = (Property) id;
            ContentLinkModel model = (ContentLinkModel) getModel();
            // Applies only when a non-null data node is set; setting the data node to null leaves
            // the title as it is.
            if (property.equals(ContentLinkProperties.DATANODE) && (value != null)) {
                Localizable titleProperty = (Localizable) model
                        .get(GuideContributionProperties.TITLE);
                String title = getLocalizableValue(titleProperty);
                // Only the unchanged default title is cleared, so a title the user typed survives
                // when the data node changes.
                if (title != null
                        && title.equals(Messages.getString("ContentLinkModel.NewContentLinkTitle"))) { //$NON-NLS-1$
                    model.setWithoutUpdate(GuideContributionProperties.TITLE, null);
                }
            }
        }
        // The data node itself is still stored through the base class's edit action, after the
        // title has been cleared.
        super.setPropertyValue(id, value);
    }

    @Override
    protected String getCategory(Property property) {
        // Properties are matched by identity; only these two go to the input-area restricting
        // category, and all others use the common category.
        if (ContentLinkProperties.INPUTAREAGROUPID == property
                || ContentLinkProperties.SHOWREFERENCEDONLY == property) {
            return CATEGORY_INPUT_AREA_RESTRICTING;
        }
        return super.getCategory(property);
    }
}
