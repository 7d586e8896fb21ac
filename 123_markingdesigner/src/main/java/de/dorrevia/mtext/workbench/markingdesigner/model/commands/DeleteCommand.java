package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectContainer;

import org.eclipse.gef.commands.Command;

/**
 * Removes a child from its container and reinserts it at the same index on undo.
 */
public class DeleteCommand extends Command {
  private final DesignerObjectContainer mParent;
  private final AbstractDesignerObject mChild;
  private int mChildIndex;

  public DeleteCommand(final DesignerObjectContainer parent, final AbstractDesignerObject child) {
    super(Messages.getString("DeleteCommand.Title"));
    mParent = parent;
    mChild = child;
  }

  public void execute() {
    // The index is captured before removal; redo does not capture it again, so undo always uses
    // the position from the first execution.
    mChildIndex = mParent.indexOf(mChild);
    redo();
  }

  public void undo() {
    mParent.add(mChildIndex, mChild);
  }

  public void redo() {
    mParent.remove(mChild);
  }
}
