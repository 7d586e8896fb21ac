/*
 * Links one region to a guideline, so that moving the guideline produces an undoable command that
 * shifts the region by the same amount. After a redo or undo, the command tells the owning editor
 * to refresh its guideline actions. It needs the layout designer editor for its model and page
 * providers and for that refresh.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.SetBoundsCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineAttachment;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.parts.GraphicalEditor;

/**
 * The class which is used to define the attachment of a {@link Guideline}. It's attached to the modelObject and moves it together with the guideline.
 * 
 *
 */
public class GuidelineAttachment extends AbstractGuidelineAttachment  {
    
    /**
     * Supplies the model and page providers for the bounds command and receives the action refresh
     * after undo and redo.
     */
    LayoutDesignerGraphicalEditor mEditor;

    /**
     * Throws ClassCastException unless editor is a LayoutDesignerGraphicalEditor.
     */
    public GuidelineAttachment(GraphicalEditor editor, Object model, GuidelineType type) {
        super(model, type);
        mEditor = (LayoutDesignerGraphicalEditor) editor;
    }

    /**
     * Only the axis that matches the guideline type moves, and the size is never changed. For
     * example, HORIZONTAL with delta 120 gives a move of (120, 0) and a resize of (0, 0).
     */
    @Override
    public Command createChangeBoundsCommand(int delta) {
        Dimension moveDelta = new Dimension(0,0);
        switch (mType) {
        case HORIZONTAL:
            moveDelta.setWidth(delta);
            break;
        case VERTICAL:
            moveDelta.setHeight(delta);
            break;
        }
        // The attached model object must be a RegionModel, or this cast fails.
        return new SetBoundsCommandFromGuide(mEditor.getModelProvider(), mEditor.getPageProvider(), (RegionModel)mModelObject, moveDelta, new Dimension(0,0));
    }

    /**
     * A SetBoundsCommand which calls {@link LayoutDesignerGraphicalEditor#updateGuidelineActions()} after redo and undo
     */
    private class SetBoundsCommandFromGuide extends SetBoundsCommand {

        public SetBoundsCommandFromGuide(ModelProvider model, ModelPageTypeProvider page, AbstractBoundsModel target, Dimension moveDelta, Dimension resizeDelta) {
            super(model, page, target, moveDelta, resizeDelta);
        }

        @Override
        public void redo() {
            // The bounds change happens first, so the refreshed guideline actions see the region's
            // new position.
            super.redo();
            mEditor.updateGuidelineActions();
        }

        @Override
        public void undo() {
            super.undo();
            mEditor.updateGuidelineActions();
        }

    };

}
