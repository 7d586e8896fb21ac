/*
 * Tree and property object for the document element. Most of its properties live on the parent
 * RootPart, not on the Document: modification rights, title, description, icon and preview image
 * URIs, fragments, insertion point rules and part script. Both getPropertyValue and
 * applyPropertyValue cast the element's parent to RootPart and read or set them there. Every other
 * id falls through to the base class. Setters hand their result to changePropertyValue. The object
 * cannot be extracted to a model, and it accepts DocumentChild elements besides what the base
 * class allows.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ModificationRightsPropertySource;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.ArrayList;

/**
 * Labelprovider for elements 'document'.
 */
public class DocumentObject extends NonLeafContentElementObject<Document> {
  
  public DocumentObject(Document element, AbstractObject parent, ContentDesigner editor) {
    super(element, parent, editor);
  }

  @Override
  protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
    return PropertyDescriptors.DocumentPropertyDescriptors.INSTANCE.getPropertyDescriptors();
  }

  @Override
  public Class<? extends Style> getStyleClass() {
    return DocumentStyle.class;
  }

  @Override
  public Object getPropertyValue(Object propertyId) {
    // Both modification-rights ids share one value: a ModificationRightsPropertySource built with
    // the requested id, or an empty string when the root part has no rights.
    if (PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED.equals(propertyId)
        || PropertyDescriptors.MODIFICATION_RIGHTS_DENIED.equals(propertyId)) {
      // The cast assumes the document's parent is a RootPart; any other parent type throws
      // ClassCastException here and in every branch below.
      ModificationRights modificationRights = ((RootPart)getElement().getParent()).getModificationRights();
      if (modificationRights != null) {
        return new ModificationRightsPropertySource(modificationRights, this, propertyId);
      } else {
        return "";
      }
    } else if (PropertyDescriptors.TITLE_PROPERTY.equals(propertyId)) {
      RootPart element = (RootPart)getElement().getParent();
      return element.getTitle();
    } else if (PropertyDescriptors.DESCRIPTION_PROPERTY.equals(propertyId)) {
      RootPart element = (RootPart)getElement().getParent();
      return element.getDescription();
    } else if (PropertyDescriptors.ICON_URI_PROPERTY.equals(propertyId)) {
      RootPart element = (RootPart)getElement().getParent();
      return element.getIconUri();
    } else if (PropertyDescriptors.PREVIEW_IMAGE_URI_PROPERTY.equals(propertyId)) {
      RootPart element = (RootPart)getElement().getParent();
      return element.getPreviewImageUri();
    } else if (PropertyDescriptors.FRAGMENTS_PROPERTY.equals(propertyId)) {
      RootPart element = (RootPart)getElement().getParent();
      // A missing fragment list is shown as a new empty list rather than null; otherwise the
      // string form from getFragmentsStrings is returned.
      return (element.getFragments() == null) ? new ArrayList<String>() : element.getFragmentsStrings();
    } else if (PropertyDescriptors.INSERTION_POINT_PROPERTY.equals(propertyId)) {
      Object value = ((RootPart)getElement().getParent()).getInsertionPointRules();
      // A null rule set is shown as an empty string.
      return (value == null) ? "" : value;
    } else if (PropertyDescriptors.PART_SCRIPT_PROPERTY.equals(propertyId)) {
      RootPart parent = (RootPart)getElement().getParent();
      return parent.getScriptResource();
    } else {
      return super.getPropertyValue(propertyId);
    }
  }

  @Override
  public void applyPropertyValue(Object id, Object value) {
    if (PropertyDescriptors.MODIFICATION_RIGHTS_DENIED.equals(id) || PropertyDescriptors.MODIFICATION_RIGHTS_ALLOWED.equals(id)) {
      // Denied and allowed both write the whole ModificationRights value back to the root part,
      // whichever of the two ids was edited.
      changePropertyValue(((RootPart)getElement().getParent()).setModificationRights((ModificationRights)value));
    } else if (PropertyDescriptors.TITLE_PROPERTY.equals(id)) {
      RootPart element = (RootPart)getElement().getParent();
      changePropertyValue(element.setTitle((Localizable)value));
    } else if (PropertyDescriptors.DESCRIPTION_PROPERTY.equals(id)) {
      RootPart element = (RootPart)getElement().getParent();
      changePropertyValue(element.setDescription((Localizable)value));
    } else if (PropertyDescriptors.ICON_URI_PROPERTY.equals(id)) {
      RootPart element = (RootPart)getElement().getParent();
      changePropertyValue(element.setIconUri((Localizable)value));
    } else if (PropertyDescriptors.PREVIEW_IMAGE_URI_PROPERTY.equals(id)) {
      RootPart element = (RootPart)getElement().getParent();
      changePropertyValue(element.setPreviewImageUri((Localizable)value));
    } else if (PropertyDescriptors.FRAGMENTS_PROPERTY.equals(id)) {
      RootPart element = (RootPart)getElement().getParent();
      // The value is taken as a raw ArrayList, the same list shape that getPropertyValue hands out
      // for this id.
      changePropertyValue(element.setFragments((ArrayList)value));
    } else if (PropertyDescriptors.INSERTION_POINT_PROPERTY.equals(id)) {
      RootPart element = (RootPart)getElement().getParent();
      changePropertyValue(element.setInsertionPointRules((String)value));
    } else if (PropertyDescriptors.PART_SCRIPT_PROPERTY.equals(id)) {
      RootPart parent = (RootPart)getElement().getParent();
      changePropertyValue(parent.setScriptResource((String)value));
    } else {
      super.applyPropertyValue(id, value);
    }
  }

  @Override
  public boolean canExtractToModel() {
    // Document elements cannot be extracted to a separate model.
    return false;
  }

  @Override
  public boolean canAcceptChild(AbstractObject child) {
    // Any DocumentChild is accepted directly; other elements fall back to the base class rule.
    if (child.getElement() instanceof DocumentChild) {
      return true;
    }
    return super.canAcceptChild(child);
  }
}
