/*
 * Moves a guideline by a delta. The target and original positions are both fixed at construction,
 * so redo and undo always move between the same two absolute positions.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineCommand;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineRulerProvider;
import de.dorrevia.mtext.workbench.markingdesigner.editor.Guideline;

public class MoveGuidelineCommand extends AbstractGuidelineCommand {
  private final int mPosition;
  private final int mOriginalPosition;

  public MoveGuidelineCommand(final AbstractGuidelineRulerProvider ruler, final Guideline guideline,
      final int positionDelta) {
    super(ruler, guideline);
    // Both positions are read before any move happens, so the command must be built before the
    // guideline moves. For example, a guideline at 100 moved by -30 has target 70 and original
    // 100.
    mPosition = guideline.getPosition() + positionDelta;
    mOriginalPosition = mGuideline.getPosition();
  }

  @Override
  public void redo() {
    getRulerProvider().moveGuide(mGuideline, mPosition);
  }

  @Override
  public void undo() {
    getRulerProvider().moveGuide(mGuideline, mOriginalPosition);
  }

  public void execute() {
    redo();
  }
}
