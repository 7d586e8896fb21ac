/*
 * Reads a ParExtension element whose parent is a PartRef. The nested Factory supplies instances.
 * Beyond the inherited child processors, it accepts Span, the paragraph part, part reference and
 * part selector types, and ParExtensionDef.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtension;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ParExtensionDeserializer extends ExtensionDeserializer<ParExtension, ParExtension.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ParExtension>
    {
        @Override
        public ParExtensionDeserializer createDeserializer()
        {
            return new ParExtensionDeserializer();
        }
    }


    public ParExtensionDeserializer()
    {
        super("ParExtension");
    }


    @Override
    protected void initChildElementProcessors()
    {
        // Inherited processors are registered first, and the paragraph-level ones are added after
        // them.
        super.initChildElementProcessors();

        // Each name matches the simple name of its class. A new child type needs one more pair
        // here.
        registerChildElementProcessor(new ChildElementProcessor("ParExtensionDef", ParExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor("ParPart", ParPart.class));
        registerChildElementProcessor(new ChildElementProcessor("ParPartRef", ParPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor("ParPartSelector", ParPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor("Span", Span.class));
    }


    @Override
    protected ParExtension.Builder createBuilder(Object parent)
    {
        // The parent must be a PartRef, or the cast throws ClassCastException.
        return ParExtension.builder((PartRef) parent);
    }


    protected Class<?> getParentObjectClass()
    {
        return PartRef.class;
    }


    protected boolean checkParentObject(Object parent)
    {
        // False for null and for any parent that is not a PartRef.
        return parent instanceof PartRef;
    }
}
