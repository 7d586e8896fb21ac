/*
 * Rebuilds a ParPart from serialized input, using a ParPart.Builder bound to the enclosing
 * ParElement. It inherits the attribute and common child handling of PartDeserializer. On top of
 * that it accepts paragraph-level children: extension definitions, nested parts, part references,
 * selectors and spans. getParentObjectClass, checkParentObject and createBuilder all name
 * ParElement, so the cast in createBuilder holds for any parent that passes the check.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

/**
 * Deserializer for the class {@link ParPart}.
 */
public class ParPartDeserializer extends PartDeserializer<ParPart, ParPart.Builder>
{
    @Override
    protected ParPart.Builder createBuilder(Object parentObject)
    {
        // The cast throws ClassCastException for a parent that is not a ParElement.
        return ParPart.builder((ParElement) parentObject);
    }

    protected Class<?> getParentObjectClass()
    {
        return ParElement.class;
    }

    protected boolean checkParentObject(Object parentObject)
    {
        return parentObject instanceof ParElement;
    }

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ParPart>
    {
        @Override
        public ParPartDeserializer createDeserializer()
        {
            return new ParPartDeserializer();
        }
    }

    public ParPartDeserializer()
    {
        super("ParPart");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // The Part-level processors (data definition, style, switch, case and the others) are
        // registered first, and the ParPart-specific children are added after them.
        super.initChildElementProcessors();

        // None of these processors overrides a callback, so each deserialized child is handled by
        // the processor's default behaviour.
        registerChildElementProcessor(new ChildElementProcessor("ParExtensionDef", ParExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor("ParPart", ParPart.class));
        registerChildElementProcessor(new ChildElementProcessor("ParPartRef", ParPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor("ParPartSelector", ParPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor("Span", Span.class));
    }
}
