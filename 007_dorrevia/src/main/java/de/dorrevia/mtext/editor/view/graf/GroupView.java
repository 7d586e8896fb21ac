/*
 * Holds one child view per component of a Group model and forwards rendering, bounding-box
 * drawing, transforms and hit tests to them. The children are built once, in the constructor,
 * through the factory. Later changes to the group's components are not reflected.
 */
package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.Group;

import java.util.ArrayList;

public class GroupView extends GrafObjectView {

  private ArrayList mComponents = new ArrayList();

  public GroupView(GrafObject model, GrafObjectViewFactory factory) {

    super(model);

    mComponents = new ArrayList();
    // Children are built only for Group models; for any other model the list stays empty.
    if(model instanceof Group) {
      createViews((Group)model, factory);
    }
  }

  /**
   * Children follow component order, and nested groups recurse through the factory.
   */
  protected void createViews(Group model, GrafObjectViewFactory factory) {

    int size = model.getComponentsCount();
    for(int i = 0; i < size; i++) {
      GrafObjectView view = factory.modelToView(model.getComponent(i));
      addChild(view);
    }
  }

  private void addChild(GrafObjectView component) {
    mComponents.add(component);
  }

  public int getChildCount() {
    return mComponents.size();
  }

  public GrafObjectView getChild(int index) {
    return (GrafObjectView)mComponents.get(index);
  }

  /**
   * A group is empty, if all child views are empty
   * @return true if all child views are empty, else false
   */
  @Override
  public boolean isEmpty() {

    // A group with no children counts as empty, because the loop never runs and true is returned.
    int size = getChildCount();
    for(int i = 0; i < size; i++) {
      GrafObjectView child = getChild(i);
      if(!child.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void render(Device device, Rectangle clipRect, int xOffset, int yOffset, boolean wasModified) {

    // render all child graf objects if not empty
    if(!isEmpty()) {
      // Children are rendered in index order with the same offsets, so later children paint over
      // earlier ones.
      int size = getChildCount();
      for(int i = 0; i < size; i++) {
        getChild(i).render(device, clipRect, xOffset, yOffset, wasModified);
      }
    }
  }


  @Override
  public void renderBoundingBox(Device device, Rectangle clipRect, int x, int y) {

    // Outlines the group's own box first, then each child's box.
    super.renderBoundingBox(device, clipRect, x, y);

    int size = getChildCount();
    for(int i = 0; i < size; i++) {
      GrafObjectView grView = getChild(i);
      grView.renderBoundingBox(device, clipRect, x, y);
    }
  }


  @Override
  public void transform(Geometry.Matrix2DHfloat matrix) {

    // Children receive the transformed group's own matrix, not the incoming one, so they are
    // placed by the group's transformation.
    mTransformedModel = mModel.getTransformed(matrix);
    Geometry.Matrix2DHfloat newMatrix = ((Group)mTransformedModel).getTransformationMatrix();

    int size = getChildCount();
    for(int i = 0; i < size; i++) {
      getChild(i).transform(newMatrix);
    }
  }

  @Override
  public boolean isInsideBoundaries(int x, int y) {

    // Hit testing checks only the children, never the group's own box. A group without children
    // returns false.
    for(int i = 0; i < getChildCount(); i++) {
      GrafObjectView view = getChild(i);
      if(view.isInsideBoundaries(x, y)) {
        return true;
      }
    }

    return false;
  }
}
