package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.VectorGraphicObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;
import de.dorrevia.mtext.workbench.forms.model.command.SetVectorGraphicsBoundsCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

/**
 * Edit part for a vector graphic's zero point. It maps property sheet values to the vector graphic
 * model and back.
 */
public class VectorGraphicEditorPart extends AbstractZeroPointEditorPart {
  /**
   * Instantiates a new vector graphic editor part.
   *
   * @param aModel the model
   */
  public VectorGraphicEditorPart(SimpleObject aModel) {
    super(aModel);
  }

  /**
   * Returns the image for this part. The method loads the appropriate image and refreshes the size of the
   * underlying model.
   *
   * @return the figure image
   */
  protected Image getFigureImage() {
    // the path of the image indicates whether the element is of fixed or variable size.
    String lImagePath;

    // Besides choosing the icon, every call resizes the model to the icon's bounds.
    if (((VectorGraphicObject)getModel()).isFixedSize()) {
      lImagePath = "icons/zero_point_blue.gif";
    }
    else {
      lImagePath = "icons/zero_point_red.gif";
    }

    Image lImage = FormsEditorPlugin.getImage(lImagePath);
    // refresh the size of the underlying model.
    ((VectorGraphicObject)getModel()).updateBoundsFromImage(lImage);
    return lImage;
  }

  protected PropertySourceDescriptors getPropertySourceDescriptors() {
    return PropertySourceDescriptors.VectorGraphics.INSTANCE;
  }

  public Object getPropertyValue(Object id) {
    Object lResult = null;
    VectorGraphicObject lModel = (VectorGraphicObject)getModel();

    if ("X_POS_PROPERTY".equals(id) || "Y_POS_PROPERTY".equals(id)) {
      lResult = getPosition(lModel, id);
    }
    else if ("WIDTH_PROPERTY".equals(id) || "HEIGHT_PROPERTY".equals(id)) {
      lResult = getSize(lModel, id);
    }
    else if ("ROTATION_PROPERTY".equals(id)) {
      Integer lRotation = lModel.getRotation();
      lResult = lRotation == null ? "" : lRotation.toString();
    }
    else if ("X_POSITION_TYPE_PROPERTY".equals(id)) {
      // 1 means relative, 0 means absolute. setPropertyValue reads 1 back as relative and anything
      // else, including null, as absolute.
      lResult = lModel.isPositionXRelative() ? 1 : 0;
    }
    else if ("Y_POSITION_TYPE_PROPERTY".equals(id)) {
      Object lValue = lModel.getVerticalAnchor();
      lResult = propertyToEditor(id, lValue);
    }
    else if ("FIXED_SIZE_PROPERTY".equals(id)) {
      // The index is inverted against the flag: 0 is fixed size and 1 is variable size.
      // setPropertyValue treats only 0 as fixed.
      lResult = lModel.isFixedSize() ? new Integer(0) : new Integer(1);
    }
    else if ("ROLE_PROPERTY".equals(id)) {
      // 0 means no role. Any other value is the role's position in the IMAGE display list.
      lResult = lModel.getRole() != null ? ElementRoleType.getOrderInDisplayList(MTextCommand.IMAGE, lModel.getRole().getAsString()) : new Integer(0);
    }
    else if ("DESCRIPTION_PROPERTY".equals(id)) {
      lResult = getPrimaryValueOrDefault(lModel.getDescription(), "");
    }
    else if ("ID_PROPERTY".equals(id)) {
      IIdentifiableSyntax lIdent = (IIdentifiableSyntax)lModel.getElement();
      lResult = getPrimaryValueOrDefault(lIdent.getId(false), "");
    }
    else if ("WRAP_PROPERTY".equals(id)) {
      ImageProperty.Wrap lWrap = lModel.getWrap();

      // No wrap is 0, THROUGH is 1 and BETWEEN is 2. Any other wrap value is answered by the
      // superclass.
      if (lWrap == null) {
        lResult = 0;
      }
      else {
        switch (lWrap) {
          case BETWEEN:
            lResult = 2;
            break;
          case THROUGH:
            lResult = 1;
            break;
          default:
            lResult = super.getPropertyValue(id);
        }
      }
    }
    else if ("IMAGE_LAYER_PROPERTY".equals(id)) {
      ImageLayer imageLayer = lModel.getImageLayer();
      if (imageLayer == null) {
        lResult = 0;
      }
      else {
        lResult = imageLayer.getIdent();
      }
    }
    else {
      lResult = super.getPropertyValue(id);
    }

    return lResult;
  }

