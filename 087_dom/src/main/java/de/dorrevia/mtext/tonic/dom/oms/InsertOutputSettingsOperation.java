package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class InsertOutputSettingsOperation extends AbstractOperation
{
	private OutputSettings mOutputSettings;
	
	/**
	 * Inserts the specified output settings inline into the holder at the
	 * given position.
	 * @param position
	 * 		the position the created object will be inserted
	 * @param outputSettings
	 * 		the output settings to insert
	 */
	public InsertOutputSettingsOperation( TreePosition position, OutputSettings outputSettings )
	{
		super(false /* not inverted */, position);
		setInstantiate(true);
		// The given object itself is kept, and every redo inserts that same instance.
		mOutputSettings = outputSettings;
	}
	

	@Override
	protected TreePosition doUndo(Element dom) throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);
		// Undo removes the inline settings only when the position resolves to an
		// OutputSettingsHolder. Otherwise nothing happens.
		if ( parent instanceof OutputSettingsHolder )
		{
			((OutputSettingsHolder) parent).deleteOutputSettingsInline();
		}

		// Unlike the delete operations, this returns the stored position rather than one built
		// from the resolved parent.
		return new TreePosition(getPosition());
	}

	@Override
	protected TreePosition doRedo(Element dom) throws OperationFailedException
	{
		TreePosition position = getPosition();
		AbstractElement parent = (AbstractElement) position.resolve(dom);
		if ( parent instanceof OutputSettingsHolder )
		{
			((OutputSettingsHolder) parent).setOutputSettingsInline(mOutputSettings);
		}
		return new TreePosition(getPosition());
	}
}
