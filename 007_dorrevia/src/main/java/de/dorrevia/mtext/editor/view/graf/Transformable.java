package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.model.graf.Geometry;

/**
 * An implementer of the Transformable interface can be transformed using a 2D transformation matrix
 *
 */
public interface Transformable {

  /**
   * GrafObjectView applies m to its untransformed model each time, so repeated calls do not
   * accumulate.
   */
  public void transform(Geometry.Matrix2DHfloat m);
}
