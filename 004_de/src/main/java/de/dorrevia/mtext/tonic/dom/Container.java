/*
 * Models a section container element that can be placed under any ContainerParent, for example a
 * Cell. Its Builder creates the instance for the given parent, and copying, getBuilder and
 * undelete all obtain builders from the static builder factory. Visits dispatch to the
 * container-specific visitor callbacks, and the empty style is a ContainerStyle built for this
 * element.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class Container extends
  AbstractSectionContainer<Container, ContainerStyle> implements
  ContainerChild<ContainerParent, ContainerChild>,
  SectionChild<ContainerParent, ContainerChild> {

  /**
   * Restores a deleted container from a builder without a parent, leaving all other restoration to
   * the base implementation.
   */
  private static class UndeleteImpl
    extends
    NonLeafContentElementUndeleteImpl<Container, Builder> {

    protected UndeleteImpl(Container element, Element parent) {
      super(element, parent);
    }

    @Override
    protected Builder createBuilder() {
      return builder(null);
    }
  }

  public static class Builder extends
    AbstractContainer.Builder<Container, Builder> {

    protected Builder(ContainerParent parent) {
      super(parent);
    }

    @Override
    protected Container createInstance() {
      // The builder's parent is cast to ContainerParent, the only parent type the constructor
      // accepts.
      return new Container((ContainerParent) mParent);
    }
  }

  protected Container(ContainerParent parent) {
    super(parent);
  }

  @Override
  public DOMVisitorResult doStartVisit(
    DOMVisitor visitor,
    Map userData) throws DOMVisitorException {

    return visitor.visitContainerStart(this, userData);
  }

  @Override
  public DOMVisitorResult doEndVisit(
    DOMVisitor visitor,
    DOMVisitorResult currentResult) throws DOMVisitorException {

    return visitor.visitContainerEnd(this, currentResult);
  }

  @Override
  protected ContainerStyle createEmptyStyle() {
    return ContainerStyle.builder().setElement(this).build();
  }

  @Override
  public Class<ContainerStyle> getStyleType() {
    return ContainerStyle.class;
  }

  @Override
  public Builder getBuilder(ContainerParent parent) {
    return builder(parent);
  }

  public static Builder builder(ContainerParent parent) {
    return new Builder(parent);
  }

  @Override
  protected Builder createCopyBuilder(ContainerParent parent) {
    return builder(parent);
  }

  @Override
  public Undelete<Container> createUndelete() {
    return new UndeleteImpl(this, getParent());
  }
}
