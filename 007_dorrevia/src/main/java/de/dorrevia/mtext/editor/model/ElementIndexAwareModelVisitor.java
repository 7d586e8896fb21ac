package de.dorrevia.mtext.editor.model;

/**
 * A model visitor that is told the index of the element it visits next within its parent part.
 */
public interface ElementIndexAwareModelVisitor extends ModelVisitor {
  /**
   * Called before a child element of the current part is visited.
   *
   * @param elementIndex the index of the element within its parent
   */
  void setVisitedElementIndex(int elementIndex);
}
