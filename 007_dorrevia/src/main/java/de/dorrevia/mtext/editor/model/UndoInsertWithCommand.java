/*
 * Takes back and replays inserting a with command. The constructor stores the position, the font,
 * the parent and own data providers, the with expression, the provider name, the as-variable and
 * the foreach. Redo hands all of them back to insertWithCommand. Undo deletes the one position the
 * command occupies at mPosition.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;

/**
 * Undo operation to remove a with command.
 */
class UndoInsertWithCommand extends AbstractUndoOperation implements UndoRedoOperation
{
    //-----------------------------------------------------------------------
	private final int mPosition;
	private final FontData mFont;
	private final DataProvider mProvider;
	/**
	 * Both the constructor and insertWithCommand take the parent provider before the own provider,
	 * the reverse of the order in which these fields are declared.
	 */
	private final DataProvider mParentProvider;
	private final VariableName mWithExpression;
	private final VariableName mProviderName;
	private final VariableName mAsVariable;
	/**
	 * Stored as given without a null check, and passed back on redo as the last value argument.
	 */
	private final CommandWith.Foreach mFromForeach;

    //-----------------------------------------------------------------------
	UndoInsertWithCommand(boolean inverse, int position, FontData font,
	                      DataProvider parentProvider, DataProvider provider,
	                      VariableName withExpression,
	                      VariableName providerName,
			              VariableName asVariable,
			              CommandWith.Foreach fromForeach)
    {
        super(inverse);
		mPosition = position;
		mFont = font;
		mParentProvider = parentProvider;
		mProvider = provider;
		mWithExpression = withExpression;
		mProviderName = providerName;
		mAsVariable = asVariable;
		mFromForeach = fromForeach;
    }

    //-----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void executeRedo(Document document)
    {
        document.insertWithCommand(mPosition, mFont,
                                   mParentProvider, mProvider, mWithExpression, mProviderName, mAsVariable, mFromForeach,
                                   false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeUndo(Document document)
    {
        document.delete(false, mPosition, 1, false);
    }

	//-----------------------------------------------------------------------
	@Override
	public boolean isGroupable()
	{
		return false;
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
