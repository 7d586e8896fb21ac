/*
 * Wraps a key-value pair as a command that is always temporary and, because isAlwaysStoreInList
 * returns true, is inserted into its part by the factory even when the document does not insert
 * commands.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.editor.KeyValuePair;

/**
 * Internal Key-value pair command.
 */
public class CommandKey extends Command
{
	private KeyValuePair mKeyValuePair;

	CommandKey(AbstractDocumentPart parent, FontData font,
		KeyValuePair keyValuePair)
	{
		super(parent, font, MTextCommand.KEY);
		mKeyValuePair = keyValuePair;
		setTemporary(true);
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		return new UndoInsertKeyCommand(true, position, getFont(), mKeyValuePair);
	}

	@Override
	public String evaluate(VariableValues variables, String fullName)
		throws FieldEvaluationException
	{
		return "";
	}

	@Override
	public boolean isNotifyOnPageChange()
	{
		return false;
	}

	@Override
	public boolean isAlwaysStoreInList()
	{
		return true;
	}

	@Override
	public String toMTextString(String crlf)
	{
		// Writes the scope, key and value in one line, with the key and value separated by a
		// comma.
		return ".KEY ValidFor=" + mKeyValuePair.getScope() + " "
			+ mKeyValuePair.getKey() + "," + mKeyValuePair.getValue();
	}

	public KeyValuePair getKeyValuePair()
	{
		return mKeyValuePair;
	}
}
