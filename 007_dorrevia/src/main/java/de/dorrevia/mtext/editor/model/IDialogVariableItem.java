package de.dorrevia.mtext.editor.model;

/**
 * A dialog item that takes its value or text from the variable returned by getVariable.
 */
public interface IDialogVariableItem extends IDialogItem
{
   public boolean isReadOnly();
   public boolean isPassword();
   public boolean isNumeric();
   /**
    * The variable this item should obtain its value/text from
    * @return The variable of this dialog item
    */
   public VariableName getVariable();
   
   public int getVariableCount();
   
   public void setIsDesigning(boolean value);
   
   public String getBookmark();
}
