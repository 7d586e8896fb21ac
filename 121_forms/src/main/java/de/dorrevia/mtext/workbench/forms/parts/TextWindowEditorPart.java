package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.property.IReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Edit part for a text window whose children are text chunk parts. With two or more chunks,
 * property ids carry the chunk index so one property sheet can address each chunk.
 */
public class TextWindowEditorPart extends SimpleObjectEditorPart {
  /**
   * Instantiates a new text window editor part.
   *
   * @param aModel the model
   */
  public TextWindowEditorPart(TextWindowObject aModel) {
    super(aModel);
  }

  /**
   * Retrieve the descriptors for this editor part.
   *
   * @return Returns the descriptor.
   */
  public IPropertyDescriptor[] getPropertyDescriptors() {
    List lTextChunks = getChildren();
    List lList = new ArrayList();

    // A single chunk gets unprefixed descriptors. With two or more, each chunk's descriptors are
    // prefixed with its zero-based index, which is the form getPropertyValue and setPropertyValue
    // parse back.
    for (int i = 0; i < lTextChunks.size(); i++) {
      if (lTextChunks.size() < 2) {
        lList.addAll(new TextChunkPropertyDescriptor(null).getList());
      }
      else {
        lList.addAll(new TextChunkPropertyDescriptor(String.valueOf(i)).getList());
      }
    }

    lList.addAll(PropertySourceDescriptors.TextWindow.INSTANCE.getList());
    DesignerObject lModel = (DesignerObject)getModel();

    // This pass covers the window's own descriptors as well as the chunk descriptors.
    for (Object lDescriptor : lList) {
      // Inside a vector graphic, every descriptor is read-only unless the parent graphic has a
      // fixed size.
      if (lModel instanceof IVectorGraphicChild lVectorGraphicChild) {
        boolean lIsFixedSize = lVectorGraphicChild.getParentVectorGraphicSyntax().isFixedSize();

        if (lDescriptor instanceof IReadOnlyPropertyDescriptor lPropertyDescriptor) {
          lPropertyDescriptor.setReadOnly(!lIsFixedSize);
        }
      }

      if ("ID_PROPERTY".equals(((IPropertyDescriptor)lDescriptor).getId())) {
        IIdentifiableSyntax lIdent = (IIdentifiableSyntax)lModel.getElement();
        setPropertyDescriptorValidator((IPropertyDescriptor)lDescriptor, new IdPropertyValidator(lIdent));
      }
    }

    return (IPropertyDescriptor[])lList.toArray(new IPropertyDescriptor[0]);
  }

  protected PropertySourceDescriptors getPropertySourceDescriptors() {
    return PropertySourceDescriptors.TextWindow.INSTANCE;
  }

  /**
   * Create the figure for the model .
   *
   * @return figure
   */
  protected IFigure createFigure() {
    // return a rectangle that has no outline
    RoundedRectangle lFigure = new RoundedRectangle() {
      protected void outlineShape(org.eclipse.draw2d.Graphics graphics) {
        // nothing to do
      }

      /**
       * Render all children.
       *
       * @param graphics
       */
      protected void paintChildren(Graphics graphics) {
        List c = getChildren();
        // The shared singleton is reused as scratch space: getClip writes the current clip into
        // it, so no rectangle is allocated per child.
        Rectangle clip = Rectangle.SINGLETON;
        // Transparency is set once for all children and restored in finally, even when a child's
        // paint throws.
        int lVal = setTransparency(graphics);

        try {
          for (int i = 0; i < c.size(); i++) {
            IFigure child = (IFigure)c.get(i);

            if (child.isVisible() && child.intersects(graphics.getClip(clip))) {
              child.paint(graphics);
              // Restores the graphics state after each child, so state one child changes does not
              // carry over to the next.
              graphics.restoreState();
            }
          }
        }
        finally {
          restoreTransparency(graphics, lVal);
        }
      }

      /**
       * @see IFigure#getBounds()
       */
      public Rectangle getBounds() {
        // Works on a copy so the widening below does not change the figure's stored bounds. Only
        // the width is widened; the height stays as laid out.
        Rectangle lRect = super.getBounds().getCopy();

        // check, if one of the children exceeds the width of the figure. If it does, use the width of the child
        // instead of the default width.
        for (Object lChild : getChildren()) {
          Rectangle lChildBounds = ((IFigure)lChild).getBounds();

          if (lChildBounds.width > lRect.width) {
            lRect.width = lChildBounds.width;
          }
        }

        return lRect;
      }
    };

    lFigure.setLayoutManager(new XYLayout());
    lFigure.setFill(false);
    return lFigure;
  }

