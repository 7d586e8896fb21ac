/*
 * Wraps each editing, navigation, mouse and table action inherited from the editor input so that,
 * while a recorder is attached and reports that it is recording, the action is first passed to the
 * recorder with the same arguments and only then carried out by the superclass. Every wrapper has
 * one shape: read the recording state once, call the matching record method, run the superclass
 * action inside try, and call leaveMethod in finally. The record call and leaveMethod thus bracket
 * the action, so nested actions arrive at the recorder inside the bracket of the action that
 * started them. The recorder field is the only state this class adds.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.view.Caret;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Instanz dieser Klasse zeichnet die entsprechende Aktion, wenn aktiviert,
 * im gesetzten Recorderobjekt auf, bevor sie diese auf dem Editor-Model
 * durchfuehrt.
 */
abstract class RecordingEditorInput extends EditorInput
{
  /** The recorder for the input actions, may be <code>null</code> */
  private IEditorInputRecorder mRecorder;

  /**
   * Create editor input
   * 
   * @param editor
   * @param caret
   */
  RecordingEditorInput(Editor editor, Caret caret)
  {
    // No recorder is set here, so the field stays null and isRecording returns false until
    // setRecorder supplies one.
    super(editor, caret);
  }

  /**
   * Returns the assigned recorder, which may be null, or attached but not recording; the wrappers
   * decide whether to log through isRecording, not through this value alone.
   */
  IEditorInputRecorder getRecorder()
  {
    return mRecorder;
  }

  /**
   * Set the recorder to be used by the input handler.
   * 
   * @param recorder the recorder or <code>null</code> if no recording shall be
   *        done
   */
  void setRecorder(IEditorInputRecorder recorder)
  {
    // Passing null turns recording off; the previous recorder is only dropped from this input, and
    // no method is called on it.
    mRecorder = recorder;
  }

  boolean isRecording()
  {
    // Both conditions are needed: a null recorder short-circuits before the call, and an attached
    // but paused recorder also yields false, so the wrapped actions then run without any logging.
    if (mRecorder != null && mRecorder.isRecording())
      return true;
    else
      return false;
  }

