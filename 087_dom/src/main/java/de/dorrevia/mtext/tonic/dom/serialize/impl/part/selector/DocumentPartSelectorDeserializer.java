/*
 * Reads a DocumentPartSelector from serialized input. Its attributes are filled into a builder by
 * the inherited deserializers. The child processors added here take document parts, document part
 * references and nested document selectors. The builder is created for the parent, which must be a
 * DocumentElement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class DocumentPartSelectorDeserializer
    extends PartSelectorDeserializer<DocumentPartSelector, DocumentPartSelector.Builder>
{
  /**
   * Creates a new deserializer on each call, so builder state never carries over from one read to
   * the next.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentPartSelector> {
    public DocumentPartSelectorDeserializer createDeserializer() {
      return new DocumentPartSelectorDeserializer();
    }
  }

  /**
   * The name must stay identical to the one DocumentPartSelectorSerializer passes, since both
   * refer to the same serialized element.
   */
  public DocumentPartSelectorDeserializer() {
    // Need to pass serialized class name to super-class constructor
    super("DocumentPartSelector");
  }

  /**
   * Calls the super-class first so its processors stay registered, then adds the three
   * document-specific ones. The DocumentPartSelector processor lets a selector contain further
   * selectors of the same kind.
   */
  @Override
  protected void initChildElementProcessors() {
    // Add processors of super-class
    super.initChildElementProcessors();

    // Processor for DocumentPart
    registerChildElementProcessor(new ChildElementProcessor("DocumentPart", DocumentPart.class));

    // Processor for DocumentPartRef
    registerChildElementProcessor(new ChildElementProcessor("DocumentPartRef", DocumentPartRef.class));

    // Processor for child DocumentPartSelector
    registerChildElementProcessor(new ChildElementProcessor("DocumentPartSelector", DocumentPartSelector.class));
  }

  protected Class<?> getParentObjectClass() {
    return DocumentElement.class;
  }

  /**
   * Only a DocumentElement passes, matching the cast in createBuilder, which would throw
   * ClassCastException for any other parent.
   */
  protected boolean checkParentObject(Object parent) {
    return parent instanceof DocumentElement;
  }

  @Override
  protected DocumentPartSelector.Builder createBuilder(Object parent) {
    return DocumentPartSelector.builder((DocumentElement) parent);
  }
}
