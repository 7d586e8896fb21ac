/*
 * Provides the top-level edit part holding the UI contribution roots, drawn as a gray-outlined
 * area that shows only its bottom border. Children sit in an XY layout with resize handles. The
 * root refuses both creation on itself and its own deletion. After child positions are updated, it
 * fixes its preferred size to its current size and hands its location and that size to the parent
 * as its layout constraint.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.RootProperties;

import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class RootPart extends AbstractParentPart {

	public RootPart() {
		super(RootProperties.UICONTRIBUTIONROOTS);
	}

	protected IFigure createFigure() {

		RectangleFigure result = new RectangleFigure() {
			protected void outlineShape(Graphics graphics) {
				// The inset is half the line width, at least 0.5. For width 1: floor 0 and ceil 1,
				// so the rectangle shrinks by 1 pixel and the line stays inside the bounds.
				float lineInset = Math.max(1.0f, getLineWidthFloat()) / 2.0f;
				int inset1 = (int) Math.floor(lineInset);
				int inset2 = (int) Math.ceil(lineInset);

				// SINGLETON is a shared scratch rectangle, so its values are used at once and
				// never kept.
				Rectangle r = Rectangle.SINGLETON.setBounds(getBounds());
				r.x += inset1;
				r.y += inset1;
				r.width -= inset1 + inset2;
				r.height -= inset1 + inset2;
				// This is the only statement differing from super class
				graphics.drawLine(r.getBottomLeft(), r.getBottomRight());
			}

			@Override
			public void setBounds(Rectangle rect) {
				super.setBounds(rect);
				
			}
		};

		result.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));

		result.setLayoutManager(new XYLayout());

		return result;
	}

	protected void createEditPolicies() {

		installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy() {
			@Override
			protected Command getCreateCommand(CreateRequest request) {
				// A null create command makes every create request on the root unexecutable.
				return null;
			}

			@Override
			protected EditPolicy createChildEditPolicy(EditPart child) {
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
		});

	}

	@Override
	public boolean canDelete() {
		return false;
	}
	
	@Override
	public void updateChildPositions() {
		// Runs after the base positioning, so the size copied below is the one that step leaves.
		super.updateChildPositions();
		// fix the root figure's preferred size to its current size
		final GraphicalEditPart parent = (GraphicalEditPart) this.getParent();
		final IFigure figure = this.getFigure();
		figure.setPreferredSize(figure.getSize());
		Rectangle bounds = new Rectangle(figure.getBounds().getLocation(), figure.getPreferredSize());
		// The constraint is the figure's current location combined with the preferred size just
		// pinned.
		parent.setLayoutConstraint(this, figure, bounds);
	}

}
