/*
 * Ties a guideline to a designer model object and turns a move of the guideline by a value into an
 * undoable bounds change of that object.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineAttachment;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;
import de.dorrevia.mtext.workbench.forms.model.command.SetBoundsCommand;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;

public class GuidelineAttachment extends AbstractGuidelineAttachment {

	public GuidelineAttachment(Object modelObject, GuidelineType type) {
		super(modelObject, type);
	}

	@Override
	public Command createChangeBoundsCommand(int value) {
		Point moveDelta = new Point(0, 0);
		// HORIZONTAL moves along x and VERTICAL along y, so HORIZONTAL with value 5 gives the
		// delta (5, 0); any other type leaves (0, 0).
		switch (mType) {
			case HORIZONTAL:
				moveDelta.x = value;
			break;
			case VERTICAL:
				moveDelta.y = value;
			break;
			default:
			break;
		}

		// The attached model object is cast to DesignerObject, and the size delta passed is zero,
		// so only the move delta carries the change.
		return new SetBoundsCommand((DesignerObject) mModelObject, moveDelta, new Dimension(0, 0));
	}
}
