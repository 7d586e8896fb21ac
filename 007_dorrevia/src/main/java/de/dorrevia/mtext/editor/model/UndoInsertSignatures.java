/*
 * Takes back and replays adding a list of signatures. Undo hands the whole list to
 * removeSignatures. Redo walks the list from last to first and inserts each signature at index 0,
 * so with signatures A, B, C the calls go C, then B, then A.
 */
package de.dorrevia.mtext.editor.model;

import java.util.List;

public class UndoInsertSignatures extends AbstractUndoOperation
{
	//-----------------------------------------------------------------------
	private final List mSignatures;
	
	//-----------------------------------------------------------------------
	UndoInsertSignatures(boolean inverse, List signatures)
	{
		super(inverse);
		mSignatures = signatures;
	}
	
	//-----------------------------------------------------------------------
	// executeRedo method
	@Override
	public void executeRedo(Document document)
	{
		// redo insert of signatures
		for(int i = mSignatures.size() - 1; i >= 0; i--)
			document.insertSignature(0, (Signature)mSignatures.get(i));
	}

    //-----------------------------------------------------------------------
    // executeUndo method
    @Override
    public void executeUndo(Document document)
    {
		// undo insert of signatures
		document.removeSignatures(mSignatures);
    }
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int internalGetUndoGroup()
	{
		return 2;
	}
}
