/*
 * Sink for text, split into standard output and standard error.
 */
package de.dorrevia.mtext.workbench.debug.model;

public interface ConsoleOutput
{
  public void stdout(String string);
  
  public void stderr(String string);
}
