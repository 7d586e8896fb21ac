/*
 * Provides the edit part for a guide folder, whose children are kept under GUIDECONTRIBUTIONS. Its
 * top offset reserves one default line for the title plus smaller-font lines for any hint. Its
 * button offset is the width of the title prefixed with the folder's rank. The edit policies map
 * create, delete, orphan, drop-in and move-within requests to the designer's commands in the same
 * way GroupPart does. A drop indicator is shown during add and move drags.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.CreatePartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DeleteCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DropPartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.MoveModelCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideFolderModel;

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

public class GuideFolderPart extends AbstractGuidePart {

	public GuideFolderPart() {
		super(GuideContributionProperties.GUIDECONTRIBUTIONS);
	}

	@Override
	protected int getTopOffset() {
		Localizable hintProperty = ((GuideFolderModel) getModel()).getHint();
		String hint = getLocalizableValue(hintProperty);
		int hintYOffset = 0;
		// A null or empty hint adds nothing. With a hint that getHintLineCount counts as 2 lines,
		// the offset is DEFAULT_FONT_LINE_HEIGHT + 2 × DEFAULT_SMALLER_FONT_LINE_HEIGHT.
		if (hint != null && !hint.isEmpty()) {
			hintYOffset = DEFAULT_SMALLER_FONT_LINE_HEIGHT * getHintLineCount(hint);
		}
		return DEFAULT_FONT_LINE_HEIGHT + hintYOffset;
	}

	@Override
	protected int getButtonOffset(IFigure parent) {
		// The rank and the title are joined by a space, e.g. rank 2 and title "Intro" give "2
		// Intro". The text is measured in the regular, not bold, registry font.
		String title = getChildRankPosition() + " " + getLocalizableValue(((GuideFolderModel) getModel()).getTitle());
		return FigureUtilities.getTextWidth(title, JFaceResources.getFontRegistry().get("AbstractPart.Font"));
	}

	protected void createEditPolicies() {

		// Handle the command for the "Delete" action
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy() {
			@Override
			protected Command getDeleteCommand(GroupRequest request) {
				// Delete and orphan requests each get a fresh DeleteCommand for this folder.
				return createPartDeleteCommand();
			}
			
			@Override
			protected Command getOrphanCommand() {
				return createPartDeleteCommand();
			};
		});

		installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy() {
			@Override
			protected Command getCreateCommand(CreateRequest request) {
				return createPartCreateCommand(request);
			}
			
			@Override
			protected EditPolicy createChildEditPolicy(EditPart child) {
				// Children are resizable. An AbstractPart child provides its own selection
				// handles.
				return new ResizableEditPolicy() {
					@SuppressWarnings({
							"rawtypes"
					})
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
			protected Command createAddCommand(ChangeBoundsRequest request, EditPart child, Object constraint) {
				// A part dragged here from another parent is dropped in through DropPartCommand.
				return createPartAddCommand(request, child, constraint);
			}

			@Override
			protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child,
					Object constraint) {
				// Moving children within the folder reorders the model through MoveModelCommand.
				// Any other constraint change uses the default handling.
				if (REQ_MOVE_CHILDREN.equals(request.getType())) {
					return createPartMoveCommand(request, child, constraint);
				}

				return super.createChangeConstraintCommand(request, child, constraint);
			}

			@Override
			protected void eraseLayoutTargetFeedback(Request request) {
				// The indicator is only shown and removed for add and move drags; the default
				// feedback is always handled too.
				if (REQ_ADD_CHILDREN.equals(request.getType()) || REQ_MOVE.equals(request.getType())) {
					removeDropIndicator();
				}

				super.eraseLayoutTargetFeedback(request);
			};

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

	private Command createPartAddCommand(ChangeBoundsRequest request, EditPart child, Object constraint) {
		return new DropPartCommand(request, child, constraint, this);
	}

	private Command createPartMoveCommand(ChangeBoundsRequest request, EditPart child, Object constraint) {
		// The child's model is cast to AbstractUIContributionModel, which it must be.
		return new MoveModelCommand(request, (AbstractUIContributionModel) child.getModel(), this);
	}
}
