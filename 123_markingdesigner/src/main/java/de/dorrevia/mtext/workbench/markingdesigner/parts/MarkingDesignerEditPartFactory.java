/*
 * Maps each model object to its edit part by testing its type in a fixed order. The first match
 * wins, and an unknown model yields null.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractMarkingDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.BarcodeDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.ChangeFontDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectContainer;
import de.dorrevia.mtext.workbench.markingdesigner.model.HideAreaDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.ImageDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.MoveAreaDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.MoveAreaTargetDesignerObject;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class MarkingDesignerEditPartFactory implements EditPartFactory {

  public EditPart createEditPart(EditPart context, Object model) {
    // The container becomes the root part, whose children are created by this same factory.
    if (model instanceof DesignerObjectContainer) {
      return new ModelContainerEditPart((DesignerObjectContainer) model);
    }
    else if (model instanceof BarcodeDesignerObject) {
    	return new BarcodeEditPart((BarcodeDesignerObject) model);
    }
    else if (model instanceof AbstractMarkingDesignerObject) {
        return new MarkingFormatEditPart((AbstractMarkingDesignerObject) model);
    }
    else if (model instanceof ImageDesignerObject) {
    	return new ImageEditPart((ImageDesignerObject) model);
    }
    else if (model instanceof ChangeFontDesignerObject) {
    	return new ChangeFontEditPart((ChangeFontDesignerObject) model);
    }
    else if (model instanceof MoveAreaDesignerObject) {
    	return new MoveAreaSourceEditPart((MoveAreaDesignerObject) model);
    }
    else if (model instanceof MoveAreaTargetDesignerObject) {
    	return new MoveAreaTargetEditPart((MoveAreaTargetDesignerObject) model);
    }
    else if (model instanceof HideAreaDesignerObject) {
    	return new HideAreaEditPart((HideAreaDesignerObject) model);
    }
    else
      return null;
  }

}
