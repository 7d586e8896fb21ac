/*
 * Undoes or repeats the insertion of a single command element at a position. When mLocalVariable
 * is set, redo inserts a local variable value. Otherwise it inserts an arithmetic command built
 * from the command type, the target variable and up to three expressions. In either case, undo
 * deletes one unit at the position. The operation is not groupable and reports group 2.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertArithmeticCommand
extends AbstractUndoOperation implements UndoRedoOperation
{
  private final int mPosition;
  private final FontData mFont;
  private final MTextCommand mCommandType;
  private final boolean mLocalVariable;
  private final boolean mDefaultLocalVariable;
  private final VariableName mTargetVariable;
  private final String mOptionalExpression;
  private final String mOptionalExpression2;
  private final Expression mOptionalExpression3;
  private final boolean mTemporary;

  UndoInsertArithmeticCommand(boolean inverse,
                              int position,
                              FontData font,
                              MTextCommand commandType,
                              VariableName targetVariable, String optionalExpression,
                              String optionalExpression2,
                              boolean temporary)
  {
    // Shorter form: neither local-variable flag is set and there is no Expression object.
    this(inverse, position, font, commandType, false, false, targetVariable, optionalExpression,
      optionalExpression2, null, temporary);
  }

  UndoInsertArithmeticCommand(boolean inverse,
                              int position,
                              FontData font,
                              MTextCommand commandType,
                              boolean localVariable,
                              boolean defaultLocalVariable,
                              VariableName targetVariable, String optionalExpression,
                              String optionalExpression2,
                              Expression optionalExpression3,
                              boolean temporary)
  {
    super(inverse);
    mPosition = position;
    mFont = font;
    mCommandType = commandType;
    mLocalVariable = localVariable;
    mDefaultLocalVariable = defaultLocalVariable;
    mTargetVariable = targetVariable;
    mOptionalExpression = optionalExpression;
    mOptionalExpression2 = optionalExpression2;
    mOptionalExpression3 = optionalExpression3;
    mTemporary = temporary;
  }

  public void executeRedo(Document document)
  {
    // This path uses only the position, font, target, first expression and default flag; the
    // command type, the other expressions and mTemporary are ignored.
    if (mLocalVariable)
    {
      document.insertLocalVariableValue(mPosition, mFont, mTargetVariable, mOptionalExpression,
        mDefaultLocalVariable);
    }
    else
    {
      // Receives the created command at index 0, which is read only when mTemporary is set.
      Command[] inserted = new Command[1];
      document.insertArithmeticCommand(mPosition, mFont, mCommandType, mTargetVariable,
        mOptionalExpression, mOptionalExpression2, mOptionalExpression3, false, inserted);

      if (mTemporary)
        inserted[0].setTemporary(true);
    }
  }

  public void executeUndo(Document document)
  {
    // Removes the single position taken by the inserted element, for either kind of insertion.
    document.delete(false, mPosition, 1, false);
  }

  public int internalGetUndoGroup()
  {
    return 2;
  }

  public boolean isGroupable()
  {
    return false;
  }

  int getPosition()
  {
    return mPosition;
  }
}