  /**
   * Refresh the bounds of this editor .
   */
  protected void refreshBounds() {
    List lChunks = getChildren();

    Rectangle lRectangle = getBounds();
    // increase the bounds by one point.
    lRectangle.width += 1;
    lRectangle.height += 1;
    ((GraphicalEditPart)getParent()).setLayoutConstraint(this, getFigure(), lRectangle);

    // Chunks are repositioned only after the window's new constraint is set on the parent.
    for (int i = 0; i < lChunks.size(); i++) {
      TextChunkEditorPart lPart = (TextChunkEditorPart)lChunks.get(i);
      lPart.refreshPosition();
    }
  }

  /**
   * Returns the bounds used for the elements of the text window.
   *
   * @return the bounds of the text window in screen coordinates.
   */
  Rectangle getBounds() {
    TextWindowObject lTextWindow = (TextWindowObject)getModel();
    Rectangle lRect = TextWindowObject.getBoundingBox(lTextWindow.getBounds(), lTextWindow.getRotation(), lTextWindow.getTspShift());
    DesignerXYLayoutPolicy.modelToScreen(lRect);
    checkGroupTranslation(lRect);
    List lChunks = getChildren();

    if (lChunks.size() > 0) {
      // if there are children, initialize the returned rect with a size of 0/0, the size is taken from the children.
      lRect = new Rectangle(lRect.x, lRect.y, 0, 0);
    }

    for (Object lChunk : lChunks) {
      TextChunkEditorPart lPart = (TextChunkEditorPart)lChunk;
      Rectangle lPartBounds = lPart.getBounds();

      if (lRect.width < lPartBounds.width) {
        lRect.width = lPartBounds.width;
      }

      if (lRect.height < lPartBounds.height) {
        lRect.height = lPartBounds.height;
      }
    }

    return lRect;
  }

  /**
   * Refresh the visual properties .
   */
  protected void refreshVisualProperties() {
    super.refreshVisualProperties();
    List lChunks = getChildren();

    for (int i = 0; i < lChunks.size(); i++) {
      TextChunkEditorPart lPart = (TextChunkEditorPart)lChunks.get(i);
      lPart.refreshVisualProperties();
    }
  }

  /**
   * Find the chunk for the given id. If the id is null, the method returns the first child.
   *
   * @param aCatId id
   * @return the chunk or null
   */
  private TextChunkEditorPart findChunk(String aCatId) {
    TextChunkEditorPart lResult = null;
    List lChunks = getChildren();

    if (aCatId == null) {
      if (lChunks.size() > 0) {
        lResult = (TextChunkEditorPart)lChunks.get(0);
      }
    }
    else {
      try {
        int lId = Integer.parseInt(aCatId);
        lResult = (TextChunkEditorPart)lChunks.get(lId);
      }
      catch (NumberFormatException ex) {
        CommonPlugin.logError(TextWindowEditorPart.class, "Unable to find proper text chunk. Invalid text chunk id.", ex);
        lResult = null;
      }
      catch (IndexOutOfBoundsException ex) {
        CommonPlugin.logError(TextWindowEditorPart.class, "Unable to find proper text chunk. Invalid text chunk id.", ex);
        lResult = null;
      }
    }

    return lResult;
  }

  /**
   * Retrieve the values for the attributes of this editor .
   *
   * @param id name of the property to retrieve
   * @return result
   */
  public Object getPropertyValue(Object id) {
    Object lResult = null;
    if ("ID_PROPERTY".equals(id)) {
      IIdentifiableSyntax lIdent = (IIdentifiableSyntax)((DesignerObject)getModel()).getElement();
      // An absent id becomes "", so the superclass is not consulted for this property.
      String lId = lIdent.getId(false);
      lResult = lId == null ? "" : lId;
    }
    else {
      // property id's are either prefixed with a category id (if there are more than 1 chunk) or without a prefix (if
      // there is only one chunk).
      Pattern lPattern = Pattern.compile("[0-9]+");
      Matcher lMatcher = lPattern.matcher((String)id);
      boolean lFound = lMatcher.find();

      if (lFound) {
        int lStart = lMatcher.start();
        int lEnd = lMatcher.end();
        String lCatId = ((String)id).substring(lStart, lEnd);
        String lPropertyName = ((String)id).substring(lEnd);
        TextChunkEditorPart lTextChunk = findChunk(lCatId);

        if (lTextChunk != null) {
          lResult = lTextChunk.getPropertyValue(lPropertyName);
        }
      }
      else {
        TextChunkEditorPart lTextChunk = findChunk(null);

        if (lTextChunk != null) {
          lResult = lTextChunk.getPropertyValue(id);
        }
      }
    }

    // A property the chunk does not answer, or that has no chunk, falls back to the window's own
    // properties.
    if (lResult == null) {
      lResult = super.getPropertyValue(id);
    }

    return lResult;
  }

