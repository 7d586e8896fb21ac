package de.dorrevia.mtext.workbench.common.util.tree;

/**
 * A single callback applied to each object a walk reaches.
 */
public interface IVisitor<T> {
  /**
   * Visits a certain object. In particular this interface is useful
   * for the visitor pattern:
   * 
   * Example:<code>
   * 
   * void visit( ICompilerObject co ) {
   *    System.out.println( "visit: " + co.getClass().getName() );
   * }
   * </code>
   * 
   * @param object an object or element that should be visited
   */
  public void visit( T object );

}
