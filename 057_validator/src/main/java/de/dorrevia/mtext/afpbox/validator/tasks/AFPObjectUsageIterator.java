/*
 * Given an object node, finds where it is defined and every place that includes it, and reports
 * each finding to a handler. Only the object type IDs in SUPPORTED_OBJECTS are handled. The
 * parent's type ID then decides the path: inline under a page segment, inline under one of the two
 * parent types that checkIsPageOrOverlay accepts, or inside a resource. Include nodes are not
 * searched here; they are looked up in two indexes built beforehand by
 * AFPObjectUsageIteratorProvider. Unexpected structure throws AFPValidationSkippedException,
 * except where document-part mode lets a missing parent or type ID 0 end the search quietly.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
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
	 * Maps each handled object type ID to two values: the IncludeObject type used as the include
	 * lookup key, and the resource object type that a surrounding resource's triplet must declare.
	 */
	private final static Map<Integer, ObjectType> SUPPORTED_OBJECTS;

	static {
		Map<Integer, ObjectType> types = new LinkedHashMap<>();

		types.put(13871291, new ObjectType(IncludeObject.ObjectType.GRAPHICS, ResourceObjectTypeTriplet.ResourceObjectType.GRAPHICS));
		types.put(13871355, new ObjectType(IncludeObject.ObjectType.IMAGE, ResourceObjectTypeTriplet.ResourceObjectType.IMAGE));
		types.put(13871339, new ObjectType(IncludeObject.ObjectType.BAR_CODE, ResourceObjectTypeTriplet.ResourceObjectType.BAR_CODE));
		types.put(13871250, new ObjectType(IncludeObject.ObjectType.OTHER_OBJECT_DATA, ResourceObjectTypeTriplet.ResourceObjectType.OBJECT_CONTAINER));

		SUPPORTED_OBJECTS = Collections.unmodifiableMap(types);
	}

	/**
	 * Include page segment leaves, grouped by page segment name.
	 */
	private final Map<String, List<AFPLeafNode>> mIpsNodes;
	/**
	 * Include object leaves, grouped by the object type and name they reference.
	 */
	private final Map<ResourceDescriptor, List<AFPLeafNode>> mIobNodes;
	private final AFPValidationConfig mConfig;

	/**
	 * Index key for include object nodes. Two descriptors are equal only when both the object type
	 * and the resource name match, and hashCode combines the same two fields.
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

			if (mObjectType != that.mObjectType) return false;
			return mResourceName.equals(that.mResourceName);
		}

		@Override
		public int hashCode() {
			int result = mObjectType.hashCode();
			result = 31 * result + mResourceName.hashCode();
			return result;
		}
	}

	private static final class ObjectType {
		private final IncludeObject.ObjectType mObjectType;
		private final ResourceObjectTypeTriplet.ResourceObjectType mResourceObjectType;

		ObjectType(IncludeObject.ObjectType objectType, ResourceObjectTypeTriplet.ResourceObjectType resourceObjectType) {
			mObjectType = objectType;
			mResourceObjectType = resourceObjectType;
		}
	}

	public AFPObjectUsageIterator(Map<String, List<AFPLeafNode>> ipsNodes, Map<ResourceDescriptor, List<AFPLeafNode>> iobNodes, AFPValidationConfig config) {
		mIpsNodes = ipsNodes;
		mIobNodes = iobNodes;
		mConfig = config;
	}

	public void findAll(AFPObjectNode object, AFPObjectUsageIteratorHandler handler) throws IOException {
		// Type IDs that are not supported return without any handler call.
		ObjectType objectType = SUPPORTED_OBJECTS.get(object.getTypeID());
		if (objectType == null) {
			return; // we do not validate usage of other objects
		}

		collectUsages(object, objectType, handler);
	}

	private void collectUsages(AFPNode object, ObjectType objType, AFPObjectUsageIteratorHandler handler) throws IOException {
		AFPObjectNode parent = object.getParent();
		// A parentless object passes silently only in document-part mode.
		if (parent == null) {
			if (mConfig.mValidateAsDocumentPart) {
				return;
			} else {
				throw new AFPValidationSkippedException("Structure is not valid");
			}
		}

		switch (parent.getTypeID()) {
			case 0: {
				if (mConfig.mValidateAsDocumentPart) {
					return;
				} else {
					throw new AFPValidationSkippedException("Structure is not valid");
				}
			}
			// Inline under a page segment: the handler is told about the segment first, then about
			// every include of the resource that wraps it.
			case 13871199: {
				handler.onInlineOnPageSegment(parent);
				handleParentPageSegment(parent, handler);
				break;
			}
			// Used inline directly under one of the two accepted parents, so there are no includes
			// to look up.
			case 13871279:
			case 13871327: {
				handler.onInlineUse(parent);
				break;
			}
			// Wrapped in a resource: its begin record is parsed for the name and type triplet,
			// reported, and then used to find the include object nodes that reference it.
			case 13871310: {
				BeginResource resource = new BeginResource(parent.getBegin().accessor());
				handler.onResource(parent, resource);
				handleParentResource(parent, resource, objType, handler);
				break;
			}
			default: {
				throw new AFPValidationSkippedException("Structure is not valid");
			}
		}
	}

	private void handleParentPageSegment(AFPObjectNode pageSegmentNode, AFPObjectUsageIteratorHandler handler) throws IOException {
		AFPObjectNode resource = pageSegmentNode.getParent();
		// The segment must itself sit in a resource. A missing parent or type ID 0 is tolerated
		// only in document-part mode; any other parent type always skips the page segments task.
		if (resource == null || resource.getTypeID() != 13871310) {
			if ((resource == null || resource.getTypeID() == 0) && mConfig.mValidateAsDocumentPart) {
				return;
			}
			throw new AFPValidationSkippedException(ValidatePageSegmentsUsage.class);
		}

		BeginResource beginResource = new BeginResource(resource.getBegin().accessor());
		// The wrapping resource must declare a page segment; otherwise the resources usage task is
		// skipped.
		if (beginResource.mResourceObjectTypeTriplet == null || beginResource.mResourceObjectTypeTriplet.mObjType != ResourceObjectTypeTriplet.ResourceObjectType.PAGE_SEGMENT) {
			throw new AFPValidationSkippedException(ValidateResourcesUsage.class);
		}

		String pageSegmentResourceId = beginResource.mName;

		// A name with no entry means there are no include page segments, not an error.
		for (AFPLeafNode ipsNode : mIpsNodes.getOrDefault(pageSegmentResourceId, Collections.emptyList())) {
			AFPObjectNode pageOrOverlay = ipsNode.getParent();
			checkIsPageOrOverlay(pageOrOverlay);

			IncludePageSegment ips = new IncludePageSegment(ipsNode.accessor());
			// For resource name S1, an include page segment for S1 is reported as hard when an
			// active environment group child of the including parent maps S1.
			boolean hardPageSegment = isHardPageSegment(pageOrOverlay, ips.mPageSegmentName);

			handler.onInlineOnPageSegmentUse(pageOrOverlay, ipsNode, ips, hardPageSegment);
		}

		// A page segment can also be referenced by an include object of type PAGE_SEGMENT with the
		// same name.
		ResourceDescriptor rd = new ResourceDescriptor(IncludeObject.ObjectType.PAGE_SEGMENT, pageSegmentResourceId);
		for (AFPLeafNode iobNode : mIobNodes.getOrDefault(rd, Collections.emptyList())) {
			AFPObjectNode pageOrOverlay = iobNode.getParent();
			checkIsPageOrOverlay(pageOrOverlay);

			handler.onInlineOnPageSegmentUse(pageOrOverlay, iobNode, new IncludeObject(iobNode.accessor()));
		}
	}

	private void handleParentResource(AFPObjectNode resourceNode, BeginResource resource, ObjectType objectType, AFPObjectUsageIteratorHandler handler) throws IOException {
		String objectResourceId = resource.mName;

		// The resource's declared type must equal the one paired with the object's type ID. For
		// example, a type ID mapped to IMAGE inside a resource declaring GRAPHICS skips the
		// resources usage task.
		if (resource.mResourceObjectTypeTriplet == null || resource.mResourceObjectTypeTriplet.mObjType != objectType.mResourceObjectType) {
			throw new AFPValidationSkippedException(ValidateResourcesUsage.class);
		}

		ResourceDescriptor rd = new ResourceDescriptor(objectType.mObjectType, objectResourceId);
		for (AFPLeafNode iobNode : mIobNodes.getOrDefault(rd, Collections.emptyList())) {
			AFPObjectNode pageOrOverlay = iobNode.getParent();
			checkIsPageOrOverlay(pageOrOverlay);

			handler.onResourceUse(resourceNode, pageOrOverlay, iobNode, new IncludeObject(iobNode.accessor()));
		}
	}

	/**
	 * Accepts the two container type IDs. Type ID 0 or a null node passes only in document-part
	 * mode, and the caller then carries on with that node.
	 */
	private void checkIsPageOrOverlay(AFPNode parentNode) {
		if (parentNode == null) {
			if (mConfig.mValidateAsDocumentPart) {
				return;
			} else {
				throw new AFPValidationSkippedException("Structure is not valid");
			}
		}

		int typeID = parentNode.getTypeID();

		if (typeID == 13871279 || typeID == 13871327) {
			return;
		} else if (typeID == 0 && mConfig.mValidateAsDocumentPart) {
			return;
		} else {
			throw new AFPValidationSkippedException("Structure is not valid");
		}
	}

	/**
	 * Checks each child found with the first type ID, then that child's leaves with the second,
	 * parsing each leaf's triplets. Returns true as soon as any repeating group lists the segment
	 * name among its token names; returns false if none does or no such children exist.
	 */
	private boolean isHardPageSegment(AFPObjectNode pageOrOverlay, String pageSegmentName) throws IOException {
		List<AFPObjectNode> activeEnvironmentGroups = AFPValidationUtils.findChildNodes(pageOrOverlay, 13871305, AFPObjectNode.class);

		for (AFPObjectNode activeEnvironmentGroup : activeEnvironmentGroups) {
			List<AFPLeafNode> mapPageSegments = AFPValidationUtils.findChildNodes(activeEnvironmentGroup, 13873503, AFPLeafNode.class);
			for (AFPLeafNode mapPageSegment : mapPageSegments) {
				ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(mapPageSegment.accessor());
				for (ParsedRepeatingGroupInfo repeatingGroup : parsedTripletInfo.mRepeatingGroups) {
					if (repeatingGroup.mTokenNames.contains(pageSegmentName)) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
