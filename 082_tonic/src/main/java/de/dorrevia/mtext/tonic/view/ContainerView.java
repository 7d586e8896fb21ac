/*
 * A box for any parented view, laid out in the direction the caller chooses, which reports itself
 * through the container visitor callbacks.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;

import java.util.Map;

/**
 * Container for collection of child views of type {@link ParentedView}.
 */
public class ContainerView extends BoxView<ParentedView> {

  /**
   * Set once by the constructor and returned as is, so a nested box whose lookup climbs the parent
   * chain stops here instead of asking this view's own parent.
   */
  private final DimensionsContainer mInitialDimensions;

  public ContainerView(ParentedView parent, Direction direction, DimensionsContainer initialDimensions) {
    super(parent, direction);
    mInitialDimensions = initialDimensions;
  }

  @Override
  protected ViewVisitorResult startVisit(ViewVisitor handler, Map userData) {
    return handler.visitContainerStart(this, userData);
  }

  @Override
  protected ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
    return handler.visitContainerEnd(this, currentResult);
  }

  @Override
  public DimensionsContainer getInitialDimensions() {
    return mInitialDimensions;
  }
}
