package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class InsertOutputSettingsRefOperation extends AbstractOperation
{
	/**
	 * The same ref instance is set again on every redo.
	 */
	private OutputSettingsRef mOutputSettingsRef;
	
	/**
	 * Inserts the specified output settings ref into the holder at the
	 * given position.
	 * @param position
	 * 		the position the created object will be inserted
	 * @param outputSettingsRef
	 * 		the output settings ref to insert
	 */
	public InsertOutputSettingsRefOperation( TreePosition position, OutputSettingsRef outputSettingsRef )
	{
		super(false /* not inverted */, position);
		setInstantiate(true);
		mOutputSettingsRef = outputSettingsRef;
	}
	

	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);
		// Undo deletes the holder's ref only when the position resolves to an
		// OutputSettingsHolder. Other parents are left untouched.
		if ( parent instanceof OutputSettingsHolder )
		{
			((OutputSettingsHolder) parent).deleteOutputSettingsRef();
		}

		// Returns the stored position, not one built from the resolved parent.
		return new TreePosition(getPosition());
	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);
		if ( parent instanceof OutputSettingsHolder )
		{
			((OutputSettingsHolder) parent).setOutputSettingsRef(mOutputSettingsRef);
		}
		return new TreePosition(getPosition());
	}
}
