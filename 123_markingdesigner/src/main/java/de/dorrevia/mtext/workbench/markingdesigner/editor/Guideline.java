/*
 * Builds the command that drags a marking designer guideline along with every object attached to
 * it. createMoveGuideCommand bundles the guideline move and one bounds change per attachment into
 * a single compound command, and createGuidelineAttachment ties model objects to this guideline's
 * orientation.
 */
package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineAttachment;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.MoveGuidelineCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.rulers.RulerProvider;

public class Guideline extends AbstractGuideline {
    // Konstruktor
    // -------------------------------------------------------------------------------------------------------------------
    
    public Guideline(AbstractGuidelineData guidelineData)
    {
        super(guidelineData);
    }
    
    // Implementierung von AbstractGuideline
    // -------------------------------------------------------------------------------------------------------------------
    
    @SuppressWarnings("unchecked")
    public Command createMoveGuideCommand(RulerProvider rulerProvider, int positionDelta)
    {
        // The guideline move goes first; for a guideline with two attachments the compound holds
        // three commands, executed in order.
        Command move = new MoveGuidelineCommand((AbstractGuidelineRulerProvider)rulerProvider, this, positionDelta);
        CompoundCommand result = new CompoundCommand(move.getLabel());
        result.add(move);
        int cnt = mAttachments.size();
        for(int i=0; i<cnt; i++) {
            result.add(((AbstractGuidelineAttachment)mAttachments.get(i)).createChangeBoundsCommand(positionDelta));
        }
        // unwrap returns the move command alone when there are no attachments, otherwise the
        // compound itself.
        return result.unwrap();
    }
    
    public AbstractGuidelineAttachment createGuidelineAttachment(Object modelObject)
    {
        return new GuidelineAttachment(modelObject, getType());
    }
}
