/*
 * Reads a RowExtension element whose parent is a PartRef. The nested Factory supplies instances.
 * Beyond the inherited child processors, it accepts Cell, the row part, part reference and part
 * selector types, and RowExtensionDef, so the content of a row extension is cells rather than
 * paragraphs or sections.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtension;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class RowExtensionDeserializer extends ExtensionDeserializer<RowExtension, RowExtension.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<RowExtension>
    {
        @Override
        public RowExtensionDeserializer createDeserializer()
        {
            return new RowExtensionDeserializer();
        }
    }


    public RowExtensionDeserializer()
    {
        super("RowExtension");
    }


    @Override
    protected void initChildElementProcessors()
    {
        // Inherited processors are registered before the row-level ones below.
        super.initChildElementProcessors();

        // Each name string matches the simple name of the class paired with it. A new child type
        // needs one more such pair.
        registerChildElementProcessor(new ChildElementProcessor("Cell", Cell.class));
        registerChildElementProcessor(new ChildElementProcessor("RowExtensionDef", RowExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor("RowPartRef", RowPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor("RowPart", RowPart.class));
        registerChildElementProcessor(new ChildElementProcessor("RowPartSelector", RowPartSelector.class));
    }


    @Override
    protected RowExtension.Builder createBuilder(Object parent)
    {
        // The parent must be a PartRef. Any other object makes the cast throw ClassCastException.
        return RowExtension.builder((PartRef) parent);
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
