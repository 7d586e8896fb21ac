/*
 * Reads a ContainerExtension element, whose parent is a PartRef. The nested Factory supplies new
 * instances. initChildElementProcessors adds to the processors registered by the base class,
 * pairing each child element name with the DOM class of the same simple name. The pairs cover the
 * container content types, including Container, Par, Table, Image, Note and Numbering, plus the
 * container part, part reference and part selector types, and ContainerExtensionDef.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtension;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ContainerExtensionDeserializer extends ExtensionDeserializer<ContainerExtension, ContainerExtension.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerExtension>
    {
        @Override
        public ContainerExtensionDeserializer createDeserializer()
        {
            return new ContainerExtensionDeserializer();
        }
    }


    public ContainerExtensionDeserializer()
    {
        super("ContainerExtension");
    }


    @Override
    protected void initChildElementProcessors()
    {
        // The base registrations run first, so the entries added below extend the inherited set.
        super.initChildElementProcessors();

        // The name string passed to each ChildElementProcessor matches the simple name of the
        // class given with it. A new child type needs both its name and its class added here.
        registerChildElementProcessor(new ChildElementProcessor("Container", Container.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerExtensionDef", ContainerExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor("Image", Image.class));
        registerChildElementProcessor(new ChildElementProcessor("Note", Note.class));
        registerChildElementProcessor(new ChildElementProcessor("Numbering", Numbering.class));
        registerChildElementProcessor(new ChildElementProcessor("Par", Par.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerPart", ContainerPart.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerPartRef", ContainerPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerPartSelector", ContainerPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor("Table", Table.class));
    }


    @Override
    protected ContainerExtension.Builder createBuilder(Object parent)
    {
        // Even though the extension holds container content, the parent is cast to PartRef. Any
        // other parent type throws ClassCastException.
        return ContainerExtension.builder((PartRef) parent);
    }


    protected Class<?> getParentObjectClass()
    {
        return PartRef.class;
    }


    protected boolean checkParentObject(Object parent)
    {
        // The test is false for null and for any non-PartRef parent.
        return parent instanceof PartRef;
    }
}
