/*
 * A representation factory is registered with the global registry when the class is initialized.
 * For each request it runs a generic deserializer whose class provider resolves the root element
 * name through PART_CLASSES. The result is wrapped, and getRepresentationKey later maps the part's
 * runtime class back through PART_REPRESENTATION_KEY to the key of that part type. Only six part
 * types are known to both maps; any other name or class yields null.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.Reader;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a part that is deserialized without knowing its concrete part type in advance;
 * the type is chosen from the root element name.
 */
public class UnknownPart
{
    private static class UnknownPartRepresentationFactory implements RepresentationFactory<UnknownPart>
    {
        @Override
        public Resource.RepresentationKey<UnknownPart> getKey()
        {
            return UNKNOWN_PART;
        }

        @Override
        public boolean isPreferred()
        {
            return true;
        }

        @Override
        public boolean isCacheable()
        {
            return false;
        }

        /**
         * Builds a new generic deserializer on every call and hands it the same class provider, so
         * type selection always goes through PART_CLASSES.
         */
        @Override
        public UnknownPart createRepresentation(DocumentName resourceName,
                ResourceRepresentations resourceRepresentations) throws ResourceLoaderException
        {
            Part<?, ?, ?> part = new DeserializedObjectRepresentationFactory<>(
                            getPartClassProvider(), null, false)
                                            .createRepresentation(resourceName, resourceRepresentations);
            return new UnknownPart(part);
        }
    }

    private final Part<?, ?, ?> mPart;

    private UnknownPart(Part<?, ?, ?> part)
    {
        mPart = part;
    }

    public static final Resource.RepresentationKey<UnknownPart> UNKNOWN_PART = new Resource.RepresentationKey<>(
                    "unknown_part");

    /**
     * Registers the factory when UnknownPart is first initialized, for example on first use of
     * UNKNOWN_PART or getPartClassProvider.
     */
    static
    {
        RepresentationFactoryRegistry.getInstance().register(new UnknownPartRepresentationFactory());
    }

    /**
     * Keys are simple class names. A root element named "TablePart" resolves to TablePart.class,
     * while any unlisted or differently cased name resolves to null.
     */
    private static final Map<String, Class<? extends Part>> PART_CLASSES = new HashMap<String, Class<? extends Part>>();
    /**
     * The lookup uses the exact runtime class, so a subclass of a listed part type would get null
     * rather than its parent type's key.
     */
    private static final Map<Class<? extends Part>, Resource.RepresentationKey<? extends Part>> PART_REPRESENTATION_KEY = new HashMap<Class<? extends Part>, Resource.RepresentationKey<? extends Part>>();

    static
    {
        PART_CLASSES.put(ContainerPart.class.getSimpleName(), ContainerPart.class);
        PART_CLASSES.put(SectionPart.class.getSimpleName(), SectionPart.class);
        PART_CLASSES.put(DocumentPart.class.getSimpleName(), DocumentPart.class);
        PART_CLASSES.put(ParPart.class.getSimpleName(), ParPart.class);
        PART_CLASSES.put(TablePart.class.getSimpleName(), TablePart.class);
        PART_CLASSES.put(RowPart.class.getSimpleName(), RowPart.class);

        // Reading each class's key constant initializes that class, which runs its own static
        // registration (as in TablePart) before UnknownPart is usable.
        PART_REPRESENTATION_KEY.put(ContainerPart.class, ContainerPart.CONTAINER_PART);
        PART_REPRESENTATION_KEY.put(SectionPart.class, SectionPart.SECTION_PART);
        PART_REPRESENTATION_KEY.put(DocumentPart.class, DocumentPart.DOCUMENT_PART);
        PART_REPRESENTATION_KEY.put(ParPart.class, ParPart.PAR_PART);
        PART_REPRESENTATION_KEY.put(TablePart.class, TablePart.TABLE_PART);
        PART_REPRESENTATION_KEY.put(RowPart.class, RowPart.ROW_PART);
    }

    private static Class<? extends Part> getPartClass(String rootElementName)
    {
        return PART_CLASSES.get(rootElementName);
    }

    public static Reader.ValueClassProvider<Part> getPartClassProvider()
    {
        // The lambda reads PART_CLASSES on each call rather than taking a snapshot.
        return rootElementName -> getPartClass(rootElementName);
    }

    public Resource.RepresentationKey<? extends Part> getRepresentationKey()
    {
        return PART_REPRESENTATION_KEY.get(mPart.getClass());
    }

    public Part<?, ?, ?> getPart()
    {
        return mPart;
    }
}
