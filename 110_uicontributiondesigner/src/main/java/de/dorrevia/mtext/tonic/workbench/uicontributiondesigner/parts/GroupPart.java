/*
 * Provides the edit part for a group: a header figure with a bold title, an underline and an add
 * button, with child parts held under INPUTAREACONTRIBUTIONS. Its edit policies turn GEF requests
 * into the designer's commands. Creation becomes CreatePartCommand, delete and orphan become
 * DeleteCommand, a part dragged in from elsewhere becomes DropPartCommand and a move within the
 * group becomes MoveModelCommand. During add and move drags a drop indicator is shown and then
 * removed together with the default feedback. getTopOffset and getButtonOffset report one line of
 * height for the title and the padded title's width for the button position.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.CreatePartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DeleteCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DropPartCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.MoveModelCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GroupProperties;

import java.util.List;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.IPropertySource;

public class GroupPart extends AbstractParentPart implements IPropertySource {

	public GroupPart() {
		super(GroupProperties.INPUTAREACONTRIBUTIONS);
	}

	protected IFigure createFigure() {
		return new GroupFigure(getParent());
	}

	protected void createEditPolicies() {

		// Handle the command for the "Delete" action
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy() {
			@Override
			protected Command getDeleteCommand(GroupRequest request) {
				// Each delete or orphan request gets a fresh DeleteCommand for this group.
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
				// Every child is resizable. An AbstractPart child supplies its own selection
				// handles in place of the default ones.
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
				// Reached when a part from another parent is dropped into this group.
				return createPartAddCommand(request, child, constraint);
			}

			@Override
			protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child,
					Object constraint) {
				// Only moving existing children within the group becomes a MoveModelCommand, which
				// works from the child's model rather than the constraint. Other constraint
				// changes, such as resizing, take the default path.
				if (REQ_MOVE_CHILDREN.equals(request.getType())) {
					return createPartMoveCommand(request, child, constraint);
				}

				return super.createChangeConstraintCommand(request, child, constraint);
			}

			@Override
			protected void eraseLayoutTargetFeedback(Request request) {
				// Removes the indicator for the same request types that showIndicator used, then
				// erases the default feedback.
				if (REQ_ADD_CHILDREN.equals(request.getType()) || REQ_MOVE.equals(request.getType())) {
					removeDropIndicator();
				}

				super.eraseLayoutTargetFeedback(request);
			};

			@Override
			protected void showLayoutTargetFeedback(Request request) {
				// For add and move drags the drop indicator is shown on top of the default layout
				// feedback.
				if (REQ_ADD_CHILDREN.equals(request.getType()) || REQ_MOVE.equals(request.getType())) {
					showDropIndicator(request);
				}

				super.showLayoutTargetFeedback(request);
			}
		});

	}

	public class GroupFigure extends RectangleFigure {

		public GroupFigure(EditPart parent) {				

			// The add button is the figure's child, and setBounds below repositions it whenever
			// the figure moves or is resized.
			add(createAddButton(getModel(), this));
			
			// TODO: Define size depending on text
			this.setSize(323, 19);
			
			XYLayout layout = new XYLayout();
			setLayoutManager(layout);
			setFont(JFaceResources.getFontRegistry().getBold("AbstractPart.Font"));

		}

		@Override
		public void paintFigure(Graphics graphics) {

			String groupTitle = getLocalizableValue(((GroupModel) getModel()).getTitle());
			// Pads the title with a space on each side, e.g. "Address" becomes " Address ". A null
			// title paints nothing. getButtonOffset pads it the same way, so the measured width
			// matches the painted text.
			final String title = groupTitle == null ? "" : " " + groupTitle + " ";

			Rectangle b = getBounds();
			graphics.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
			// fillText also paints the text background, so the title sits on an opaque strip.
			graphics.fillText(title, new Point(b.x, b.y));

			final int height = graphics.getFontMetrics().getHeight();
			// The underline sits one font line below the top edge, directly under the title.
			graphics.drawLine(new Point(b.x, b.y + height), new Point(b.x + b.width, b.y + height));
		}

		@Override
		public void setBounds(Rectangle rect) {
			super.setBounds(rect);
			// Runs after super.setBounds so each ContextMenuButton child computes its location
			// from the new bounds.
			List kids = getChildren();
			for (int i=0; i<kids.size(); i++) {
				IFigure fig = (IFigure) kids.get(i);
				if (fig instanceof ContextMenuButton) {
					((ContextMenuButton) fig).updateLocation();
				}
			}
		}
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
		// The child's model must be an AbstractUIContributionModel, or this cast throws.
		return new MoveModelCommand(request, (AbstractUIContributionModel) child.getModel(), this);
	}

	/**
	 * Children start one default line down, leaving room for the title row.
	 */
	@Override
	protected int getTopOffset() {
		// use single line height since we have no hint but anyway need some
		// position for the group title
		return DEFAULT_FONT_LINE_HEIGHT;
	}

	@Override
	protected int getButtonOffset(IFigure parent) {
		String groupTitle = getLocalizableValue(((GroupModel) getModel()).getTitle());
		String title = groupTitle == null ? "" : " " + groupTitle + " ";
		// Measured in the same bold registry font GroupFigure paints with, so the offset equals
		// the drawn title's width.
		return FigureUtilities.getTextWidth(title, JFaceResources.getFontRegistry().getBold("AbstractPart.Font"));
	}

}
