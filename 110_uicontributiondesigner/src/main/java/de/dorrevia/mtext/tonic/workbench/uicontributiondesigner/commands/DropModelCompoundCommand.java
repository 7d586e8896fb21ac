/*
 * Runs a flat list of model drop commands as one compound operation. Each command after the first
 * has its index shifted by the number of commands executed before it. Undo indexes are gathered
 * and stored before execution, and redo indexes after it.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;

/**
 * Compound command executing model drop commands and storing the undo and redo selection indexes.
 */
public class DropModelCompoundCommand extends TonicCompoundCommand
{
	private UIContributionEditor mEditor;
	private List<Integer> mRedoIndexes;
	private List<Integer> mUndoIndexes;

	public DropModelCompoundCommand(UIContributionEditor editor)
	{
		super(editor);
		mEditor = editor;
		mRedoIndexes = new ArrayList<Integer>();
		mUndoIndexes = new ArrayList<Integer>();
	}

	@Override
	public void execute()
	{
		try
		{
			startCompoundOperation();

			List<Command> commands = getCommands();
			// An empty command list returns without storing indexes, and the finally block still
			// ends the operation.
			if (Utils.isEmpty(commands))
			{
				return;
			}

			int indexChange = 0;

			storeIndexesToSelectionManager(commands, true);

			// shift the insert indexes of drop commands by the number of commands executed before them
			for (Command command : commands)
			{
				// With three drops, the second is updated with 1 and the third with 2. Unlike
				// DropCompoundCommand, every command counts, including deletes.
				if (indexChange != 0 && command instanceof AbstractDropCommand)
				{
					((AbstractDropCommand) command).updateIndexes(indexChange);
				}

				command.execute();
				indexChange++;
			}

			storeIndexesToSelectionManager(commands, false);
		}
		finally
		{
			endCompoundOperation();
		}
	}

	/**
	 * Only IModelInsertionCommand instances contribute. Nested compound commands are not opened.
	 */
	private void storeIndexes(List<Command> commands, boolean undo)
	{
		for (Object obj : commands)
		{
			Command command = (Command) obj;
			if (command instanceof IModelInsertionCommand)
			{
				if (undo)
				{
					mUndoIndexes.add(((IModelInsertionCommand) command).generateUndoIndex());
				}
				else
				{
					mRedoIndexes.add(((IModelInsertionCommand) command).generateRedoIndex());
				}
			}
		}
	}

	/**
	 * The undo flag decides which list is filled and which selection-manager store receives it.
	 */
	private void storeIndexesToSelectionManager(List<Command> commands, boolean undo)
	{
		storeIndexes(commands, undo);

		if (undo)
		{
			mEditor.getSelectionManager().storeUndoIndexes(mUndoIndexes);
		}
		else
		{
			mEditor.getSelectionManager().storeRedoIndexes(mRedoIndexes);
		}
	}
}
