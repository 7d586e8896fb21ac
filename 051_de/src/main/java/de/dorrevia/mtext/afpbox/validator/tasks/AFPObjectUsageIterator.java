/*
 * Finds where a single AFP data object is used and reports each usage to a handler, judged by the
 * structure that encloses the object. An object of one of the supported kinds can sit in three
 * places: inline in a page segment, inline in a page or overlay, or inside a Begin Resource. For
 * the page segment and resource cases, the code then looks up every Include Page Segment or
 * Include Object node that names the enclosing resource, using maps the caller builds beforehand.
 * Each including node must itself sit in a page or overlay. A structure that breaks these rules
 * throws AFPValidationSkippedException. When the config marks the input as a document part, a
 * missing parent or a parent of type 0 ends the search quietly instead.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.tasks.misc.ValidatePageSegmentsUsage;
import de.dorrevia.mtext.afpbox.validator.tasks.misc.ValidateResourcesUsage;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AFPObjectUsageIterator {
    /**
     * Keys are the type IDs of the supported data object nodes. Each value pairs the type an
     * Include Object uses for that kind with the type a Begin Resource must declare for it.
     * findAll ignores any object whose type ID is not a key here.
     */
    private static final Map<Integer, ObjectType> SUPPORTED_OBJECTS;

    static {
        Map<Integer, ObjectType> types = new LinkedHashMap<>();
        types.put(0xd3a8bb, new ObjectType(IncludeObject.ObjectType.GRAPHICS, ResourceObjectType.GRAPHICS));
        types.put(0xd3a8fb, new ObjectType(IncludeObject.ObjectType.IMAGE, ResourceObjectType.IMAGE));
        types.put(0xd3a8eb, new ObjectType(IncludeObject.ObjectType.BAR_CODE, ResourceObjectType.BAR_CODE));
        types.put(0xd3a892, new ObjectType(IncludeObject.ObjectType.OTHER_OBJECT_DATA, ResourceObjectType.OBJECT_CONTAINER));
        SUPPORTED_OBJECTS = Collections.unmodifiableMap(types);
    }

    /**
     * Include Page Segment leaf nodes, grouped by the page segment name they include; this class
     * only reads the map.
     */
    private final Map<String, List<AFPLeafNode>> mIpsNodes;
    /**
     * Include Object leaf nodes, grouped by included object type and resource name; looked up with
     * ResourceDescriptor keys built in this class.
     */
    private final Map<ResourceDescriptor, List<AFPLeafNode>> mIobNodes;

    private final AFPValidationConfig mConfig;

    public AFPObjectUsageIterator(Map<String, List<AFPLeafNode>> ipsNodes, Map<ResourceDescriptor, List<AFPLeafNode>> iobNodes,
                                  AFPValidationConfig config) {
        mIpsNodes = ipsNodes;
        mIobNodes = iobNodes;
        mConfig = config;
    }

    /**
     * An object of an unsupported type produces no handler callbacks and no exception.
     */
    public void findAll(AFPObjectNode object, AFPObjectUsageIteratorHandler handler) throws IOException {
            ObjectType objectType = AFPObjectUsageIterator.SUPPORTED_OBJECTS.get(object.getTypeID());
            if (objectType != null) {
                collectUsages(object, objectType, handler);
            }
    }

    private void collectUsages(AFPNode object, ObjectType objType, AFPObjectUsageIteratorHandler handler) throws IOException {
        // A null parent means the object is at the top of the tree, which is only tolerated in
        // document-part mode.
        AFPObjectNode parent = object.getParent();
        if(parent == null) {
            if ( mConfig.mValidateAsDocumentPart ) {
                return;
            }
            throw new AFPValidationSkippedException("Structure is not valid");
        }
        switch (parent.getTypeID()) {
            case 0xd3a85f: // Begin Page Segment
                // The inline callback fires before the page segment's own uses are walked, so the
                // handler sees the segment before any page that includes it.
                handler.onInlineOnPageSegment(parent);
                handleParentPageSegment(parent, handler);
                break;
            case 0xd3a8af: // Begin Page
            case 0xd3a8df: // Begin Overlay
                handler.onInlineUse(parent);
                break;
            case 0xd3a8ce: // Begin Resource
                // The enclosing resource's begin structured field is parsed here so the handler
                // and the type check both work from the same parsed values.
                BeginResource resource = new BeginResource(parent.getBegin().accessor());
                handler.onResource(parent, resource);
                handleParentResource(parent, resource, objType, handler);
                break;
            case 0: // no parent type
                if ( mConfig.mValidateAsDocumentPart ) {
                    return;
                }
                throw new AFPValidationSkippedException("Structure is not valid");

            default:
                throw new AFPValidationSkippedException("Structure is not valid");
        }
    }

    /**
     * A page segment must sit directly in a Begin Resource that declares PAGE_SEGMENT. That
     * resource's name is the key into both include maps, so segments can be reached by Include
     * Page Segment and by Include Object.
     */
    private void handleParentPageSegment(AFPObjectNode pageSegmentNode, AFPObjectUsageIteratorHandler handler) throws IOException {
        AFPObjectNode resource = pageSegmentNode.getParent();
        if (resource.getTypeID() != 0xd3a8ce) {
            // Page segment should be directly enclosed in a Begin Resource
            if ( resource.getTypeID() == 0
                    && mConfig.mValidateAsDocumentPart ) {
                return;
            }
            // This exception names the validation task class that is skipped, rather than carrying
            // a message.
            throw new AFPValidationSkippedException(ValidatePageSegmentsUsage.class);
        }
        BeginResource beginResource = new BeginResource(resource.getBegin().accessor());
        ResourceObjectTypeTriplet resourceObjectTypeTriplet = beginResource.mResourceObjectTypeTriplet;
        // A missing Resource Object Type triplet counts the same as a wrong type.
        if (resourceObjectTypeTriplet == null || resourceObjectTypeTriplet.mObjType != ResourceObjectType.PAGE_SEGMENT) {
            // Resource has some missing data
            throw new  AFPValidationSkippedException(ValidateResourcesUsage.class);
        }
        String pageSegmentResourceId = beginResource.mName;
        // A name that no page includes gives an empty list, so no callbacks are made.
        for (AFPLeafNode ipsNode : mIpsNodes.getOrDefault(pageSegmentResourceId, Collections.emptyList())) {
            AFPObjectNode pageOrOverlay = ipsNode.getParent();
            checkIsPageOrOverlay(pageOrOverlay);
            IncludePageSegment ips = new IncludePageSegment(ipsNode.accessor());
            // The hard flag is worked out for each including page or overlay, because each has its
            // own environment group.
            boolean hardPageSegment = isHardPageSegment(pageOrOverlay, ips.mPageSegmentName);
            handler.onInlineOnPageSegmentUse(pageOrOverlay, ipsNode, ips, hardPageSegment);
        }
        // Include Object can also pull in a page segment, using the PAGE_SEGMENT object type with
        // the same resource name.
        ResourceDescriptor rd = new ResourceDescriptor(IncludeObject.ObjectType.PAGE_SEGMENT, pageSegmentResourceId);
        for (AFPLeafNode iobNode : mIobNodes.getOrDefault(rd, Collections.emptyList())) {
            AFPObjectNode pageOrOverlay = iobNode.getParent();
            checkIsPageOrOverlay(pageOrOverlay);
            // This overload receives no hard flag; only the Include Page Segment path computes it.
            handler.onInlineOnPageSegmentUse(pageOrOverlay, iobNode, new IncludeObject(iobNode.accessor()));
        }
    }

    private void handleParentResource(AFPObjectNode resourceNode, BeginResource resource, ObjectType objectType, AFPObjectUsageIteratorHandler handler) throws IOException {
        // Get object type resource name

        String objectResourceId = resource.mName;

        // The declared resource type must match the one paired with the object's type ID. For
        // example, an image object in a resource whose triplet says IMAGE passes, while a GRAPHICS
        // triplet throws.
        if (resource.mResourceObjectTypeTriplet == null || resource.mResourceObjectTypeTriplet.mObjType != objectType.mResourceObjectType) {
            throw new  AFPValidationSkippedException(ValidateResourcesUsage.class);
        }

            ResourceDescriptor rd = new ResourceDescriptor(objectType.mObjectType, objectResourceId);
            for (AFPLeafNode iobNode : mIobNodes.getOrDefault(rd, Collections.emptyList())) {
                AFPObjectNode pageOrOverlay = iobNode.getParent();
                checkIsPageOrOverlay(pageOrOverlay);
                handler.onResourceUse(resourceNode, pageOrOverlay, iobNode, new IncludeObject(iobNode.accessor()));
            }
    }

    /**
     * Returns normally for Begin Page and Begin Overlay. A null parent or a parent of type 0 is
     * accepted only in document-part mode, and every other type throws.
     */
    private void checkIsPageOrOverlay(AFPNode parentNode) {
        if (parentNode == null) {
            if ( mConfig.mValidateAsDocumentPart ) {
                return;
            }
            throw new AFPValidationSkippedException("Structure is not valid");
        }
        int typeID = parentNode.getTypeID();
        if (typeID != 0xd3a8af
                && typeID != 0xd3a8df) {
            if ( typeID == 0
                    && mConfig.mValidateAsDocumentPart ) {
                return;
            }
            throw new AFPValidationSkippedException("Structure is not valid");
        }
    }

    /**
     * Holds one entry of SUPPORTED_OBJECTS, so a single lookup gives both the include-side type
     * and the resource-side type.
     */
    private static final class ObjectType {
        private final IncludeObject.ObjectType mObjectType;
        private final ResourceObjectType mResourceObjectType;

        ObjectType(IncludeObject.ObjectType objectType, ResourceObjectType resourceObjectType) {
            mObjectType = objectType;
            mResourceObjectType = resourceObjectType;
        }
    }

    /**
     * Returns true at the first repeating group, in any Map Page Segment under any active
     * environment group of the page or overlay, whose token names contain the segment name;
     * otherwise returns false.
     */
    private boolean isHardPageSegment(AFPObjectNode pageOrOverlay, String pageSegmentName) throws IOException {
        // Active environment groups and their Map Page Segment fields
        List<AFPObjectNode> activeEnvironmentGroups = AFPValidationUtils.findChildNodes(pageOrOverlay, 0xd3a8c9, AFPObjectNode.class);
        for (AFPObjectNode activeEnvironmentGroup : activeEnvironmentGroups) {
            List<AFPLeafNode> mapPageSegments = AFPValidationUtils.findChildNodes(activeEnvironmentGroup, 0xd3b15f, AFPLeafNode.class);
            for (AFPLeafNode mapPageSegment : mapPageSegments) {
                ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(mapPageSegment.accessor());
                for (ParsedRepeatingGroupInfo repeatingGroup : parsedTripletInfo.mRepeatingGroups) {
                    // The match uses the list's contains, so names must be exactly equal strings.
                    if (repeatingGroup.mTokenNames.contains(pageSegmentName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Key type for the Include Object map, pairing the included object type with the resource
     * name.
     */
    static final class ResourceDescriptor {
        private final IncludeObject.ObjectType mObjectType;

        private final String mResourceName;

        ResourceDescriptor(IncludeObject.ObjectType objectType, String resourceName) {
            mObjectType = objectType;
            mResourceName = resourceName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ResourceDescriptor that = (ResourceDescriptor) o;

            // Enum constants are singletons, so comparing them by identity is enough.
            if (mObjectType != that.mObjectType) return false;
            return mResourceName.equals(that.mResourceName);

        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal descriptors land in the
            // same hash bucket.
            int result = mObjectType.hashCode();
            result = 31 * result + mResourceName.hashCode();
            return result;
        }
    }
}
