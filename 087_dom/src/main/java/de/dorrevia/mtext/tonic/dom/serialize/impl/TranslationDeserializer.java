/*
 * Reads a "Translation" element into a Translation through a Translation.Builder bound to the
 * paragraph (Par) that owns it. The base deserializer creates the builder from the parent via
 * createBuilder and then calls deserializeAttributes to read the outdated flag. Nested elements
 * are dispatched to the processors registered in initChildElementProcessors. Language is the one
 * child this class stores itself. Paragraph extension definitions, paragraph parts, part
 * references, part selectors and spans are registered with the default processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for paragraph translations.
 * 
 */
public class TranslationDeserializer extends AbstractElementDeserializer<Translation, Translation.Builder>
{

  @SuppressWarnings("javadoc")
  public static class Factory implements AbstractDeserializer.DeserializerFactory<Translation>
  {
    @Override
    public TranslationDeserializer createDeserializer()
    {
      return new TranslationDeserializer();
    }
  }

  /**
   * Constructor.
   */
  public TranslationDeserializer()
  {
    super("Translation");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
  {
    super.deserializeAttributes(input, context);

    BooleanConverter coder = new BooleanConverter();

    // The outdated attribute is decoded with BooleanConverter. TranslationSerializer always writes
    // it, so input produced by that serializer carries it; for other input, whatever deconvert
    // returns for a missing attribute is what the builder gets.
    mBuilder.setOutdated(coder.deconvert(input.getAttributeValue("outdated")));
  }

  @Override
  protected void initChildElementProcessors()
  {
    super.initChildElementProcessors();

    // The Language element is set on the builder as the translation's language instead of being
    // handled as a content child.
    registerChildElementProcessor(new ChildElementProcessor<Language>("Language", Language.class)
    {
      @Override
      public void processDeserializedChild(Language child) throws SerializationException
      {
        mBuilder.setLanguage(child);
      }
    });
    // These registrations have no override, so their elements are handled by the base processor's
    // default. A name not listed here is not matched by this class.
    registerChildElementProcessor(new ChildElementProcessor<ParExtensionDef>("ParExtensionDef", ParExtensionDef.class));
    registerChildElementProcessor(new ChildElementProcessor<ParPart>("ParPart", ParPart.class));
    registerChildElementProcessor(new ChildElementProcessor<ParPartRef>("ParPartRef", ParPartRef.class));
    registerChildElementProcessor(new ChildElementProcessor<ParPartSelector>("ParPartSelector", ParPartSelector.class));
    registerChildElementProcessor(new ChildElementProcessor<Span>("Span", Span.class));
  }

  @Override
  protected Translation.Builder createBuilder(Object parent)
  {
    // The cast requires a Par parent and throws ClassCastException otherwise; getParentObjectClass
    // and checkParentObject name the same type.
    return Translation.builder((Par) parent);
  }

  protected Class<?> getParentObjectClass()
  {
    return Par.class;
  }

  protected boolean checkParentObject(Object parent)
  {
    return parent instanceof Par;
  }
}
