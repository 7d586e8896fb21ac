/*
 * A single reversible step whose undo restores earlier model state.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo;

public interface IUndoItem {
  public void undo();
}
