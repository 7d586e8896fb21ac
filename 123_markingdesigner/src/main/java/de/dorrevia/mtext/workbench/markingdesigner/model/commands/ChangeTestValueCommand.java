/*
 * An undoable change of a marking's test value. The constructor captures the current value; redo
 * asks the model to change it and fires a property event only if the model reports a change. Undo
 * restores the captured value when the current one differs.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractMarkingDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.TestValue;

import org.eclipse.gef.commands.Command;

public class ChangeTestValueCommand extends Command {
  private AbstractMarkingDesignerObject mModel;
  private TestValue mOriginalTestValue;

  public ChangeTestValueCommand(final AbstractMarkingDesignerObject model) {
    mModel = model;
    // Captured at construction, so the command must be created before the change runs; the model
    // needs a marking wrapper at that point.
    mOriginalTestValue = mModel.getMarkingWrapper().getTestValue();
  }

  @Override
  public void execute() {
    redo();
  }

  @Override
  public void redo() {
    // No event is fired when changeTestValue returns false.
    if (mModel.changeTestValue()) {
      mModel.fireModelEvent(new PropertyChangeEvent(mModel));
    }
  }

  @Override
  public void undo() {
    // The equals check skips the reset and the event when the value is already the original.
    if (!mOriginalTestValue.equals(mModel.getMarkingWrapper().getTestValue())) {
      mModel.setTestValue(mOriginalTestValue);
      mModel.fireModelEvent(new PropertyChangeEvent(mModel));
    }
  }
}
