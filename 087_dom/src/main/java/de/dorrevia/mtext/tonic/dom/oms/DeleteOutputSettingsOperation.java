package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class DeleteOutputSettingsOperation extends AbstractOperation
{
	private final Undelete<OutputSettings> mUndelete;

	/**
	 * Deletes the inline output settings of the holder at the given
	 * position. The operation that undoes the deletion inserts an inline
	 * output settings element.
	 * 
	 * @param position
	 *            the position of the output settings holder
	 * @param toDelete
	 * 			  the data to delete
	 */
	public DeleteOutputSettingsOperation(TreePosition position, OutputSettings toDelete )
	{
		super(false /* not inverted */, position);		
		// The snapshot is taken now, while the settings still exist. Undo builds a new element
		// from it rather than reinserting the deleted object.
		mUndelete = toDelete.createUndelete();
	}

	@Override
	protected TreePosition doUndo(Element dom)
			throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);
		OutputSettings child = mUndelete.create( dom );
		
		// If the position no longer resolves to a holder, nothing is changed, but the parent
		// position is still returned.
		if ( parent instanceof OutputSettingsHolder )
		{
			((OutputSettingsHolder) parent).setOutputSettingsInline(child);
		}

		return new TreePosition(parent);

	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);
		// Redo removes the inline settings by setting them to null. A non-holder parent is left as
		// it is.
		if ( parent instanceof OutputSettingsHolder )
		{
			((OutputSettingsHolder) parent).setOutputSettingsInline(null);
		}
		return new TreePosition(parent);
	}
}
