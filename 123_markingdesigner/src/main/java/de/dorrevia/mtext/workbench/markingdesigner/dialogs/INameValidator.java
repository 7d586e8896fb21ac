/*
 * A single check of a proposed name, returning whether it is accepted.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

public interface INameValidator
{
  public boolean validate(String name);

}
