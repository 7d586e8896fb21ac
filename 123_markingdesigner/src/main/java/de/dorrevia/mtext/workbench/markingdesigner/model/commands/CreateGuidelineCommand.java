/*
 * Adds a guideline at a fixed position to the ruler. The guideline is built on the first redo, and
 * later redos add that same instance again, so it keeps its identity across undo and redo.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.markingdesigner.editor.Guideline;
import de.dorrevia.mtext.workbench.markingdesigner.editor.GuidelineData;

public class CreateGuidelineCommand extends AbstractGuidelineCommand {
  private int mPosition;

  public CreateGuidelineCommand(final AbstractGuidelineRulerProvider rulerProvider, final int position) {
    super(rulerProvider, null);
    mPosition = position;
  }

  public void execute() {
    redo();
  }

  public void redo() {
    if (mGuideline == null) {
      // The guideline's type is taken from the ruler provider this command was created for.
      GuidelineData data = new GuidelineData(mPosition, mRulerProvider.getGuidelineType());
      mGuideline = new Guideline(data);
    }
    getRulerProvider().addGuide(mGuideline);
  }

  public void undo() {
    getRulerProvider().removeGuide(mGuideline);
  }

}
