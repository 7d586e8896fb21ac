/*
 * Declares one recording callback per editor input step: caret movement, typing, bullets and
 * indents, images, breaks, variables, model skipping and insertion, tables, deletion, mouse, undo
 * and redo, scrolling and selection. Each callback takes the values of that step as parameters. It
 * extends IRecorder, so the same object also carries the recording lifecycle, stream reading and
 * writing, and replay declared there.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.VariableName;

import java.io.File;
import java.util.List;

public interface IEditorInputRecorder extends IRecorder {
	/**
	 * Up, down, left, right, word and page movements take an int position together with the extend
	 * flag. Skip-left, line and document start or end, and the two move-to methods take only the
	 * flag.
	 */
	void recordMoveUp(int position, boolean extend);
	
	void recordMoveDown(int position, boolean extend);
	
	void recordSkipLeft(boolean extend);
	
	void recordMoveLeft(int position, boolean extend);
	
	void recordMoveRight(int position, boolean extend);
	
	void recordMoveLineStart(boolean extend);
	
	void recordMoveLineEnd(boolean extend);
	
	void recordMoveDocumentStart(boolean extend);

	void recordMoveDocumentEnd(boolean extend);

	void recordWordLeft(int position, boolean extend);
	
	void recordWordRight(int position, boolean extend);
	
	void recordPageUp(int position, boolean extend);
	
	void recordPageDown(int position, boolean extend);
	
	/**
	 * recordInput is overloaded: this form records a single char with int flags, while the String
	 * overload records text without flags.
	 */
	void recordInput(char input, int flags) ;
	
	void recordIncreaseBulletLevel();
	
	void recordDecreaseBulletLevel();

	void recordIncreaseIndents();
	
	void recordDecreaseIndents();
	
	void recordInsertImage(String name, boolean asCharacter);
	
	void recordInsertImageFile(File file, boolean asCharacter);
	
	void recordModifyImage(int imageIndex, String name, ImagePropertyMap properties);
	
	void recordInputSpecialCharacter(char input, FontData font) ;
	
	void recordInput(String input);
	
	void recordInsertPageBreak(int type);
	
	void recordInsertColumnBreak(int type) ;
	
	void recordInsertLineBreak(int type);
	
	void recordInsertVariable(VariableName variableName);

	void recordReplaceVariable(int index, VariableName variableName);
	void recordSkipModels(int newIndex,int deleteLeft);
	void recordSkipToNextCell(int deleteLeft);
	/**
	 * The raw List puts no constraint on the element type, so callers and implementations must
	 * agree on what the list holds.
	 */
	void recordInsertModels(List list);

	void recordRemoveBullet(int i, int basePos);

	void recordToggleBullet(BulletType type);

	void recordSetBullet(BulletType defaultType);

	void recordDeleteLeft(int deleteLeft);

	void recordDeleteRight(int i);

	/**
	 * All three parameters are booleans, so the compiler cannot catch a swap; callers must keep
	 * the order checkStructure, clear, testMode.
	 */
	void recordCheckDeleteSelection(boolean checkStructure, boolean clear,
			boolean testMode);

	void recordInsertTableRow(boolean above);

	void recordInsertTableColumn(boolean left);

	void recordInsertTable(Point size);

	void recordDeleteWordLeft();
	
	void recordDeleteWordRight();
	
	void recordDeleteTableRow();
	
	void recordDeleteTableColumn();
	
	/**
	 * Down and up put the click count in the third int, whereas move, enter and leave put
	 * modifiers in that same slot.
	 */
	void recordMouseDown(int x, int y, int clicks);
	
	void recordMouseUp(int x, int y, int clicks);
	
	void recordMouseMove(int x, int y, int modifiers);
	
	void recordMouseEnter(int x, int y, int modifiers);
	
	void recordMouseLeave(int x, int y, int modifiers);
	
	void recordUndo();
	
	void recordRedo();
	
	void recordNewUndoLevel();
	
	void recordScroll(int amount);
	
	void recordScrollPage(int amount);
	
	void recordSelectWord();
	
	void recordSelectParagraph();
	
	void recordMoveToEditablePosition(boolean extend);
	
	void recordMoveToMleStartPosition(boolean extend);
}
