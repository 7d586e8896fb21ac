package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

/**
 * Insert a target into the list of targets of an output settings.
 */
public class InsertTargetOperation extends AbstractOperation
{

	// the index amongst the siblings at which the target is inserted on redo and removed on undo
	private int mTargetIndex;

	// the target to be inserted
	private Target mTarget;

	/**
	 * 
	 * @param inverted
	 * 			is the operation inverted
	 * @param position
	 * 			the position/parent of the target to be inserted
	 * @param parent
	 * 			the holder of the output settings receiving the target
	 * @param target
	 * 			the concrete target
	 */
	protected InsertTargetOperation(boolean inverted, TreePosition position,
			OutputSettingsHolder parent, Target target)
	{
		super(inverted, position);

		// The index is taken from the list as it is at construction: the position after the last
		// target, or 0 when there are no settings, no list or an empty list. Example: with three
		// targets the index is 3.
		if (parent.getOutputSettings() != null
				&& parent.getOutputSettings().getTargets() != null)
		{
			mTargetIndex = parent.getOutputSettings().getTargets().size();
		}

		mTarget = target;
	}

	@Override
	protected TreePosition doUndo(Element dom)
			throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);

		if (parent instanceof OutputSettingsHolder)
		{
			OutputSettings outputSettings = ((OutputSettingsHolder) parent)
					.getOutputSettings();

			if (outputSettings != null)
			{
				// Undo deletes by that index, so it relies on the list holding the inserted target
				// there.
				outputSettings.deleteTarget(mTargetIndex);
			}
		}

		return new TreePosition(getPosition());
	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);

		if (parent instanceof OutputSettingsHolder)
		{
			OutputSettings outputSettings = ((OutputSettingsHolder) parent)
					.getOutputSettings();
			if (outputSettings == null)
			{
				// When the holder has no settings, new settings are built with the parent.
				outputSettings = OutputSettings.builder(parent).build();
			}

			// A target already in the list is not added again, so a repeated redo does not
			// duplicate it. contains compares with equals.
			if (outputSettings.getTargets() == null
					|| !outputSettings.getTargets().contains(mTarget))
			{
				outputSettings.addTarget(mTargetIndex, mTarget);
			}
		}

		return new TreePosition(getPosition());
	}

	/**
	 * The index is fixed at construction and used by both undo and redo.
	 */
	public int getTargetIndex()
	{
		return mTargetIndex;
	}

}
