package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;

/**
 * Base class for operations that change data. Subclasses decide whether undo and redo of the data
 * change are allowed; the marker for partial formatting starts as <code>false</code>.
 */
public abstract class AbstractDataChangeOperation extends AbstractOperation implements DataChangeOperation
{
	private boolean mFormattedPartially = false;

	protected AbstractDataChangeOperation(boolean inverted, TreePosition position)
	{
		super(inverted, position);
	}

	protected AbstractDataChangeOperation(boolean inverted, TextSelection selection, TextSelection selectionAfter)
	{
		super(inverted, selection, selectionAfter);
	}

	@Override
	public boolean isFormattedPartially()
	{
		return mFormattedPartially;
	}

	@Override
	public void setFormattedPartially(boolean formattedPartially)
	{
		mFormattedPartially = formattedPartially;
	}
}
