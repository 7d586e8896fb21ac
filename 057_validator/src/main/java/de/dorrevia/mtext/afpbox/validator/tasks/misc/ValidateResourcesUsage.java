/*
 * Checks resource objects in the tree and the include-object references that point at them.
 * validateResources walks every object node of one type id under the root and parses each begin
 * field. checkResource, checkContent and checkType then check its name, the name of the object it
 * wraps and its declared type. Named resources are grouped by name so that checkThatNamesAreUnique
 * can report clashes after the walk. validateIOBResourceExists maps each include-object's type
 * through OBJECT_TYPES and looks the resource up through a fresh child paint context. Problems are
 * logged to the injected context, not thrown.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject.ObjectType;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPRootNode;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;
import de.dorrevia.mtext.afpbox.validator.tasks.structure.ValidateResourceGroups;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class ValidateResourcesUsage {

  /**
   * The whole name must match, so only uppercase letters, digits, '$', '#', '@' and spaces pass:
   * "LOGO1" passes, while "logo1" or "A-B" get a warning.
   */
  private static final Pattern RESOURCE_NAME_PATTERN = Pattern.compile("[A-Z0-9$#@ ]+");

  /**
   * Injected by the validation framework; every check in this class reports through it.
   */
  @InjectAFPValidationContext private AFPValidationContext mContext;
  /**
   * Used only to obtain a resource context for lookups by name and type.
   */
  @InjectAFPHelper private AFPPaintContextFactory mPaintContextFactory;

  @AFPValidation
  public void validateResources(@InjectAFPRootNode AFPObjectNode root) throws Exception {
    // Insertion order is kept, so duplicate errors come out in the order the names first appear in
    // the document.
    Map<String, List<AFPObjectNode>> resources = new LinkedHashMap<>();
    for (AFPObjectNode resource :
        AFPValidationUtils.findObjectNodes(
            mContext, root, 13871310)) {
      BeginResource parsedResource = new BeginResource(resource.getBegin().accessor());
      // All per-resource checks run even for unnamed resources; only the grouping below is skipped
      // for them.
      String name = checkResource(resource, parsedResource);
      // Unnamed resources already got an error and stay out of the grouping, so several unnamed
      // resources never count as duplicates of each other.
      if (name != null && !name.isEmpty()) {
        resources.computeIfAbsent(parsedResource.mName, k -> new ArrayList<>()).add(resource);
      }
    }

    // Runs only after the loop, because a clash can only be seen once every resource has been
    // grouped.
    checkThatNamesAreUnique(resources);
  }
  
  /** Returns the name of the resource */
  private String checkResource(AFPObjectNode resource, BeginResource parsedResource)
      throws IOException {
    // A missing name is an error, and the character check is skipped because there is nothing to
    // match.
    if (parsedResource.mName == null || parsedResource.mName.isEmpty()) {
      mContext.logError(resource, "Resource name not set");
    } else if (hasNameRestrictions(parsedResource)
        && !RESOURCE_NAME_PATTERN.matcher(parsedResource.mName).matches()) {
      mContext.logWarning(resource, "Resource name contains forbidden character(s)");
    }

    checkContent(resource, parsedResource);
    return parsedResource.mName;
  }
  
  /**
   * Returns false only for an object container whose classification triplet ResourceUtils
   * recognises as a data-object font or as isCmocaResource. Every other resource must follow the
   * name pattern, including one with no type triplet.
   */
  private boolean hasNameRestrictions(BeginResource resource) {
    if (resource.mResourceObjectTypeTriplet != null
        && resource.mResourceObjectTypeTriplet.mObjType
            == ResourceObjectTypeTriplet.ResourceObjectType.OBJECT_CONTAINER
        && resource.mObjectClassificationTriplet != null) {
      if (ResourceUtils.isDataObjectFont(resource.mObjectClassificationTriplet)) {
        return false;
      } else if (ResourceUtils.isCmocaResource(resource.mObjectClassificationTriplet)) {
        return false;
      }
    }
    return true;
  }

  private void checkThatNamesAreUnique(Map<String, List<AFPObjectNode>> resources)
      throws IOException {
    // Single-entry groups are passed over. A shared name is only an error when the type matches
    // too, so an image and an overlay both named "X" are allowed.
    for (List<AFPObjectNode> nodes : resources.values()) {
      if (nodes.size() > 1) {
        // The resources that share a name are grouped again by the type read from each begin
        // field.
        Map<ResourceObjectType, List<AFPObjectNode>> types = new LinkedHashMap<>();
        for (AFPObjectNode node : nodes) {
          ResourceObjectType type =
              new BeginResource(node.getBegin().accessor()).getResourceType();
          types.computeIfAbsent(type, k -> new ArrayList<>()).add(node);
        }

        for (Map.Entry<ResourceObjectType, List<AFPObjectNode>> entry : types.entrySet()) {
          if (entry.getValue().size() > 1) {
            ResourceObjectType type = entry.getKey();
           
            // Each member of a clashing group gets its own error, so three same-name, same-type
            // resources give three errors.
            for (AFPObjectNode node : entry.getValue()) {
            	mContext.logError(node, "Multiple resources with the name '%s' and type '%s'", node.getName(), type);
            }
          }
        }
      }
    }
  }
  
  /**
   * Expected type id of the single wrapped object for each declared resource type, compared by
   * checkType with content.getTypeID(). A declared type missing from this map is reported as
   * unknown.
   */
  private static Map<ResourceObjectType, Integer> RESOURCE_TYPES = new LinkedHashMap<>();
  static {
    RESOURCE_TYPES.put(ResourceObjectType.GRAPHICS, 13871291);
    RESOURCE_TYPES.put(ResourceObjectType.BAR_CODE, 13871339);
    RESOURCE_TYPES.put(ResourceObjectType.IMAGE, 13871355);
    RESOURCE_TYPES.put(ResourceObjectType.CHARACTER_SET, 13871241);
    RESOURCE_TYPES.put(ResourceObjectType.CODE_PAGE, 13871239);
    RESOURCE_TYPES.put(ResourceObjectType.CODED_FONT, 13871242);
    RESOURCE_TYPES.put(ResourceObjectType.OBJECT_CONTAINER, 13871250);
    RESOURCE_TYPES.put(ResourceObjectType.DOCUMENT, 13871272);
    RESOURCE_TYPES.put(ResourceObjectType.PAGE_SEGMENT, 13871199);
    RESOURCE_TYPES.put(ResourceObjectType.OVERLAY, 13871327);
    RESOURCE_TYPES.put(ResourceObjectType.FORM_MAP, 13871309);
    RESOURCE_TYPES.put(ResourceObjectType.PRESENTATION_TEXT, 13871259);
  }
  
  /**
   * Maps an include-object's object type to the resource type used for the lookup; only these five
   * object types are covered.
   */
  private static Map<ObjectType, ResourceObjectType> OBJECT_TYPES = new LinkedHashMap<>();
  static {
    OBJECT_TYPES.put(ObjectType.IMAGE, ResourceObjectType.IMAGE);
    OBJECT_TYPES.put(ObjectType.GRAPHICS, ResourceObjectType.GRAPHICS);
    OBJECT_TYPES.put(ObjectType.BAR_CODE, ResourceObjectType.BAR_CODE);
    OBJECT_TYPES.put(ObjectType.PAGE_SEGMENT, ResourceObjectType.PAGE_SEGMENT);
    OBJECT_TYPES.put(ObjectType.OTHER_OBJECT_DATA, ResourceObjectType.OBJECT_CONTAINER);
  }

  private void checkContent(AFPObjectNode resource, BeginResource parsedResource)
      throws IOException {
    // The name and type checks need exactly one wrapped object. Zero or several children mark this
    // part as skipped instead of guessing which child to check.
    if (resource.getChildren().size() != 1) {
      mContext.logValidationPartSkipped(ValidateResourceGroups.class);
      return;
    }

    AFPNode content = resource.getChildren().get(0);
    checkThatNamesAreSame(parsedResource, content);
    checkType(resource, parsedResource, content);
  }

  private void checkThatNamesAreSame(BeginResource parsed, AFPNode content) throws IOException {
    // Only object nodes carry a name to compare, so leaf content is not checked; Objects.equals
    // treats two null names as equal.
    if (content instanceof AFPObjectNode) {
      String resourceName = parsed.mName;
      String contentName = ((AFPObjectNode) content).getName();

      if (!Objects.equals(resourceName, contentName)) {
        mContext.logWarning(
            content,
            "Different name of the resource wrapper ('%s') and the underlying object ('%s')",
            resourceName,
            contentName);
      }
    }
  }

  private void checkType(AFPObjectNode resource, BeginResource parsed, AFPNode content) {
    // Without the triplet, or without a type in it, there is nothing to compare against, so the
    // method stops after the error.
    if (parsed.mResourceObjectTypeTriplet == null) {
      mContext.logError(resource, "Mandatory Resource object type triplet (X'21') not present");
      return;
    } else if (parsed.mResourceObjectTypeTriplet.mObjType == null) {
      mContext.logError(resource, "Resource object type not set");
      return;
    }

    ResourceObjectType objType = parsed.mResourceObjectTypeTriplet.mObjType;
    Integer expectedResourceTypeId = RESOURCE_TYPES.get(objType);
    if (expectedResourceTypeId == null) {
    	mContext.logError(resource, "Unknown resource type");
    } else {
    	int actualResourceTypeId = content.getTypeID();
    	// For example, a resource declared IMAGE expects 13871355; any other content id logs an
    	// error naming both types.
    	if (actualResourceTypeId != expectedResourceTypeId) {
    		mContext.logError(resource, "Resource object type '%s' not matches actual object type '%s'", objType, AFPValidationUtils.typeAsString(actualResourceTypeId));
    	}
    	
    	 // Runs even when the type id did not match, so an object container can get both errors.
    	 if (parsed.mResourceObjectTypeTriplet.mObjType
      	        == ResourceObjectTypeTriplet.ResourceObjectType.OBJECT_CONTAINER) {
    		 if (parsed.mObjectClassificationTriplet == null) {
    			 mContext.logError(resource, "Mandatory Object Classification triplet (X'10') not present (mandatory if the Resource Object Type triplet specifies ObjType = Object Container)");
    		 }
        	}
    }
  }
  
  @AFPValidation
  public void validateIOBResourceExists(@WithAFPNodes(13873091) AFPLeafNode iob) throws IOException {
    IncludeObject includeObject = new IncludeObject(iob.accessor());
    ResourceObjectType resourceObjectType = OBJECT_TYPES.get(includeObject.mObjectType);
    // An include-object whose type has no entry in OBJECT_TYPES throws an AssertionError instead
    // of logging a message.
    if (resourceObjectType == null) {
      throw new AssertionError();
    }
    
    // A new child context is built on each call. The lookup uses the name and the mapped type, so
    // a resource with the same name but another type does not satisfy it.
    AFPObjectNode resource = mPaintContextFactory.newChildContext().mResourceContext.getRawResource(includeObject.mObjectName, resourceObjectType);
    if (resource == null) {
      // The message shows the include-object's own object type, not the mapped resource type.
      mContext.logError(iob, "Resource with the name '%s' and type '%s' does not exist", includeObject.mObjectName, includeObject.mObjectType);
    }
  }
}
