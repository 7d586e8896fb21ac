/*
 * Is the instance form of a section part, produced by SectionPart.getInstanceBuilder and accepted
 * by its isValidInstanceType. Visits go to the section-part-instance start and end callbacks. The
 * Builder and undelete helper create SectionPartInstance objects and pass the given parent, which
 * is null in the undelete path, straight to AbstractPartInstance.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class SectionPartInstance extends AbstractPartInstance<SectionPartInstance>
{
  protected SectionPartInstance(AbstractPartInstanceParent parent)
  {
    super(parent);
  }

  @Override
  public DOMVisitorResult startVisit(DOMVisitor visitor, Map state) throws DOMVisitorException
  {
    return visitor.visitSectionPartInstanceStart(this, state);
  }

  @Override
  public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult visitResult)
      throws DOMVisitorException
  {
    return visitor.visitSectionPartInstanceEnd(this, visitResult);
  }

  public static Builder builder(AbstractPartInstanceParent parent)
  {
    return new Builder(parent);
  }

  public static final class Builder extends AbstractPartInstance.Builder<SectionPartInstance,
      Builder>
  {
    protected Builder(AbstractPartInstanceParent parent)
    {
      super(parent);
    }

    @Override
    protected SectionPartInstance createInstance()
    {
      // mParent is passed through unchanged, so the instance gets whichever parent the builder was
      // created with.
      return new SectionPartInstance(mParent);
    }
  }

  @Override
  public Undelete<SectionPartInstance> createUndelete()
  {
    return new UndeleteImpl(this, getParent());
  }

  public static final class UndeleteImpl
      extends AbstractPartInstanceUndeleteImpl<SectionPartInstance, Builder>
  {
    protected UndeleteImpl(SectionPartInstance element, Element parent)
    {
      super(element, parent);
    }

    @Override
    protected Builder createBuilder()
    {
      // Starts from a null parent, like the row-part and root-part instance undelete builders.
      return SectionPartInstance.builder(null);
    }
  }
}
