/*
 * An undoable command that ties a designer object to a guideline: execute and redo attach it
 * through the ruler provider, and undo detaches it through the guideline.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

public class AttachToGuidelineCommand extends AbstractGuidelineCommand {
  private final AbstractDesignerObject mModel;

  public AttachToGuidelineCommand(final AbstractGuidelineRulerProvider ruler, final AbstractDesignerObject model,
      final AbstractGuideline guide) {
    super(ruler, guide);
    this.mModel = model;
  }

  public void execute() {
    redo();
  }

  public void redo() {
    // Attaching goes through the ruler provider, while undo calls detach on the guideline itself.
    this.mRulerProvider.attach(mGuideline, mModel);
  }

  public void undo() {
    mGuideline.detach(mModel);
  }
}
