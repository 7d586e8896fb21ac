/*
 * Runs its commands in order as one compound operation. A drop command's insert index is shifted
 * by how many elements earlier commands inserted. Undo selection indexes are gathered before
 * execution and redo indexes after it, and both go to the editor's selection manager. Nested
 * compound commands are opened one level deep, both for execution and for index collection.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class DropCompoundCommand extends TonicCompoundCommand {
	private UIContributionEditor mEditor;
	private List<Integer> mRedoIndexes;
	private List<Integer> mUndoIndexes;

	public DropCompoundCommand(UIContributionEditor editor) {
		super(editor);
		mEditor = editor;
		mRedoIndexes = new ArrayList<>();
		mUndoIndexes = new ArrayList<>();
	}

	@Override
	public void execute() {
		try {
			startCompoundOperation();
			List commands = getCommands();
			// Counts executed commands that may insert. Deletes are skipped, except inside nested
			// compounds, where every child counts.
			int indexChange = 0;

			// Undo indexes must be taken before any command changes the tree.
			storeIndexes(commands, true);

			for (int i = 0; i < commands.size(); i++) {
				Command cmd = (Command) commands.get(i);

				/*
				 * Shift the insert indexes of drop commands by the number of elements already inserted before them. Nested compound commands are
				 * executed child by child, each child shifting the following ones.
				 */
				if (indexChange != 0 || cmd instanceof CompoundCommand) {
					if (cmd instanceof AbstractDropCommand) {
						((AbstractDropCommand) cmd).updateIndexes(indexChange);
					} else if (cmd instanceof CompoundCommand) {
						CompoundCommand cmpCmd = (CompoundCommand) cmd;
						for (Command command : (java.util.List<Command>) cmpCmd.getCommands()) {
							if (command instanceof AbstractDropCommand) {
								((AbstractDropCommand) command).updateIndexes(indexChange);
							}
							command.execute();
							indexChange++;
						}
						// The nested children have already run, so this skips the outer execute
						// and the delete check.
						continue;
					}
				}
				cmd.execute();

				// a delete inserts no element, so it does not shift the following indexes
				if (!(cmd instanceof DeleteCommand)) {
					indexChange++;
				}
			}

			// Redo indexes reflect the tree after all insertions.
			storeIndexes(commands, false);

			mEditor.getSelectionManager().storeUndoIndexes(mUndoIndexes);
			mEditor.getSelectionManager().storeRedoIndexes(mRedoIndexes);
		} finally {
			// Ends the compound operation even if a command throws.
			endCompoundOperation();
		}
	}

	private void storeIndexes(List<Command> commands, boolean undo) {
		for (Command command : commands) {
			if (command instanceof CompoundCommand) {
				for (Command innerCommand : (java.util.List<Command>) ((CompoundCommand) command).getCommands()) {
					storeIndex(innerCommand, undo);
				}
			} else {
				storeIndex(command, undo);
			}
		}
	}

	/**
	 * Only insertion commands add an index. Other commands are ignored.
	 */
	private void storeIndex(Command command, boolean undo) {
		if (command instanceof IModelInsertionCommand) {
			if (undo) {
				mUndoIndexes.add(((IModelInsertionCommand) command).generateUndoIndex());
			} else {
				mRedoIndexes.add(((IModelInsertionCommand) command).generateRedoIndex());
			}
		}
	}
}
