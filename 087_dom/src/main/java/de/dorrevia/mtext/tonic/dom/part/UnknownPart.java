/*
 * Loads a stored part whose concrete class is not known ahead of time. It then reports the
 * representation key that matches the class actually read. Its factory, registered when the class
 * initialises, deserializes the resource and picks the Part class from the root element name
 * through PART_CLASSES. getRepresentationKey maps the resulting object's class back through
 * PART_REPRESENTATION_KEY. The two static tables list the same six part classes and must be kept
 * in step when a part type is added.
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

public class UnknownPart
{

    private UnknownPart(final Part<?,?,?> part)
    {
        mPart = part;
    }

    public static final Resource.RepresentationKey<UnknownPart> UNKNOWN_PART =
            new Resource.RepresentationKey<UnknownPart>("unknown_part");

    private final Part<?,?,?> mPart;

    /**
     * Factory behind UNKNOWN_PART; it wraps whatever Part the deserializer produces.
     */
    private static class UnknownPartRepresentationFactory implements RepresentationFactory<UnknownPart>
    {
        public Resource.RepresentationKey<UnknownPart> getKey()
        {
            return UNKNOWN_PART;
        }

        public boolean isPreferred()
        {
            return true;
        }

        public boolean isCacheable()
        {
            return false;
        }

        @Override
        public UnknownPart createRepresentation(final DocumentName resourceName,
                                                final RepresentationFactory.ResourceRepresentations resourceRepresentations)
                throws ResourceLoaderException
        {
            // The class provider resolves the root element name to a Part class, and the cast
            // relies on that provider yielding only Part subclasses.
            Part<?,?,?> part = (Part) new DeserializedObjectRepresentationFactory(getPartClassProvider(), null, false).createRepresentation(resourceName, resourceRepresentations);
            return new UnknownPart(part);
        }
    }

    static
    {
        RepresentationFactoryRegistry.getInstance().register(new UnknownPartRepresentationFactory());
    }

    /**
     * Keys are simple class names, so a root element name must be exactly, for example,
     * "TablePart" to resolve; any other name gives null.
     */
    private static final Map<String, Class<? extends Part>> PART_CLASSES = new HashMap<String, Class<? extends Part>>();
    static
    {
        PART_CLASSES.put(ContainerPart.class.getSimpleName(), ContainerPart.class);
        PART_CLASSES.put(SectionPart.class.getSimpleName(), SectionPart.class);
        PART_CLASSES.put(DocumentPart.class.getSimpleName(), DocumentPart.class);
        PART_CLASSES.put(ParPart.class.getSimpleName(), ParPart.class);
        PART_CLASSES.put(TablePart.class.getSimpleName(), TablePart.class);
        PART_CLASSES.put(RowPart.class.getSimpleName(), RowPart.class);
    }

    /**
     * Maps each known part class to its own representation key, for example TablePart.class to
     * TABLE_PART.
     */
    private static final Map<Class<? extends Part>, Resource.RepresentationKey<? extends Part>> PART_REPRESENTATION_KEY = new HashMap<Class<? extends Part>, Resource.RepresentationKey<? extends Part>>();
    static
    {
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
        // The lambda looks up PART_CLASSES on each call.
        return rootElementName -> getPartClass(rootElementName);
    }

    public Resource.RepresentationKey<? extends Part> getRepresentationKey()
    {
        // Looks up the exact runtime class: a TablePart gives TABLE_PART, while a class not in the
        // table gives null.
        return PART_REPRESENTATION_KEY.get(mPart.getClass());
    }

    public Part<?, ?, ?> getPart()
    {
        return mPart;
    }
}