  void pageUp(int count, boolean select)
  {
    // The state is read once into a local so that leaveMethod in finally is called exactly when
    // the record call was made, even if the recorder starts or stops recording while the action
    // runs.
    boolean record = isRecording();
    if (record)
    {
      // Logging comes before execution, so the recorder gets the request as the caller made it;
      // for example pageUp(2, true) reaches the recorder as count 2 with select true before the
      // caret moves.
      mRecorder.recordPageUp(count, select);
    }
    // The record call sits outside the try, so if it throws, the superclass action is not run and
    // leaveMethod is not called either.
    try
    { 
      super.pageUp(count, select);
    } finally
    {
      // Placed in finally so the bracket opened by the record call is closed even when the
      // superclass action throws; the exception still propagates to the caller afterwards.
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void moveUp(int lines, boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveUp(lines, select);
    }
    try
    { 
      super.moveUp(lines, select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void mouseUp(int x, int y, int commandMask)
  {
    boolean record = isRecording();
    if (record)
    {
      // Coordinates and the command mask go to the recorder exactly as received, before the
      // superclass acts on them.
      mRecorder.recordMouseUp(x, y, commandMask);
    }
    try
    { 
      super.mouseUp(x, y, commandMask);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void redo()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordRedo();
    }
    try
    { 
      // Only the request is logged; what the superclass actually redoes is not passed to the
      // recorder.
      super.redo();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void undo()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordUndo();
    }
    try
    { 
      super.undo();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * The recorded text is the argument as given; the count returned by the superclass is not passed
   * to the recorder.
   */
  int input(String text) throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInput(text);
    }
    try
    { 
      // Returning from inside try still runs finally after the result is computed, so the bracket
      // is closed before the caller receives the superclass value.
      return super.input(text);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * Single-key input is logged through its own record method together with the modifier state
   * mask, separate from the string overload above.
   */
  void input(char ch, int stateMask)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInput(ch, stateMask);
    }
    try
    { 
      super.input(ch, stateMask);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * Line scrolling is logged through recordScroll and page scrolling through recordScrollPage, so
   * the recorder keeps the unit the caller chose.
   */
  void scroll(int lines)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordScroll(lines);
    }
    try
    { 
      super.scroll(lines);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void modifyImage(int position, String filename, ImagePropertyMap props)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordModifyImage(position, filename, props);
    }
    try
    { 
      super.modifyImage(position, filename, props);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * When the superclass aborts with OperationAbortedException, the request is already logged; for
   * example an aborted insertPageBreak(40) leaves recordInsertPageBreak(40) followed by
   * leaveMethod, and the exception then reaches the caller.
   */
  void insertPageBreak(int height) throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertPageBreak(height);
    }
    try
    { 
      super.insertPageBreak(height);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void insertLineBreak(int numBreaks)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertLineBreak(numBreaks);
    }
    try
    { 
      super.insertLineBreak(numBreaks);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * Any overridden method of this class that the superclass calls while inserting the variable is
   * dispatched here as well and, while recording, is logged between this record call and its
   * leaveMethod.
   */
  int insertVariable(VariableName variableName) throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertVariable(variableName);
    }
    try
    { 
      return super.insertVariable(variableName);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void replaceVariable(int position, VariableName name)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordReplaceVariable(position, name);
    }
    try
    { 
      super.replaceVariable(position, name);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * Public like a few other wrappers here; an override may not narrow the visibility the
   * superclass gives the method.
   */
  public void insertImage(String resourceName, boolean resolve)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertImage(resourceName, resolve);
    }
    try
    { 
      super.insertImage(resourceName, resolve);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * Offset and count are forwarded as raw integers with no range check here, so the recorder
   * receives exactly what the superclass is then asked to handle.
   */
  void skipModels(int offset, int count)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordSkipModels(offset, count);
    }
    try
    { 
      super.skipModels(offset, count);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void moveRight(int count, boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveRight(count, select);
    }
    try
    { 
      super.moveRight(count, select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * The direction value goes unchanged to both the recorder and the superclass; its meaning is
   * left to them.
   */
  void skipToNextCell(int direction)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordSkipToNextCell(direction);
    }
    try
    { 
      super.skipToNextCell(direction);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  public void moveLineEnd(boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveLineEnd(select);
    }
    try
    { 
      super.moveLineEnd(select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void moveLeft(int count, boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveLeft(count, select);
    }
    try
    { 
      super.moveLeft(count, select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void skipLeft(boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordSkipLeft(select);
    }
    try
    { 
      super.skipLeft(select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  public void moveLineStart(boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveLineStart(select);
    }
    try
    { 
      super.moveLineStart(select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  public void moveDocumentEnd(boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveDocumentEnd(select);
    }
    try
    { 
      super.moveDocumentEnd(select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void wordLeft(int count, boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordWordLeft(count, select);
    }
    try
    { 
      super.wordLeft(count, select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void wordRight(int count, boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordWordRight(count, select);
    }
    try
    { 
      super.wordRight(count, select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void moveDown(int lines, boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveDown(lines, select);
    }
    try
    { 
      super.moveDown(lines, select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void pageDown(int lines, boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordPageDown(lines, select);
    }
    try
    { 
      super.pageDown(lines, select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void increaseIndents()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordIncreaseIndents();
    }
    try
    { 
      super.increaseIndents();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void decreaseIndents()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordDecreaseIndents();
    }
    try
    { 
      super.decreaseIndents();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * An IOException from the superclass passes through finally like any other exception, so the
   * file and resolve flag are already logged even when the image is not inserted.
   */
  public void insertImageFile(File file, boolean resolve) throws IOException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertImageFile(file, resolve);
    }
    try
    { 
      super.insertImageFile(file, resolve);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void toggleBullet(BulletType bullet)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordToggleBullet(bullet);
    }
    try
    { 
      super.toggleBullet(bullet);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void mouseMove(int x, int y, int commandMask)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMouseMove(x, y, commandMask);
    }
    try
    { 
      super.mouseMove(x, y, commandMask);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void deleteWordLeft() throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordDeleteWordLeft();
    }
    try
    { 
      super.deleteWordLeft();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * Starting an undo level is itself logged, so the recorder receives undo boundaries in the same
   * order as the edits around them.
   */
  void newUndoLevel()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordNewUndoLevel();
    }
    try
    { 
      super.newUndoLevel();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void selectParagraph()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordSelectParagraph();
    }
    try
    { 
      super.selectParagraph();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void selectWord()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordSelectWord();
    }
    try
    { 
      super.selectWord();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * Logged through recordSetBullet, not recordToggleBullet, so the recorder can tell setting a
   * bullet type apart from toggling it.
   */
  void setBullet(BulletType type)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordSetBullet(type);
    }
    try
    { 
      super.setBullet(type);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void deleteRight(int length) throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordDeleteRight(length);
    }
    try
    { 
      super.deleteRight(length);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * The same list reference goes to the recorder and then to the superclass; no copy is made here.
   */
  InsertModelsResult insertModels(List models) throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertModels(models);
    }
    try
    { 
      return super.insertModels(models);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void deleteLeft(int length) throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordDeleteLeft(length);
    }
    try
    { 
      super.deleteLeft(length);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void deleteWordRight() throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordDeleteWordRight();
    }
    try
    { 
      super.deleteWordRight();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void scrollPage(int pages)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordScrollPage(pages);
    }
    try
    { 
      super.scrollPage(pages);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * The superclass result is returned unchanged; a false result is not reported to the recorder,
   * which has already logged the request.
   */
  boolean deleteTableRow()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordDeleteTableRow();
    }
    try
    { 
      return super.deleteTableRow();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void mouseLeave(int x, int y, int commandMask)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMouseLeave(x, y, commandMask);
    }
    try
    { 
      super.mouseLeave(x, y, commandMask);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void removeBullet(int position, int count)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordRemoveBullet(position, count);
    }
    try
    { 
      super.removeBullet(position, count);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  boolean insertTableRow(boolean above)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertTableRow(above);
    }
    try
    { 
      return super.insertTableRow(above);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * The size point is handed by reference to the recorder and the superclass alike, and the
   * boolean result is returned as the superclass gives it.
   */
  public boolean insertTable(Point size) throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertTable(size);
    }
    try
    { 
      return super.insertTable(size);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void mouseDown(int x, int y, int commandMask)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMouseDown(x, y, commandMask);
    }
    try
    { 
      super.mouseDown(x, y, commandMask);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void mouseEnter(int x, int y, int commandMask)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMouseEnter(x, y, commandMask);
    }
    try
    { 
      super.mouseEnter(x, y, commandMask);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void increaseBulletLevel() throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordIncreaseBulletLevel();
    }
    try
    { 
      super.increaseBulletLevel();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * All three flags are forwarded in the same order to the recorder and the superclass, so the
   * logged call carries exactly the inputs the superclass decides on.
   */
  boolean checkDeleteSelection(boolean forInsert, boolean insertAtEnd,
      boolean modifyingCurrentParagraph) throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordCheckDeleteSelection(forInsert, insertAtEnd, 
          modifyingCurrentParagraph);
    }
    try
    { 
      return super.checkDeleteSelection(forInsert, insertAtEnd, 
          modifyingCurrentParagraph);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  boolean deleteTableColumn()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordDeleteTableColumn();
    }
    try
    { 
      return super.deleteTableColumn();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  boolean insertTableColumn(boolean right)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertTableColumn(right);
    }
    try
    { 
      return super.insertTableColumn(right);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  public void moveToEditablePosition(boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveToEditablePosition(select);
    }
    try
    { 
      super.moveToEditablePosition(select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void decreaseBulletLevel()
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordDecreaseBulletLevel();
    }
    try
    { 
      super.decreaseBulletLevel();
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  void insertColumnBreak(int width) throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInsertColumnBreak(width);
    }
    try
    { 
      super.insertColumnBreak(width);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  public void moveDocumentStart(boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveDocumentStart(select);
    }
    try
    { 
      super.moveDocumentStart(select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * The character is logged together with its font data, so both values the superclass receives
   * for the insertion reach the recorder.
   */
  void inputSpecialCharacter(char ch, FontData font)
      throws OperationAbortedException
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordInputSpecialCharacter(ch, font);
    }
    try
    { 
      super.inputSpecialCharacter(ch, font);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }

  /**
   * An action of the superclass is logged only if a wrapper of this same shape overrides it here;
   * any action without one runs without reaching the recorder.
   */
  void moveToMleStartPosition(boolean select)
  {
    boolean record = isRecording();
    if (record)
    {
      mRecorder.recordMoveToMleStartPosition(select);
    }
    try
    { 
      super.moveToMleStartPosition(select);
    } finally
    {
      if (record)
        mRecorder.leaveMethod();     
    }
  }
}