  /**
   * Set the size for all chunks at once.
   *
   * @param aValue value to set .
   */
  private void setFontSize(double aValue) {
    List lChunks = getChildren();

    for (int i = 0; i < lChunks.size(); i++) {
      TextChunkEditorPart lPart = (TextChunkEditorPart)lChunks.get(i);
      TextChunkObject lModel = (TextChunkObject)lPart.getModel();
      FontInformation lFontInfo = lModel.getFont();
      lFontInfo.setPointSize(aValue);
      lPart.setPropertyValue("FONT_PROPERTY", lFontInfo);
    }
  }

  /**
   * Set the chunk value property value.
   *
   * @param aTextChunk text chunk which receives the value
   * @param id         id of the property
   * @param value      value to write
   */
  private void setChunkPropertyValue(TextChunkEditorPart aTextChunk, Object id, Object value) {
    if (aTextChunk != null) {
      if ("FONT_PROPERTY".equals(id)) {
        // check, if size can be changed.
        TextChunkObject lTextChunk = (TextChunkObject)aTextChunk.getModel();

        // A font change is applied only when the parent vector graphic has a fixed size. Otherwise
        // the value is not written.
        if (lTextChunk.getParentVectorGraphicSyntax().isFixedSize()) {
          FontInformation lOldFontInfo = lTextChunk.getFont();
          FontInformation lNewFontInformation = (FontInformation)value;
          double lNewFontSize = lNewFontInformation.getPointSize();

          // The point size is shared by all chunks, so a size change goes to every chunk first.
          // The edited chunk then receives its full new font information last.
          if (lOldFontInfo.getPointSize() != ((FontInformation)value).getPointSize()) {
            // adjust font size.
            setFontSize(lNewFontSize);
          }

          // apply the new font information
          aTextChunk.setPropertyValue(id, value);
        }
      }
      else {
        aTextChunk.setPropertyValue(id, value);
      }
    }
  }

  /**
   * Set the values for the editor's attributes to the given value.
   *
   * @param id    name of the property to set
   * @param value value to set
   */
  public void setPropertyValue(Object id, Object value) {
    if ("ID_PROPERTY".equals(id)) {
      SetIdCommand lCmd = new SetIdCommand(getModel(), (String)value, getGuidelineHandler());
      lCmd.execute();
    }
    else {
      // property id's are either prefixed with a category id (if there are more than 1 chunk) or without a prefix (if
      // there is only one chunk).
      Pattern lPattern = Pattern.compile("[0-9]+");
      Matcher lMatcher = lPattern.matcher((String)id);
      boolean lFound = lMatcher.find();

      if (lFound) {
        int lStart = lMatcher.start();
        int lEnd = lMatcher.end();
        String lCatId = ((String)id).substring(lStart, lEnd);
        String lPropertyName = ((String)id).substring(lEnd);
        TextChunkEditorPart lTextChunk = findChunk(lCatId);
        setChunkPropertyValue(lTextChunk, lPropertyName, value);
      }
      else {
        // get the only element of the list
        TextChunkEditorPart lTextChunk = findChunk(null);
        setChunkPropertyValue(lTextChunk, id, value);
      }
    }
  }

  /**
   * Handle the request that is performed when the object is double clicked by the user. Unless the control key is pressed,
   * the text of the window is edited and the result is applied to the text property.
   *
   * @param req the request
   */
  public void performRequest(Request req) {
    super.performRequest(req);

    if (org.eclipse.gef.RequestConstants.REQ_OPEN.equals(req.getType())) {
      if ((req instanceof SelectionRequest) && ((SelectionRequest)req).isControlKeyPressed()) {
        // nothing to do while the control key is pressed
      }
      else {
        // let the user edit the text.
        AutoCompleteTextPropertyValue lVal = ((TextWindowObject)getModel()).editText();

        // A null result leaves the text property unchanged.
        if (lVal != null) {
          setPropertyValue("TEXT_PROPERTY", lVal);
        }
      }
    }
  }
}
