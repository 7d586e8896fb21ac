/*
 * Inserts a target into the output settings of the element found at a tree position, as an
 * undoable operation. The insertion index is fixed once in the constructor from the holder's
 * current target count. Redo adds the target at that index, and undo deletes the target at that
 * index.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

/**
 * operation that adds an OutputSettings target.
 */
public class InsertTargetOperation extends AbstractOperation
{
    private int mTargetIndex;
    private Target mTarget;

    protected InsertTargetOperation(boolean inverted, TreePosition position, OutputSettingsHolder parent, Target target) {
        super(inverted, position);
        // The index is the position after the last existing target: three targets give 3, and no
        // settings or no targets give 0.
        if (parent.getOutputSettings() != null &&
                parent.getOutputSettings().getTargets() != null) {
            mTargetIndex = parent.getOutputSettings().getTargets().size();
        }
        mTarget = target;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException {
        TreePosition position = getPosition();
        // The position is resolved against the dom on every undo, and nothing is deleted when the
        // element is not an OutputSettingsHolder or has no settings.
        AbstractElement parent = (AbstractElement) position.resolve(dom);
        if (parent instanceof OutputSettingsHolder) {
            OutputSettings outputSettings = ((OutputSettingsHolder) parent).getOutputSettings();
            if (outputSettings != null) {
                outputSettings.deleteTarget(mTargetIndex);
            }
        }
        return new TreePosition(getPosition());
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException {
        TreePosition position = getPosition();
        AbstractElement parent = (AbstractElement) position.resolve(dom);
        if (parent instanceof OutputSettingsHolder) {
            OutputSettings outputSettings = ((OutputSettingsHolder) parent).getOutputSettings();
            if (outputSettings == null) {
                // When the holder has no settings yet, a new OutputSettings is built from the
                // parent element before the target is added.
                outputSettings = OutputSettings.builder(parent).build();
            }
            // Skips the insert when the target is already in the list (checked with contains), so
            // a repeated redo does not add it twice; for example, with three targets it is
            // inserted at index 3.
            if (outputSettings.getTargets() == null ||
                    !outputSettings.getTargets().contains(mTarget)) {
                outputSettings.addTarget(mTargetIndex, mTarget);
            }
        }
        return new TreePosition(getPosition());
    }

    public int getTargetIndex() {
        return mTargetIndex;
    }
}
