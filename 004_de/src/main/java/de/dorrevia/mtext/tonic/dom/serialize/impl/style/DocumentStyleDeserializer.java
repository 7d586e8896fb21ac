/*
 * Reads a DocumentStyle element under any parent, storing that parent as the builder's context
 * instead of checking its type. On top of the base style processors it reads AdditionalCssClasses
 * as a plain string. It also registers AttachmentSectionStyle and SectionStyle as typed child
 * elements.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentStyleDeserializer extends AbstractStyleDeserializer<DocumentStyle, DocumentStyle.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentStyle>
    {
        @Override
        public DocumentStyleDeserializer createDeserializer()
        {
            return new DocumentStyleDeserializer();
        }
    }

    public DocumentStyleDeserializer()
    {
        super("DocumentStyle");
    }

    /**
     * The parent is not cast or checked; it is stored on the builder through setContext.
     */
    @Override
    protected DocumentStyle.Builder createBuilder(Object parent)
    {
        DocumentStyle.Builder result = DocumentStyle.builder();
        result.setContext(parent);
        return result;
    }

    /**
     * No parent class is required; the null here matches checkParentObject accepting every parent.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return true; // any parent object is accepted
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // The string is passed to the builder unchanged, with no splitting or validation of the
        // class list here.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        // Registered with only a name and type and no processDeserializedChild override, so how
        // these children are handled is left to the base ChildElementProcessor.
        registerChildElementProcessor(new ChildElementProcessor<AttachmentSectionStyle>("AttachmentSectionStyle",
                AttachmentSectionStyle.class));

        registerChildElementProcessor(new ChildElementProcessor<SectionStyle>("SectionStyle",
                SectionStyle.class));
    }
}
