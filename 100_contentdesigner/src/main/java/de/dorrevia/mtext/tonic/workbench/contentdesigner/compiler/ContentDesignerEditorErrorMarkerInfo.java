/*
 * Describes a content designer error marker that also records where the editor should show the
 * error: the editor, property, view, properties-view type and target element. The first
 * constructor turns an element target into a tree position. In the properties view that position
 * is relative to the part-ref owning the element. In the design editor it is relative to the
 * part-ref that includes the marked file. getMarkerAttributes writes these fields as marker
 * attributes, and the compare methods check them against another info or an existing marker.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerEditorInput;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.tools.util.ObjectUtils;

import java.util.Map;
import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ContentDesignerEditorErrorMarkerInfo extends TonicContentDesignerPluginErrorMarkerInfo
{
  /**
   * Keys under which getMarkerAttributes stores the target fields and under which compare(IMarker,
   * boolean) reads them back, so both sides must use the same key.
   */
  public static final String TARGET_EDITOR_ATTRIBUTE = "targetEditor";
  public static final String TARGET_EDITOR_PROPERTY_ID_ATTRIBUTE = "targetEditorPropertyID";
  public static final String TARGET_PROPERTY_VIEW_TYPE_ATTRIBUTE = "targetPropertyViewType";
  public static final String TARGET_VIEW_ATTRIBUTE = "targetView";
  public static final String TARGET_ELEMENT_ATTRIBUTE = "targetElement";
  public static final String TARGET_TREE_POSITION_ATTRIBUTE = "targetTreePosition";
  /**
   * Stored on the marker in its toString() form rather than as the enum value.
   */
  private ContentDesignerEditorInput.TargetEditorType mTargetEditor;
  private String mTargetEditorPropertyId;
  private TargetViewType mTargetView;
  /**
   * An Element or a Data object yields a tree position; any other object is only kept and
   * compared.
   */
  private Object mTargetElement;
  /**
   * Set only by the first constructor. It stays null when the target is neither Element nor Data,
   * when the view is DATA_VIEW, or when the view is null and the editor is not DESIGN.
   */
  private TreePosition mTargetElementTreePosition;
  private TargetPropertiesViewType mTargetPropertiesViewType;

  public static enum TargetViewType
  {
    DATA_VIEW, PROPERTIES_VIEW;
  }

  public static enum TargetPropertiesViewType
  {
    PROPERIES,
    STYLES;
  }

  /**
   * Stores the targets and, for an element target, derives mTargetElementTreePosition. The target
   * view decides whether the position is relative to the owning part-ref or to the part-ref that
   * includes the file.
   */
  public ContentDesignerEditorErrorMarkerInfo(IFile file, int lineNumber, int startPosition, int endPosition,
      String message, Integer severity, ContentDesignerEditorInput.TargetEditorType targetEditor,
      String targetEditorPropertyId, TargetViewType targetView, Object targetElement,
      TargetPropertiesViewType targetPropertiesViewType)
  {
    super(file, lineNumber, startPosition, endPosition, message, severity);
    mTargetEditor = targetEditor;
    mTargetEditorPropertyId = targetEditorPropertyId;
    mTargetView = targetView;
    mTargetElement = targetElement;
    mTargetPropertiesViewType = targetPropertiesViewType;

    Element element;
    if (targetElement instanceof Element)
    {
      element = (Element)targetElement;
    }
    else if (targetElement instanceof Data)
    {
      // A Data target is located through the span of its span-item parent, so the tree position
      // refers to that span element.
      element = (Element)((Data)targetElement).getSpanItemParent().getSpan();
    }
    else
      element = null;

    if (element != null)
    {
      if (mTargetView == TargetViewType.PROPERTIES_VIEW)
      {
        // Start from the part-ref that owns the element; the walk below may replace it.
        PartRef partRef = TonicDOMUtils.getPartRefOwner(element);
        // handle extensions: the owning extension means either the nearest extension-def of an extension defined inside
        // a partRef or - if the nearest extension-def is a parent of a parametrized partRef - its original extension.
        ExtensionDef extensionDef = null;
        Element parent = element;

        // Walks up from the element itself. Reaching the owning part-ref first means no
        // extension-def lies in between and partRef is kept.
        while (parent != null)
        {
          if (parent == partRef)
            break; // target element is defined directly in the part-ref

          if (parent instanceof ExtensionDef)
          {
            extensionDef = (ExtensionDef)parent;
            break;
          }
          parent = parent.getParent();
        }
        if (extensionDef != null)
        {
          // Inside an extension-def the owner becomes the parent of its first original extension
          // when that parent is a part-ref, and otherwise null.
          partRef = null;
          Extension extension = extensionDef.getFirstOriginalExtension();
          if (extension != null)
          {
            Element extensionParent = extension.getParent();
            if (extensionParent instanceof PartRef)
              partRef = (PartRef)extensionParent;
          }
        }
        // The position is relative to partRef, which may be null at this point.
        mTargetElementTreePosition = TreePosition.relativeFromParentElement(element, partRef);
      }
      else
      {
        if (mTargetEditor == ContentDesignerEditorInput.TargetEditorType.DESIGN && mTargetView == null)
        {
          // calculate the path to the element inside the tree and store it to allow resolving the element in the design
          // editor. assumes that the file can contain includes.
          // So we need to check for all partRefs whether they include the current file.
          Element partRef = null;
          // The file path in the same form as each include path built below, so the two can be
          // compared case-insensitively.
          String filePath = PathUtil.toMTextPath(file.getFullPath());

          // find the partRef and its resolvedUri that includes the current file
          TonicDOMUtils.ElementOwner elementOwner = TonicDOMUtils.getElementOwner(element);
          // Climbs the owner chain outward. Each step asks for the owner of the previous part-ref,
          // until a resolved URI maps to this file or no owning part-ref remains.
          while (elementOwner != null && elementOwner.mPartRef != null)
          {
            String resolvedUri = elementOwner.mResolvedUri;
            if (resolvedUri != null)
            {
              DocumentName documentName = DocumentName.fromPath(resolvedUri);
              if (!documentName.isAbsolute())
              {
                // A relative URI is resolved against the base folder of the element's root, e.g.
                // URI "a" under base folder F becomes new DocumentName(F, "a").
                FolderName folderName = element.getRoot().getBase();
                documentName = new DocumentName(folderName, resolvedUri);
              }

              // Converted to a workspace path as a template resource so it matches the form of the
              // file's own path.
              IPath path = PathUtil.fromDocumentName(documentName, ResourceType.TONIC_TEMPLATE);
              String path2 = PathUtil.toMTextPath(path);
              if (path2.equalsIgnoreCase(filePath))
              {
                partRef = elementOwner.mPartRef;
                break;
              }
            }
            // not found, try next super part-ref
            elementOwner = TonicDOMUtils.getElementOwner(elementOwner.mPartRef);
          }

          if (partRef != null)
          {
            mTargetElementTreePosition = TreePosition.relativeFromParentElement(element, partRef);
          }
          else
          {
            // No including part-ref matched, so the position is taken over the element's whole
            // tree.
            mTargetElementTreePosition = new TreePosition(element);
          }

        }
      }
    }
  }

  /**
   * Only a target editor is given. With no element no tree position is computed, and property,
   * view and properties-view type stay null.
   */
  public ContentDesignerEditorErrorMarkerInfo(IFile file, int lineNumber, int startPosition, int endPosition,
      String message, Integer severity, ContentDesignerEditorInput.TargetEditorType targetEditor)
  {
    this(file, lineNumber, startPosition, endPosition, message, severity, targetEditor, null, null, null, null);
  }

  /**
   * Like the previous constructor but with a target view; still no element and so no tree
   * position.
   */
  public ContentDesignerEditorErrorMarkerInfo(IFile file, int lineNumber, int startPosition, int endPosition,
      String message, Integer severity, ContentDesignerEditorInput.TargetEditorType targetEditor,
      TargetViewType targetView)
  {
    this(file, lineNumber, startPosition, endPosition, message, severity, targetEditor, null, targetView, null, null);
  }

  @Override
  protected Map getMarkerAttributes()
  {
    // Each target field is added only when non-null, so an absent target leaves no attribute on
    // the marker.
    Map result = super.getMarkerAttributes();
    if (mTargetEditor != null)
      result.put(TARGET_EDITOR_ATTRIBUTE, mTargetEditor.toString());
    if (mTargetEditorPropertyId != null)
      result.put(TARGET_EDITOR_PROPERTY_ID_ATTRIBUTE, mTargetEditorPropertyId);
    if (mTargetPropertiesViewType != null)
      result.put(TARGET_PROPERTY_VIEW_TYPE_ATTRIBUTE, mTargetPropertiesViewType);
    if (mTargetView != null)
      result.put(TARGET_VIEW_ATTRIBUTE, mTargetView);
    if (mTargetElement != null)
      result.put(TARGET_ELEMENT_ATTRIBUTE, mTargetElement);
    if (mTargetElementTreePosition != null)
      result.put(TARGET_TREE_POSITION_ATTRIBUTE, mTargetElementTreePosition);
    return result;
  }

  @Override
  public int hashCode()
  {
    // Only the property ID is mixed in. Equal infos have equal property IDs, so this stays
    // consistent with equals.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + Objects.hash(mTargetEditorPropertyId);
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    // super.equals checks the base fields before the cast below.
    if (!super.equals(obj))
      return false;
    ContentDesignerEditorErrorMarkerInfo other = (ContentDesignerEditorErrorMarkerInfo)obj;
    return compareAttributes(other);
  }

  @Override
  public boolean compare(TonicErrorMarkerInfo obj)
  {
    if (!super.compare(obj))
      return false;
    // Checked here because compareAttributes casts without a type check.
    if (this.getClass() != obj.getClass())
      return false;

    return compareAttributes(obj);
  }

  /**
   * Precondition: obj must be a ContentDesignerEditorErrorMarkerInfo. Every target field,
   * including the element and the tree position, must be equal, and two nulls count as equal.
   */
  public boolean compareAttributes(TonicErrorMarkerInfo obj)
  {
    ContentDesignerEditorErrorMarkerInfo other = (ContentDesignerEditorErrorMarkerInfo)obj;
    if (!Objects.equals(mTargetEditorPropertyId, other.mTargetEditorPropertyId))
      return false;
    if (!Objects.equals(mTargetElement, other.mTargetElement))
      return false;
    if (!Objects.equals(mTargetElementTreePosition, other.mTargetElementTreePosition))
      return false;
    if (!Objects.equals(mTargetEditor, other.mTargetEditor))
      return false;
    if (!Objects.equals(mTargetView, other.mTargetView))
      return false;
    if (!Objects.equals(mTargetPropertiesViewType, other.mTargetPropertiesViewType))
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    // Shows the message and target property ID only, not the other targets.
    return getClass().getSimpleName() + " (" + mMessage + "; " + mTargetEditorPropertyId + ")";
  }

  @Override
  public boolean compare(IMarker marker, boolean validateLocation)
  {
    // The base comparison runs first; the target attributes are checked only when validateLocation
    // is set.
    boolean result = super.compare(marker, validateLocation);
    if (!result)
      return false;
    if (validateLocation)
    {
      if (!compareAttribute(marker, TARGET_ELEMENT_ATTRIBUTE, mTargetElement))
        return false;
      if (!compareAttribute(marker, TARGET_EDITOR_PROPERTY_ID_ATTRIBUTE, mTargetEditorPropertyId))
        return false;
      if (!compareAttribute(marker, TARGET_TREE_POSITION_ATTRIBUTE, mTargetElementTreePosition))
        return false;
      // The editor is compared in string form because getMarkerAttributes stored it via
      // toString(); a null field stays null.
      if (!compareAttribute(marker, TARGET_EDITOR_ATTRIBUTE, Objects.toString(mTargetEditor, null)))
        return false;
      if (!compareAttribute(marker, TARGET_VIEW_ATTRIBUTE, mTargetView))
        return false;
      if (!compareAttribute(marker, TARGET_PROPERTY_VIEW_TYPE_ATTRIBUTE, mTargetPropertiesViewType))
        return false;
    }
    return true;
  }

  /**
   * Reads one attribute from the marker and compares it with the field. A CoreException while
   * reading is treated as if the attribute were absent (null).
   */
  private boolean compareAttribute(IMarker marker, String attributeName, Object object)
  {
    Object attribute;
    try
    {
      attribute = marker.getAttribute(attributeName);
    }
    catch (CoreException e)
    {
      attribute = null;
    }

    return ObjectUtils.equals(object, attribute, true);
  }
}
