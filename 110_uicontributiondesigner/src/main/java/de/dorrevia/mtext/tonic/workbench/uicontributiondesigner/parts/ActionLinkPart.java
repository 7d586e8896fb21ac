/*
 * Edit part for an action link in a guide contribution. It sizes its layout from the title and
 * hint text and installs GEF policies that turn delete, create, drop and move requests into the
 * designer's commands. Before the property descriptor for the toolbar-action combo box is built,
 * its items are filled from the document editor UI's action list. While a child is being added or
 * moved, the layout policy shows a drop indicator and removes it again when feedback is erased.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.swt.SWTDocumentEditorUI;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.CreatePartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DeleteCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DropPartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.MoveModelCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ActionLinkModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ActionLinkProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property.PropertySourceFactories;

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

public class ActionLinkPart extends AbstractGuidePart {
    public ActionLinkPart() {
        super(GuideContributionProperties.GUIDECONTRIBUTIONS);
    }

    @Override
    protected int getTopOffset() {
        // The offset is one normal-font line for the title plus one smaller-font line per hint
        // line; with line heights 16 and 13 and a two-line hint, that gives 16 + 2 * 13 = 42.
        Localizable hintProperty = ((ActionLinkModel) getModel()).getHint();
        String hint = getLocalizableValue(hintProperty);
        int hintYOffset = 0;
        // An empty or missing hint adds no height, leaving just the title line.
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
        // The measured text is the rank position, a space and the title; rank 2 with title Save
        // measures the string "2 Save".
        String title = getChildRankPosition() + " "
                + getLocalizableValue(((ActionLinkModel) getModel()).getTitle());
        return FigureUtilities.getTextWidth(title, f);
    }

    @Override
    protected void initFactory(IPropertyDescriptorFactory factory, Property prop) {
        // Matches the property by identity and applies only when the factory is the ALE combo box
        // type.
        if (prop == ActionLinkProperties.SHOWINTOOLBARAS
                && factory instanceof PropertySourceFactories.ALEComboBoxPropertyDescriptorFactory) {
            // The cast requires the root context's editor UI to be a DocumentEditorUISwt; any
            // other implementation fails with a ClassCastException.
            Object documentEditorUI = ((RootModel) getModel().getRoot()).getContext()
                    .getDocumentEditorUI();
            String[] aleActions = ((SWTDocumentEditorUI.DocumentEditorUISwt) documentEditorUI).getALEActions();
            ((PropertySourceFactories.ALEComboBoxPropertyDescriptorFactory) factory).setItems(aleActions);
        }
        // Kept so that any configuration added in the base hook still runs after the items are
        // set.
        super.initFactory(factory, prop);
    }

    //// EditPart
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
                // move handle; other children get the default resize handles.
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
                // Moves within this part become a MoveModelCommand on the child's model; any other
                // constraint change, such as a resize, uses the default XY layout handling.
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
                // The indicator is drawn before the default feedback for add and move requests.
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
        // The child's model must be an AbstractUIContributionModel; the computed constraint is not
        // passed on.
        return new MoveModelCommand(request, (AbstractUIContributionModel) child.getModel(), this);
    }
}
