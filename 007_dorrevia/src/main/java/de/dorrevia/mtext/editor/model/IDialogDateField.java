/*
 * Edit field that adds a read-only format string.
 */
package de.dorrevia.mtext.editor.model;

public interface IDialogDateField extends IDialogEditField
{
  public String getFormat();
}
