/*
 * Rebuilds an InlineSignature from an "InlineSignature" element through a builder bound to a
 * SpanItemParent. The inline-field attributes are read by the superclass, then the reasonOptional
 * flag. Child elements are sent to registered processors by element name: "Style" sets the style,
 * each "Reason" inside a "Reasons" wrapper is added as a Localizable, and "Label" is read as an
 * InlineLabelContainer. createBuilder relies on checkParentObject to have accepted the parent
 * before the cast.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineSignatureDeserializer extends AbstractInlineFieldDeserializer<InlineSignature, InlineSignature.Builder> {

  public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineSignature> {
    public InlineSignatureDeserializer createDeserializer() {
      return new InlineSignatureDeserializer();
    }
  }

  public InlineSignatureDeserializer() {
    super("InlineSignature");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext ctx) throws SerializationException {
    super.deserializeAttributes(input, ctx);
    // The serializer writes reasonOptional only when it is false. A signature whose reasons are
    // optional therefore reaches this converter with the attribute missing.
    mBuilder.setReasonOptional(new BooleanConverter().deconvert(input.getAttributeValue("reasonOptional")));
  }

  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();
    registerChildElementProcessor(new ChildElementProcessor<InlineSignatureStyle>("Style", InlineSignatureStyle.class) {
      public void processDeserializedChild(InlineSignatureStyle style) throws SerializationException {
        mBuilder.setStyle(style);
      }
    });
    // The wrapper accepts only "Reason" children, and each one is appended through addReason in
    // document order. A "Reason" that is not inside "Reasons" is not matched by this processor.
    registerChildElementProcessor(new WrapperChildElementProcessor("Reasons") {
      protected void initChildElementProcessors() {
        registerChildElementProcessor(new ChildElementProcessor<Localizable>("Reason", Localizable.class) {
          public void processDeserializedChild(Localizable localized) throws SerializationException {
            mBuilder.addReason(localized);
          }
        });
      }
    });
    // No processDeserializedChild override is given here, so the base ChildElementProcessor
    // decides what happens with the deserialized label.
    registerChildElementProcessor(new ChildElementProcessor("Label", InlineLabelContainer.class));
  }

  @Override
  protected InlineSignature.Builder createBuilder(Object parent) {
    // The unchecked cast is safe only for parents that checkParentObject accepted.
    return InlineSignature.builder((SpanItemParent) parent);
  }

  protected Class<?> getParentObjectClass() {
    return SpanItemParent.class;
  }

  protected boolean checkParentObject(Object parentObject) {
    return parentObject instanceof SpanItemParent;
  }
}
