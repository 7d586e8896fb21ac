package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPObjectException;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectContainer;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AFPBoxDOMWrapperUtil {

    private static final Log log = LogFactory.getLog(AFPBoxDOMWrapperUtil.class);

    // keys are the type categories of the Begin structured fields
    private static final Map<Integer, ResourceObjectTypeTriplet.ResourceObjectType>
            MAP_CATEGORY_TO_RESOURCE_OBJECT_TYPE;
    static {
        Map<Integer, ResourceObjectTypeTriplet.ResourceObjectType> map
                = new HashMap<Integer, ResourceObjectTypeTriplet.ResourceObjectType>();
        map.put(0xEB, ResourceObjectTypeTriplet.ResourceObjectType.BAR_CODE);
        map.put(0x89, ResourceObjectTypeTriplet.ResourceObjectType.CHARACTER_SET);
        map.put(0x87, ResourceObjectTypeTriplet.ResourceObjectType.CODE_PAGE);
        map.put(0x8A, ResourceObjectTypeTriplet.ResourceObjectType.CODED_FONT);
        map.put(0xA8, ResourceObjectTypeTriplet.ResourceObjectType.DOCUMENT);
        map.put(0xCD, ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP);
        map.put(0xBB, ResourceObjectTypeTriplet.ResourceObjectType.GRAPHICS);
        map.put(0xFB, ResourceObjectTypeTriplet.ResourceObjectType.IMAGE);
        map.put(0x92, ResourceObjectTypeTriplet.ResourceObjectType.OBJECT_CONTAINER);
        map.put(0xDF, ResourceObjectTypeTriplet.ResourceObjectType.OVERLAY);
        map.put(0x5F, ResourceObjectTypeTriplet.ResourceObjectType.PAGE_SEGMENT);
        map.put(0x9B, ResourceObjectTypeTriplet.ResourceObjectType.PRESENTATION_TEXT);
        MAP_CATEGORY_TO_RESOURCE_OBJECT_TYPE = Collections.unmodifiableMap(map);
    }


    private AFPBoxDOMWrapperUtil() { }

    /**
     * Normalizes a resource for embedding it in an AFP document.
     * Ensures that the resource is a valid
     * resource that is correctly enclosed with BRS/ERS fields. Also sets the correct
     * BRS parameters where needed - the underlying object's name and the resource type.
     *
     * @param resource the incoming resource - with or without BRS/ERS fields
     * @return a valid resource, never <code>null</code>
     * @throws IOException in case of an error
     */
    public static AFPObjectNode normalizeResource(final AFPObjectNode resource)
            throws IOException
    {
        // 0xD3A8CE: Begin Resource
        if (resource.getTypeID() != 0xD3A8CE) {
            throw new AFPObjectException("Begin Resource missing or invalid.");
        }

        final String name = resource.getName();
        // This removes the object from the incoming resource, so the input is changed and a new
        // wrapper is built around the object.
        final AFPObjectNode object = extractResourceObject(resource);

        return makeResource(name, object);
    }

    /**
     * Wraps an object into a resource with the specified name.<br>
     * <strong>Note: If the input is already an wrapped resource, then the
     * wrapped resource itself is returned with its name changed. Only if
     * when the object has not yet been wrapped as a resource, the wrapper
     * is added.</strong> The resource name is also written into the object's BRS structured field.
     */
    public static AFPObjectNode makeResource(final String name, final AFPObjectNode object)
            throws IOException
    {
        if (object.getBegin() == null)
          throw new AFPObjectException("Cannot wrap a degenerated AFPObjectNode into a resource.");

        // The name is set before the type check, so an object that is already a resource is simply
        // renamed and returned as the same instance.
        object.setName(name);

        if (object.getBegin().getTypeID() == 0xD3A8CE)
        {
            return object;
        }

        // The new wrapper gets the context the object inherits from, and its Begin Resource is
        // serialised with that same context.
        final TripletContext tripletContext = object.getParentTripletContext();

        final BeginResource beginResource = makeBeginResource(name, object);
        final AFPLeafNode beginResourceNode = new AFPLeafNode(
                beginResource.toRawStructuredField(tripletContext));
        final AFPObjectNode resource = new AFPObjectNode(tripletContext);
        resource.setBegin(beginResourceNode);
        // The object becomes the wrapper's only child. Only the Begin leaf is set on the new
        // wrapper.
        resource.addLast(object);
        return resource;
    }

    private static BeginResource makeBeginResource(
            final String name, final AFPObjectNode object)
            throws IOException
    {
        final AFPLeafNode beginObject = object.getBegin();
        final int category = SFTypeIDs.getTypeCategory(beginObject.getTypeID());
        ObjectClassificationTriplet objectClassificationTriplet = null;
        Charset replaceFirstGIDNameCharset = null;
        // 0xCE: resource category
        if (category == 0xCE) {
            throw new IllegalArgumentException(
                    "Object passed into makeBeginResource() is already wrapped as a resource.");
        }
        else if (category == 0x92) {
            final BeginObjectContainer beginObjectContainer =
                    new BeginObjectContainer(beginObject.accessor());
            objectClassificationTriplet = beginObjectContainer.mObjectClassificationTriplet;
            replaceFirstGIDNameCharset = beginObjectContainer.mReplaceFirstGIDNameCharset;
        }

        ResourceObjectTypeTriplet.ResourceObjectType objType =
                MAP_CATEGORY_TO_RESOURCE_OBJECT_TYPE.get(category);
        ResourceObjectTypeTriplet resourceObjectTypeTriplet =
                new ResourceObjectTypeTriplet(objType);
        BeginResource beginResource = new BeginResource(
                name, resourceObjectTypeTriplet, objectClassificationTriplet);
        beginResource.mReplaceFirstGIDNameCharset = replaceFirstGIDNameCharset;
        return beginResource;
    }

    public static ResourceObjectTypeTriplet.ResourceObjectType deriveResourceObjectType(
            final AFPObjectNode object)
    {
        // This needs a node with a Begin leaf, because a null Begin throws NullPointerException.
        // makeResource checks for this itself.
        final AFPLeafNode beginObject = object.getBegin();
        final int category = SFTypeIDs.getTypeCategory(beginObject.getTypeID());
        return MAP_CATEGORY_TO_RESOURCE_OBJECT_TYPE.get(category);
    }

    /**
     * Extracts the resource object from a BRS-ERS field tag pair
     *
     * @return resource object
     * @throws IOException in case of an error
     */
    public static AFPObjectNode extractResourceObject(final AFPObjectNode resourceWrapper)
            throws IOException
    {
        if (resourceWrapper.getTypeID() != 0xD3A8CE)
        {
            throw new AFPObjectException(String.format("Incorrectly wrapped resource: %s",
                resourceWrapper.getName()));
        }

        // Exactly one extra level of wrapping is tolerated and unwrapped with a warning. A third
        // Begin Resource level fails. The inner object is removed from each wrapper it is taken
        // from.
        AFPObjectNode result = extractChildObject(resourceWrapper);
        if (result.getTypeID() == 0xD3A8CE) {
            log.warn(String.format("Incorrectly wrapped resource: %s",
                resourceWrapper.getName()));
            // try again
            result = extractChildObject(result);
            if (result.getTypeID() == 0xD3A8CE) {
                throw new AFPObjectException(String.format(
                        "Incorrectly wrapped resource (more than twice): %s",
                        resourceWrapper.getName()));
            }
        }

        return result;
    }

    /**
     * Exactly one AFPObjectNode child is required, and leaf children are ignored. Because the
     * child is removed, a second call on the same wrapper fails with "does not contain any
     * object".
     */
    public static AFPObjectNode extractChildObject(final AFPObjectNode wrapper)
            throws IOException
    {
        AFPObjectNode object = null;
        for (AFPNode child : wrapper.getChildren())
        {
            if (child instanceof AFPObjectNode)
            {
                if (object == null)
                    object = (AFPObjectNode) child;
                else
                    throw new AFPObjectException("Resource contains more than one object.");
            }
        }

        if (object == null)
          throw new AFPObjectException("Resource does not contain any object.");

        wrapper.removeChild(object);

        return object;
    }

}