  /**
   * Get the value for the position attribute of this part.
   *
   * @param aModel the model that is linked with the part
   * @param aId    the id of the processed property
   * @return the position attribute of this part.
   */
  private Object getPosition(VectorGraphicObject aModel, Object aId) {
    Object lResult = null;
    Point lPoint = aModel.getViewPosition();

    // Without a view position this returns null, and getPropertyValue returns it as is.
    if (lPoint != null) {
      if ("X_POS_PROPERTY".equals(aId)) {
        lResult = new UnitValue(lPoint.getX(), UnitValue.INTERNAL);
      }
      else {
        lResult = new UnitValue(lPoint.getY(), UnitValue.INTERNAL);
      }
    }

    return lResult;
  }

  /**
   * Get the value for the size attribute of this part.
   *
   * @param aModel the model that is linked with the part
   * @param aId    the id of the processed property
   * @return the size attribute of this part.
   */
  private Object getSize(VectorGraphicObject aModel, Object aId) {
    Object lResult = null;
    Point lPoint = aModel.getSize();

    if (lPoint != null) {
      if ("WIDTH_PROPERTY".equals(aId)) {
        lResult = new UnitValue(lPoint.getX(), UnitValue.INTERNAL);
      }
      else {
        lResult = new UnitValue(lPoint.getY(), UnitValue.INTERNAL);
      }
    }

    return lResult;
  }

  public void setPropertyValue(Object id, Object value) {
    VectorGraphicObject lModel = (VectorGraphicObject)getModel();

    if ("X_POS_PROPERTY".equals(id) || "Y_POS_PROPERTY".equals(id)) {
      // Casting to int truncates the internal unit value, so 12.7 becomes 12.
      int lVal = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
      applyPositionPropertyChange(lModel, id, lVal);
    }
    else if ("WIDTH_PROPERTY".equals(id) || "HEIGHT_PROPERTY".equals(id)) {
      int lVal = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
      applySizePropertyChange(lModel, id, lVal);
    }
    else if ("ROTATION_PROPERTY".equals(id)) {
      Integer lVal = value == null ? null : Integer.valueOf(value.toString());
      applyRotationChange(lModel, lVal);
    }
    else if ("X_POSITION_TYPE_PROPERTY".equals(id)) {
      boolean lVal;
      lVal = value != null && ((Integer)value).intValue() == 1;
      applyHorizontalPositionTypeChange(lModel, lVal);
    }
    else if ("Y_POSITION_TYPE_PROPERTY".equals(id)) {
      value = editorToProperty(id, value);
      applyVerticalPositionTypeChange(lModel, (Anchor.Vertical)value);
    }
    else if ("FIXED_SIZE_PROPERTY".equals(id)) {
      boolean lVal = ((Integer)value).intValue() == 0;
      applyFixedPropertyChange(lModel, lVal);
    }
    else if ("ID_PROPERTY".equals(id)) {
      SetIdCommand lCmd = new SetIdCommand(lModel, (String)value, getGuidelineHandler());
      lCmd.execute();
    }
    else if ("DESCRIPTION_PROPERTY".equals(id)) {
      lModel.setDescription((String)value);
    }
    else if ("ROLE_PROPERTY".equals(id)) {
      Integer lVal = (Integer)value;

      // role value 0 means no role
      if (lVal == null || lVal.intValue() == 0) {
        lModel.setRole(null);
      }
      else {
        ElementRoleType lElementRoleType = ElementRoleType.getByOrder(MTextCommand.IMAGE, lVal);
        lModel.setRole(lElementRoleType);
      }
    }
    else if ("WRAP_PROPERTY".equals(id)) {
      // Indexes other than 0, 1 and 2 leave the wrap unchanged, but the model is still recreated.
      int lIdx = Integer.valueOf(value.toString());

      switch (lIdx) {
        case 0:
          lModel.setWrap(null);
          break;
        case 1:
          lModel.setWrap(ImageProperty.Wrap.THROUGH);
          break;
        case 2:
          lModel.setWrap(ImageProperty.Wrap.BETWEEN);
          break;
        default:
      }
      ISyntaxElement lElement = lModel.getElement();
      fireRecreateModelRequest(new ISyntaxElement[]{lElement});
    }
    else if ("IMAGE_LAYER_PROPERTY".equals(id)) {
      // 0 selects IMAGE and 1 selects BARCODE. Other indexes leave the layer unchanged, but the
      // model is still recreated.
      int lIdx = Integer.valueOf(value.toString());

      switch (lIdx) {
        case 0:
          lModel.setImageLayer(ImageLayer.IMAGE);
          break;
        case 1:
          lModel.setImageLayer(ImageLayer.BARCODE);
          break;
        default:
      }
      ISyntaxElement lElement = lModel.getElement();
      fireRecreateModelRequest(new ISyntaxElement[]{lElement});
    }
    // call the super method to create the default response for the property (if present).
    super.setPropertyValue(id, value);
    // from here the common post process steps for all properties (refresh display & refresh parent 
    // component)
    lModel.firePropertyChange();
    lModel.fireSetBounds();
  }

  private void applyRotationChange(VectorGraphicObject aModel, Integer aRotation) {
    aModel.setRotation(aRotation);
  }

