/*
 * Reads a DocumentExtension element whose parent is a PartRef. The nested Factory supplies
 * instances. initChildElementProcessors extends the inherited child processors with document-level
 * types: sections, attachment sections, the document part, part reference and part selector types,
 * and DocumentExtensionDef.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtension;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class DocumentExtensionDeserializer extends ExtensionDeserializer<DocumentExtension, DocumentExtension.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentExtension>
    {
        @Override
        public DocumentExtensionDeserializer createDeserializer()
        {
            return new DocumentExtensionDeserializer();
        }
    }


    public DocumentExtensionDeserializer()
    {
        super("DocumentExtension");
    }


    @Override
    protected void initChildElementProcessors()
    {
        // The inherited processors are registered before the document-level ones below.
        super.initChildElementProcessors();

        // Each name string is the simple name of the class paired with it. Adding a child type
        // means adding one such pair.
        registerChildElementProcessor(new ChildElementProcessor("AttachmentSection", AttachmentSection.class));
        registerChildElementProcessor(new ChildElementProcessor("DocumentExtensionDef", DocumentExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor("DocumentPart", DocumentPart.class));
        registerChildElementProcessor(new ChildElementProcessor("DocumentPartRef", DocumentPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor("DocumentPartSelector", DocumentPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor("Section", Section.class));
    }


    @Override
    protected DocumentExtension.Builder createBuilder(Object parent)
    {
        // The parent must be a PartRef. Any other object makes the cast throw ClassCastException.
        return DocumentExtension.builder((PartRef) parent);
    }


    protected Class<?> getParentObjectClass()
    {
        return PartRef.class;
    }


    protected boolean checkParentObject(Object parent)
    {
        // False for null or for any parent that is not a PartRef.
        return parent instanceof PartRef;
    }
}
