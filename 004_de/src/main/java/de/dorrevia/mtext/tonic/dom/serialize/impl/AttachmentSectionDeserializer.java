/*
 * Rebuilds an AttachmentSection from its serialized form. The section is built through an
 * AttachmentSection.Builder whose parent must be a DocumentElement. The url and pageRange
 * attributes are copied onto the builder. The PDFFormFieldMapping, DataUri and Style children each
 * set one builder property. Section parts, part references, part selectors and static containers
 * are also accepted as children. The element names here mirror those that
 * AttachmentSectionSerializer writes, so renaming one side breaks reading the other.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.PDFFormFieldMapping;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@link AttachmentSection}
 * 
 */
public class AttachmentSectionDeserializer
    extends
      AbstractSectionDeserializer<AttachmentSection, AttachmentSection.Builder> {

  /**
   * Factory
   * 
   */
  static public class Factory implements AbstractDeserializer.DeserializerFactory<AttachmentSection> {

    @Override
    public AttachmentSectionDeserializer createDeserializer() {
      // Each call returns a new deserializer, so the builder that one instance fills in mBuilder
      // is never shared with another parse.
      return new AttachmentSectionDeserializer();
    }
  }

  /**
   * Constructs an AttachmentSectionDeserializer
   */
  public AttachmentSectionDeserializer() {
    super("AttachmentSection");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    // The section-level attributes handled by the parent are read before the attachment-specific
    // ones.
    super.deserializeAttributes(input, context);

    // Both values are passed on as raw attribute strings, with no parsing or validation here.
    mBuilder.setURL(input.getAttributeValue("url"));
    mBuilder.setPageRange(input.getAttributeValue("pageRange"));
  }

  @Override
  protected Class<?> getParentObjectClass() {
    return DocumentElement.class;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    // This check must accept exactly the type that createBuilder casts to, and the class returned
    // above, or the cast could fail.
    return parent instanceof DocumentElement;
  }

  @Override
  protected AttachmentSection.Builder createBuilder(Object parent) {
    return AttachmentSection.builder((DocumentElement) parent);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    {
      // Each anonymous processor routes its deserialized child to one builder setter. If a child
      // appears twice, the setter simply runs twice.
      registerChildElementProcessor(new ChildElementProcessor<PDFFormFieldMapping>(
          "PDFFormFieldMapping",
          PDFFormFieldMapping.class)
      {

        public void processDeserializedChild(PDFFormFieldMapping child)
            throws SerializationException {
          mBuilder.setPDFFormFieldMapping(child);
        }

      });
    }
    {
      registerChildElementProcessor(new ChildElementProcessor<DataUri>("DataUri",
          DataUri.class)
      {

        public void processDeserializedChild(DataUri child) throws SerializationException {
          mBuilder.setDataUri(child);
        }

      });
    }
    {
      registerChildElementProcessor(new ChildElementProcessor<AttachmentSectionStyle>(
          "Style",
          AttachmentSectionStyle.class)
      {

        public void processDeserializedChild(AttachmentSectionStyle child)
            throws SerializationException {
          mBuilder.setStyle(child);
        }

      });
    }
    {
      // These four registrations give no processDeserializedChild override, so the children get
      // the default handling that ChildElementProcessor provides.
      registerChildElementProcessor(new ChildElementProcessor<SectionPartRef>(
          "SectionPartRef",
          SectionPartRef.class));
    }
    {
      registerChildElementProcessor(new ChildElementProcessor<SectionPart>("SectionPart",
          SectionPart.class));
    }
    {
      registerChildElementProcessor(new ChildElementProcessor<SectionPartSelector>(
          "SectionPartSelector",
          SectionPartSelector.class));
    }
    {
      registerChildElementProcessor(new ChildElementProcessor<StaticContainer>(
          "StaticContainer",
          StaticContainer.class));
    }

  }

}
