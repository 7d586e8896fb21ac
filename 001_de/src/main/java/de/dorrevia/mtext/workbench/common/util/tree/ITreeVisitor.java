/*
 * Visitor with callbacks for entering and leaving each tree node.
 */
package de.dorrevia.mtext.workbench.common.util.tree;

public interface ITreeVisitor<T> extends IVisitor<T> {

  boolean startNodeVisit( T visitObject );

  void endNodeVisit( T visitObject );

}
