/*
 * Reads a "Par" element into a Par through its Builder; the parent object must be a
 * ContainerElement. It reads no attributes beyond those of the base class, and everything else
 * comes from the child elements registered in initChildElementProcessors. Translation elements are
 * accepted only inside a Translations wrapper, and each one is added to the builder. NumberingRef
 * and Style are set on the builder directly, and the remaining registered names are paragraph
 * content left to the default processor behaviour.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ParDeserializer extends NonLeafContentElementDeserializer<Par, Par.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Par>
    {
        @Override
        public ParDeserializer createDeserializer()
        {
            return new ParDeserializer();
        }
    }

    public ParDeserializer()
    {
        super("Par");
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // The wrapper processor keeps its own processor table, so a Translation is recognised only
        // when it is nested in Translations, not directly under Par. The inner processor still
        // writes to the enclosing deserializer's mBuilder.
        registerChildElementProcessor(new WrapperChildElementProcessor("Translations") {
            @Override
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<Translation>("Translation", Translation.class) {
                    @Override
                    public void processDeserializedChild(Translation child) throws SerializationException
                    {
                        mBuilder.addTranslation(child);
                    }
                });
            }
        });

        // NumberingRef and Style are passed to setters, unlike translations, which are added one
        // by one.
        registerChildElementProcessor(new ChildElementProcessor<NumberingRef>("NumberingRef", NumberingRef.class) {
            @Override
            public void processDeserializedChild(NumberingRef child) throws SerializationException
            {
                mBuilder.setNumberingRef(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<ParStyle>("Style", ParStyle.class) {
            @Override
            public void processDeserializedChild(ParStyle child) throws SerializationException
            {
                mBuilder.setStyle(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<ParExtensionDef>("ParExtensionDef", ParExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<ParPart>("ParPart", ParPart.class));
        registerChildElementProcessor(new ChildElementProcessor<ParPartRef>("ParPartRef", ParPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<ParPartSelector>("ParPartSelector", ParPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<Span>("Span", Span.class));
    }

    /**
     * Casts only after checkParentObject has accepted the parent as a ContainerElement.
     */
    @Override
    protected Par.Builder createBuilder(Object parent)
    {
        return Par.builder((ContainerElement)parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return ContainerElement.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof ContainerElement;
    }

}
