package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.graf.BoundingBox;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.editor.model.graf.GrafObject;

/**
 * A GrafObjectView can render a GrafObject based on the information of the underlying model
 * and an offset
 *
 */
public abstract class GrafObjectView implements Transformable, Renderable {

  /**
   * Kept untransformed so every transform starts from the original model instead of compounding.
   */
  GrafObject mModel;
  /**
   * All rendering, sizing and hit testing read this field.
   */
  GrafObject mTransformedModel;

  /**
   * Both start as the same object, so the view can render before any transform.
   */
  GrafObjectView(GrafObject model) {
    mModel = model;
    mTransformedModel = model;
  }

  public int getWidth() {
    return mTransformedModel.getBoundingBox().getWidth();
  }

  public int getHeight() {
    return mTransformedModel.getBoundingBox().getHeight();
  }

  /**
   * Draws nothing when the box or its minimum corner is missing.
   */
  public void renderBoundingBox(Device device, Rectangle clipRect, int x, int y) {

    BoundingBox bb = mTransformedModel.getBoundingBox();
    if(bb != null && bb.getMin() != null) {
      int xx = bb.getMin().x() + x;
      int yy = bb.getMin().y() + y;
      int width = bb.getWidth();
      int height = bb.getHeight();
      device.drawRectangle(Color.BLACK, xx, yy, width, height);
    }
  }

  /**
   * Replaces any earlier transform; calls do not accumulate.
   */
  public void transform(Geometry.Matrix2DHfloat matrix) {
    mTransformedModel = mModel.getTransformed(matrix);
  }

  /**
   * Check if the given point is inside the boundaries of this GrafObject
   * @param x The x-value of the point to check
   * @param y The y-value of the point to check
   * @return <code>true</code> if the point is within the boundaries of this GrafObject, else <code>false</code>
   */
  public boolean isInsideBoundaries(int x, int y) {

    BoundingBox bb = mTransformedModel.getBoundingBox();
    // Bounds are inclusive on all sides. Without a minimum corner, every point counts as inside.
    if(bb.getMin() != null) {
      int lx = bb.getMin().x();
      int ly = bb.getMin().y();
      int hx = bb.getMax().x();
      int hy = bb.getMax().y();
      if(lx <= x && ly <= y && hx >= x && hy >= y) {
        return true;
      }
      else {
        return false;
      }
    }
    return true;
  }

  @Override
  public Layer getLayer() {
    return Layer.IMAGES;
  }

  @Override
  public Layer getBackgroundLayer() {
    return Layer.IMAGES;
  }

  @Override
  public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean requestFocus, boolean clear) {
  }

  @Override
  public void positionChanged(Device device, int x, int y) {
  }

  /**
   * Returns the transformed model, not the one passed to the constructor.
   */
  public GrafObject getModel() {
    return mTransformedModel;
  }

  /**
   * A GrafObjectView is empty, if it does not have any text or subobject
   * @return true if the GrafObjectView is empty, else false
   */
  public boolean isEmpty() {
    // Base views never count as empty. TextView and GroupView override this.
    return false;
  }
}
