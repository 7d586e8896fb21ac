package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class DeleteOutputSettingsRefOperation extends AbstractOperation
{
	private final Undelete<OutputSettingsRef> mUndelete;

	/**
	 * Deletes the output settings ref of the holder at the given position.
	 * The operation that undoes the deletion inserts an output settings ref
	 * element.
	 * 
	 * @param position
	 *            the position of the output settings holder
	 * @param toDelete
	 * 			  the data to delete
	 */
	public DeleteOutputSettingsRefOperation(TreePosition position, OutputSettingsRef toDelete )
	{
		super(false /* not inverted */, position);		
		// The snapshot is taken while the ref still exists. Undo creates a new ref from it instead
		// of reusing the deleted object.
		mUndelete = toDelete.createUndelete();
	}

	@Override
	protected TreePosition doUndo(Element dom)
			throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);
		OutputSettingsRef child = mUndelete.create( dom );
		
		// A parent that is not an OutputSettingsHolder is left unchanged by both undo and redo.
		// Its position is still returned.
		if ( parent instanceof OutputSettingsHolder )
		{
			((OutputSettingsHolder) parent).setOutputSettingsRef(child);
		}

		return new TreePosition(parent);

	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);
		// Redo clears the ref by setting null. Undo relies on the snapshot, not on this object.
		if ( parent instanceof OutputSettingsHolder )
		{
			((OutputSettingsHolder) parent).setOutputSettingsRef(null);
		}
		return new TreePosition(parent);
	}
}
