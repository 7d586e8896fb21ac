/*
 * Models a reference to a document part that can sit among document elements and carries no data
 * content. The nested Builder creates it with the parent captured at builder creation, and copies
 * and undo records go through that same builder. Visitors receive document-specific start and end
 * callbacks. The ref names the DocumentPart representation key and the builders for the part and
 * for its DocumentPartInstance, which isValidInstanceType checks against.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

/**
 * A document part ref.
 * 
 * <p>Its representation is a part of type {@link DocumentPart}.</p>
 */
public class DocumentPartRef extends
  PartRef<DocumentElement, DocumentPart, DocumentPartRef> implements
  DocumentChild<DocumentElement, DocumentPart>, DocumentElement<DocumentElement, DocumentPart>,
  DocumentPartSelectorChild<DocumentElement, DocumentPart> {
  /**
   * Undo record that only supplies a DocumentPartRef builder to the shared part-ref undelete
   * logic, together with the deleted ref and its parent.
   */
  private static class UndeleteImpl extends PartRefUndeleteImpl {
    protected UndeleteImpl(DocumentPartRef element, Element parent) {
      super(element, parent);
    }

    @Override
    protected DocumentPartRef.Builder createBuilder() {
      return DocumentPartRef.builder(null);
    }
  }

  public static class Builder extends
    PartRef.Builder<DocumentPartRef, DocumentPartRef.Builder, DocumentElement> {
    private Builder(DocumentElement parent) {
      super(parent);
    }

    /**
     * Builds with the stored parent; this builder adds no setters of its own, so all other state
     * is set through the inherited builder.
     */
    @Override
    protected DocumentPartRef createInstance() {
      return new DocumentPartRef(mParent);
    }
  }

  protected DocumentPartRef(DocumentElement parent) {
    super(parent);
  }

  @Override
  public Undelete createUndelete() {
    // Passes the parent as it is at this call to the undo record.
    return new UndeleteImpl(this, getParent());
  }

  @Override
  public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
    return visitor.visitDocumentPartRefStart(this, userData);
  }

  @Override
  public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
    throws DOMVisitorException {
    return visitor.visitDocumentPartRefEnd(this, currentResult);
  }

  @Override
  public Resource.RepresentationKey<DocumentPart> getRepresentationKey() {
    return DocumentPart.DOCUMENT_PART;
  }

  @Override
  public Part.Builder<?, ?, ?> getRepresentationBuilder() {
    // Each call returns a fresh part builder that is given this ref.
    return DocumentPart.builder(this);
  }

  @Override
  public DocumentPartRef.Builder getBuilder(DocumentElement parent) {
    return builder(parent);
  }

  public static DocumentPartRef.Builder builder(DocumentElement parent) {
    return new DocumentPartRef.Builder(parent);
  }

  @Override
  public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
    // The instance builder receives the instance parent, not this ref.
    return DocumentPartInstance.builder(parent);
  }

  @Override
  public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
    // Null and instances of other part kinds both give false.
    return instance instanceof DocumentPartInstance;
  }

  @Override
  protected DocumentPartRef.Builder createCopyBuilder(DocumentElement parent) {
    return builder(parent);
  }
}
