/*
 * Supplies the child nodes of a given parent for walking a tree.
 */
package de.dorrevia.mtext.workbench.common.util.tree;

import java.util.List;

public interface ITreeContentWalkStrategy<IN,OUT> {
  
  public List<OUT> getChildren( IN parent );
}