  /**
   * Apply a change of the horizontal position type.
   *
   * @param aModel      model
   * @param aRelativeX  flag indicating whether this is an absolute or relative mode change.
   */
  private void applyHorizontalPositionTypeChange(VectorGraphicObject aModel, boolean aRelativeX) {
    aModel.setPositionXType(aRelativeX);
    ISyntaxElement aElement = aModel.getElement();
    fireRecreateModelRequest(new ISyntaxElement[]{aElement});
  }

  /**
   * Apply a change of the vertical position type.
   *
   * @param aModel    model
   * @param anAnchor  the new anchor for the vector graphic
   */
  private void applyVerticalPositionTypeChange(VectorGraphicObject aModel, Anchor.Vertical anAnchor) {
    aModel.setVerticalAnchor(anAnchor);
    ISyntaxElement aElement = aModel.getElement();
    fireRecreateModelRequest(new ISyntaxElement[]{aElement});
  }

  /**
   * Apply a change of the fixed property of the vector graphic.
   *
   * @param vectorGraphic  the vector graphic model
   * @param isFixedSize    if true the vector graphic will have a fixed size.
   */
  public void applyFixedPropertyChange(VectorGraphicObject vectorGraphic, boolean isFixedSize) {
    Map<DesignerObject, Rectangle> modelBounds = new HashMap<DesignerObject, Rectangle>();
    List<DesignerEditorPart> relatedParts = findRelatedParts();

    // Scaling is needed only when switching to fixed size with a scale other than 1.0. The
    // children's bounds are captured before scaleChildren changes them.
    if (isFixedSize && vectorGraphic.getScale() != 1.0) {
      // we have to scale the children due to the converting of a variable size to a fixed size element. 
      // Remember all children bounds in a map, because the bounds are modified during scaling.
      for (DesignerEditorPart part : relatedParts) {
        DesignerObject model = (DesignerObject)part.getModel();

        if (model instanceof IVectorGraphicChild) {
          modelBounds.put(model, model.getBounds());
        }
      }
      vectorGraphic.scaleChildren(modelBounds);
    }

    // set the type of the vector graphic and refresh the bounds of the related parts.
    vectorGraphic.setSizeType(isFixedSize);

    // Related parts refresh only after the size type is set, so their bounds reflect the new type.
    for (DesignerEditorPart part : relatedParts) {
      part.refreshBounds();
    }
  }

  /**
   * Apply a position property change.
   *
   * @param aModel      model
   * @param id          property id
   * @param aValue      the new value
   */
  private void applyPositionPropertyChange(VectorGraphicObject aModel, Object id, int aValue) {
    boolean isPosX = "X_POS_PROPERTY".equals(id);
    // Unlike getPosition, this expects getViewPosition() to be non-null.
    int lOldValue = isPosX ? aModel.getViewPosition().getX() : aModel.getViewPosition().getY();
    // The second argument, true, marks a position change. The last one selects x over y.
    SetVectorGraphicsBoundsCommand lCmd = new SetVectorGraphicsBoundsCommand(aModel, true, lOldValue, aValue, isPosX);
    lCmd.execute();
  }

  /**
   * Apply a size property change.
   *
   * @param aModel      model
   * @param id          property id
   * @param aValue      the new value
   */
  private void applySizePropertyChange(VectorGraphicObject aModel, Object id, int aValue) {
    boolean isWidth = "WIDTH_PROPERTY".equals(id);
    Point lSize = aModel.getSize();
    // A model without a size counts its old width or height as 0.
    int lOldValue = lSize == null ? 0 : (isWidth ? lSize.getX() : lSize.getY());
    SetVectorGraphicsBoundsCommand lCmd =
        new SetVectorGraphicsBoundsCommand(aModel, false, lOldValue, aValue, isWidth);
    lCmd.execute();
  }

  /**
   * Depth-first search over the whole part tree below the given parent. It collects every part
   * whose model is a vector graphic child of the given element, matched with equals. It descends
   * into every part, matched or not. If any argument is null, it returns without adding anything.
   */
  protected void findRelatedParts(DesignerEditorPart parent, ISyntaxElement element, List<DesignerEditorPart> result) {
    if ((parent == null) || (result == null) || (element == null)) {
      return;
    }

    List children = parent.getChildren();

    for (Object aChildren : children) {

      if (aChildren instanceof DesignerEditorPart part) {
        DesignerObject lModel = (DesignerObject)part.getModel();

        if (lModel instanceof IVectorGraphicChild) {
          // check, if the part is linked with the vector graphic.
          IVectorGraphicChild lChild = (IVectorGraphicChild)lModel;

          if (element.equals(lChild.getParentVectorGraphicSyntax())) {
            result.add(part);
          }
        }
        // and call find related parts with the child (the child could be a parent for other targets)
        findRelatedParts(part, element, result);
      }
    }
  }
}
