/*
 * Links a designer object to a guideline and builds the command that shifts the object when the
 * guideline moves.
 */
package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineAttachment;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.SetBoundsCommand;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

/**
 * Verbindung eines Objekts mit einer Designer Guideline.
 */
public class GuidelineAttachment extends AbstractGuidelineAttachment {
   
    // Konstruktor
    // -------------------------------------------------------------------------------------------------------------------

    public GuidelineAttachment(Object model, GuidelineType type)
    {
        super(model, type);
    }
    
    // Implementierung von AbstractGuidelineAttachment
    // -------------------------------------------------------------------------------------------------------------------
    
    public Command createChangeBoundsCommand(int delta)
    {
        AbstractDesignerObject modelObject = (AbstractDesignerObject)mModelObject;
        // Works on a copy so the object's bounds stay unchanged until the returned command runs.
        Rectangle bounds = modelObject.getBounds().getCopy();
        // A HORIZONTAL type shifts x and a VERTICAL type shifts y; e.g. bounds at (40, 10) with
        // delta 5 become (45, 10) for HORIZONTAL. Any other type leaves the bounds unchanged.
        switch(mType) {
        case HORIZONTAL:
            bounds.x += delta;
            break;
        case VERTICAL:
            bounds.y += delta;
            break;
        }
        return new SetBoundsCommand(modelObject, bounds, false);
    }
}
