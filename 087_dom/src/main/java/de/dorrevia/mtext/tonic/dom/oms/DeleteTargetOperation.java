package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes a target from a container.
 */
public class DeleteTargetOperation extends AbstractOperation
{

	// save the target index amongst its siblings to restore the target on undo
	private int mTargetIndex;

	// the target to be deleted
	private Target mTarget;

	/**
	 * Constructor
	 * @param inverted
	 * 			is the operation inverted
	 * @param position
	 * 			the position/parent of the target to be deleted
	 * @param parent
	 * 			the holder of the output settings containing the target
	 * @param target
	 * 			the concrete target
	 */
	protected DeleteTargetOperation(boolean inverted, TreePosition position,
			OutputSettingsHolder parent, Target target)
	{
		super(inverted, position);
		setInstantiate(true );

		mTarget = target;
		// the index is found via indexOf -> in case of two
		// equal targets the wrong target may be deleted

		OutputSettings outputSettings = parent.getOutputSettings();
		// With no settings or no target list, the index keeps its default of 0.
		if (outputSettings != null
				&& outputSettings.getTargets() != null)
		{
			// get the parent target list and find out
			// the index of the target to delete
			mTargetIndex = outputSettings.getTargets().indexOf(mTarget);
		}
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
				List<Target> targets = outputSettings.getTargets();
				// If the list was cleared to null in the meantime, an empty one is created so that
				// the insert has a list to go into. With no settings at all, undo does nothing.
				if (targets == null)
				{
					outputSettings.setTargets(new ArrayList<Target>());
				}
				outputSettings.addTarget(mTargetIndex, mTarget);
			}

		}
		// Returns a copy of the stored position, not the resolved parent.
		return new TreePosition(getPosition());
	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);

		if ( parent instanceof OutputSettingsHolder )
		{
			OutputSettings outputSettings = ((OutputSettingsHolder) parent)
					.getOutputSettings();
			
			if ( outputSettings != null)
			{
				List<Target> targets = outputSettings.getTargets();
				if ( targets != null )
				{
					// Removal goes by index, not by object, so the list must be as it was at
					// construction. Example: in [A, B, C], deleting B saves 1. Redo removes index
					// 1 and undo reinserts B at 1.
					targets.remove( mTargetIndex );
				}
			}
		}
		
		return new TreePosition(getPosition());
		
	}

}
