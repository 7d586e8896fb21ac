package de.dorrevia.mtext.api.scripting;

import java.awt.Font;

/**
 * Context for executeFormatting, used to insert content into the document being formatted.
 */
public interface IDocumentFormattingContext extends IDocumentContext
{
   /**
    * Pairs with setCurrentFont.
    */
   public Font getCurrentFont();

   /**
    * Appends an attributed text.
    */
   public void insertAttributedText(String attributedText)
      throws ScriptExecutionException;

   public void insertParagraph()
      throws ScriptExecutionException;

   public void insertParagraph(Alignment alignment)
      throws ScriptExecutionException;

   /**
    * This overload takes stepsRight before leftIndent, while the tab overload takes leftIndent
    * before rightIndent; check argument order when switching overloads.
    */
   public void insertParagraph(Alignment alignment, double stepsRight, double leftIndent, double firstLineIndent)
      throws ScriptExecutionException;

   public void insertParagraph(Alignment alignment, Tab[] tab)
      throws ScriptExecutionException;

   public void insertParagraph(Alignment alignment, double leftIndent, double rightIndent, double firstLineIndent,
         Tab[] tabs)
      throws ScriptExecutionException;

   /**
    * Inserts a text.
    *
    * @param text The text to insert.
    */
   public void insertText(String text)
      throws ScriptExecutionException;

   /**
    * Inserts a variable into the document.
    *
    * @param variableName The name of the variable.
    */
   public void insertVariable(String variableName)
      throws ScriptExecutionException;

   public void setCurrentFont(Font font)
      throws ScriptExecutionException;
}
