/*
 * Removes a guideline from its ruler and adds the same instance back on undo. getGuideline returns
 * it cast to the designer's Guideline type, so it throws ClassCastException if the command was
 * built with any other AbstractGuideline.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuideline;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.markingdesigner.editor.Guideline;

public class DeleteGuidelineCommand extends AbstractGuidelineCommand {
  public DeleteGuidelineCommand(final AbstractGuidelineRulerProvider rulerProvider, final AbstractGuideline guideline) {
    super(rulerProvider, guideline);
  }

  public void execute() {
    redo();
  }

  public void redo() {
    getRulerProvider().removeGuide(mGuideline);
  }

  public void undo() {
    getRulerProvider().addGuide(mGuideline);
  }

  public Guideline getGuideline() {
    return (Guideline)mGuideline;
  }
}
