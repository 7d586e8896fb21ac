package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractMarkingDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractModificationDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectContainer;
import de.dorrevia.mtext.workbench.markingdesigner.model.ImageDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.MoveAreaDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.MoveAreaTargetDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;

import org.eclipse.gef.commands.Command;

/**
 * Removes a child from its container and reinserts it at the same index on undo, attached again to
 * the configuration that the container's remove took it from.
 */
public class DeleteCommand extends Command {
  private final DesignerObjectContainer mParent;
  private final AbstractDesignerObject mChild;
  private int mChildIndex;
  /** The marking, image or modification configuration of the child, and its key in its owner. */
  private AbstractConfigurationWrapper mConfiguration;
  private Object mConfigurationKey;

  public DeleteCommand(final DesignerObjectContainer parent, final AbstractDesignerObject child) {
    super(Messages.getString("DeleteCommand.Title"));
    mParent = parent;
    // The container removes a move area's target by its source; the source is also what comes back.
    mChild = child instanceof MoveAreaTargetDesignerObject ? ((MoveAreaTargetDesignerObject) child).getSource() : child;
  }

  public void execute() {
    // The index is captured before removal; redo does not capture it again, so undo always uses
    // the position from the first execution.
    mChildIndex = mParent.indexOf(mChild);
    redo();
  }

  public void undo() {
    // Nothing was removed when the child had already gone with another command of the same delete.
    if (mChildIndex < 0) {
      return;
    }
    // An auto-created configuration that lost its last object left its owner with it, and the owner
    // took another one, or none, as its current configuration of that kind.
    if (mConfiguration != null && !mConfiguration.getOwner().getConfigurationWrappers().containsKey(mConfigurationKey)) {
      mConfiguration.getOwner().addConfigurationWrapper(mConfiguration, mConfigurationKey, mConfiguration.getConfigurationClass());
      // Without one, the owner takes its first configuration of each kind, as for a new object.
      mConfiguration.getOwner().getMarkingConfigurationWrapper(false);
      mConfiguration.getOwner().getModificationConfigurationWrapper(false);
    }
    if (mChild instanceof AbstractMarkingDesignerObject) {
      AbstractMarkingDesignerObject marking = (AbstractMarkingDesignerObject) mChild;
      MarkingWrapper markingWrapper = marking.getMarkingWrapper();
      if (markingWrapper != null) {
        // An auto-created marking left its configuration with its last format.
        if (!markingWrapper.getParent().getMarkingWrappers().contains(markingWrapper)) {
          markingWrapper.getParent().addMarkingWrapper(markingWrapper);
        }
        marking.setMarkingFormatWrapper(markingWrapper.createMarkingFormatWrapper(marking.getMarkingFormatWrapper().getMarkingFormat()));
      }
    }
    else if (mChild instanceof AbstractModificationDesignerObject) {
      AbstractModificationDesignerObject modification = (AbstractModificationDesignerObject) mChild;
      ModificationWrapper wrapper = modification.getModificationWrapper();
      if (wrapper != null) {
        modification.setModificationWrapper(wrapper.getParent().createModificationWrapper(wrapper.getName(), wrapper.isAutoCreated(), wrapper.getModification()));
      }
    }
    mParent.add(mChildIndex, mChild);
    if (mChild instanceof MoveAreaDesignerObject) {
      mParent.add(mChildIndex + 1, ((MoveAreaDesignerObject) mChild).getTarget());
    }
  }

  public void redo() {
    mConfiguration = null;
    if (mChild instanceof AbstractMarkingDesignerObject && ((AbstractMarkingDesignerObject) mChild).getMarkingWrapper() != null) {
      mConfiguration = ((AbstractMarkingDesignerObject) mChild).getMarkingWrapper().getParent();
    }
    else if (mChild instanceof ImageDesignerObject) {
      mConfiguration = ((ImageDesignerObject) mChild).getImageConfigurationWrapper();
    }
    else if (mChild instanceof AbstractModificationDesignerObject && ((AbstractModificationDesignerObject) mChild).getModificationWrapper() != null) {
      mConfiguration = ((AbstractModificationDesignerObject) mChild).getModificationWrapper().getParent();
    }
    // Taken before the remove, which drops the key of a configuration that it empties.
    mConfigurationKey = mConfiguration == null ? null : mConfiguration.getOwner().getConfigurationParent(mConfiguration);
    mParent.remove(mChild);
  }
}
