package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.device.java2d.Graphics2DDevice;
import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.editor.model.FormFieldImageData;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedButton;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedCheckbox;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedCombobox;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedRadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedTextfield;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;

/**
 * Represents a group of all forms which start with the same named field in their attribute mapping
 */
public class FormFieldContentView extends ImageContentView implements Renderable
{
  //
  // Constructors
  //

  /**
   * @param image The image which should be rendered
   */
  protected FormFieldContentView(ImageInfo image)
  {
    super(image);
  }

  /**
   * @param image The image which should be rendered
   * @param handler The handler to use for editing form fields. May be <code>null</code>
   */
  protected FormFieldContentView(ImageInfo image, InteractiveFieldHandler handler)
  {
    super(image);
    mHandler = handler;
  }

  //
  // Implementation of interface Transformable
  //

  /**
   * @see Transform#transform(Matrix2DHfloat)
   */
  public void transform(Geometry.Matrix2DHfloat matrix)
  {

  }

  //
  // Implementation of Renderable methods
  //

  /**
   * @see Renderable#positionChanged(Device, int, int)
   */
  public void positionChanged(Device device, int x, int y)
  {
    // The image data must be a FormFieldImageData; any other type throws ClassCastException.
    FormFieldImageData imageData = (FormFieldImageData)mImage.getImageData();
    FormFieldGroup formFieldGroup = imageData.getFormFieldGroup();
    List<FormComponent> fields = formFieldGroup.getFormFieldComponents();
    // Edit mode needs three things: a screen device (not a printer), a Graphics2DDevice, and a
    // handler. If any is missing, this method does nothing.
    boolean editMode = !device.isPrinter() && (device instanceof Graphics2DDevice) && (mHandler != null);

    if (editMode)
    {
      // The parent device is assigned before any component is placed, so the components are
      // positioned on this device.
      mHandler.assignParent((Graphics2DDevice)device);

      for (FormComponent c : fields)
      {
        JComponent comp = mHandler.get(c);
        if (comp != null)
        {
          // The view origin and the field offset are both added in twips, then converted once. For
          // example, x=1440 and getX()=720 convert 2160 twips.
          int tx = device.twipsToDeviceXInt(x + (int)c.getX());
          int ty = device.twipsToDeviceYInt(y + (int)c.getY());
          Dimension dim = c.getSize();
          // The Dif conversions are used for extents and the plain ones for positions, so the size
          // gets no origin offset.
          int width = device.twipsToDeviceXDifInt((int)dim.getWidth());
          int height = device.twipsToDeviceYDifInt((int)dim.getHeight());

          mHandler.setComponentLocation(comp, tx, ty, width, height, device.getZoom());
        }
      }
    }
  }

  /**
   * @see Renderable#render(Device, Rectangle, int, int, boolean)
   */
  public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
  {

    // The clip is set before drawing and is not restored by this method.
    device.setClipRect(clipRect.getLeft(), clipRect.getTop(), clipRect.getWidth(), clipRect.getHeight());

    FormFieldImageData imageData = (FormFieldImageData)mImage.getImageData();
    FormFieldGroup formFieldGroup = imageData.getFormFieldGroup();
    List<FormComponent> fields = formFieldGroup.getFormFieldComponents();
    boolean editMode = !device.isPrinter() && (device instanceof Graphics2DDevice) && (mHandler != null);

    if (editMode)
    {
      mHandler.assignParent((Graphics2DDevice)device);
    }

    for (FormComponent c : fields)
    {
      // In edit mode, a field that has a Swing component is positioned rather than drawn. A field
      // without one falls through to the static renderers below. Outside edit mode, every field is
      // drawn. A field type not matched by any branch is neither drawn nor positioned.
      JComponent comp = editMode ? mHandler.get(c) : null;
      if (comp != null)
      {
        int tx = device.twipsToDeviceXInt(x + (int)c.getX());
        int ty = device.twipsToDeviceYInt(y + (int)c.getY());
        Dimension dim = c.getSize();
        int width = device.twipsToDeviceXDifInt((int)dim.getWidth());
        int height = device.twipsToDeviceYDifInt((int)dim.getHeight());

        // A non-null result is a device-space rectangle. It is converted back to twips before the
        // repaint call, so the old and new component areas are refreshed.
        Rectangle update = mHandler.setComponentLocation(comp, tx, ty, width, height, device.getZoom());
        if(update != null)
        {
          int updateX = device.deviceToTwipsX(update.getLeft());
          int updateY = device.deviceToTwipsY(update.getTop());
          int updateWidth  = device.deviceToTwipsXDif(update.getWidth());
          int updateHeight = device.deviceToTwipsYDif(update.getHeight());
          device.repaint(updateX, updateY, updateWidth, updateHeight);
        }
      }
      else if (c instanceof Checkbox)
      {
        RenderedCheckbox img = new RenderedCheckbox(
            (Checkbox)c, imageData.getFontManager(), x, y, true, true);

        img.draw(device);
      }
      else if (c instanceof Textfield)
      {
        RenderedTextfield img = new RenderedTextfield(
            (Textfield)c, imageData.getFontManager(), x, y, true, true);

        img.draw(device);
      }
      else if (c instanceof RadioButton)
      {
        RenderedRadioButton img = new RenderedRadioButton(
            formFieldGroup, (RadioButton)c, imageData.getFontManager(), x, y, true, true);

        // Only the radio-button renderer receives the whole group as well as the field.
        img.draw(device);
      }
      else if (c instanceof Combobox)
      {
        RenderedCombobox img = new RenderedCombobox(
            (Combobox)c, imageData.getFontManager(), x, y, true, true, false);

        img.draw(device);
      }
      else if (c instanceof Button)
      {
        RenderedButton img = new RenderedButton(
            (Button)c, imageData.getFontManager(), x, y, true, true);

        img.draw(device);
      }
      else if (c instanceof FormSignature)
      {
        RenderedSignature img = new RenderedSignature(
            (FormSignature)c, imageData.getFontManager(), x, y, true, true);

        img.draw(device);
      }
    }
  }

  /**
   * @see Renderable#reformat(FormattedState)
   */
  public void reformat(FormattedState state)
  {
    if(mHandler != null)
    {
      FormFieldImageData imageData = (FormFieldImageData)mImage.getImageData();
      List<FormComponent> fields = imageData.getFormFieldGroup().getFormFieldComponents();
      // Swing components are rebuilt here only when a handler is set. render and positionChanged
      // then look them up through mHandler.get.
      mHandler.createSwingComponents(fields);
    }
  }

  /**
   * @see Renderable#renderBackground(Device, Rectangle, int, int, boolean, boolean)
   */
  public void renderBackground(Device device, Rectangle rect, int x, int y, boolean selected, boolean showInvisible)
  {
    // nothing to render
  }

  /**
   * @see Renderable#getLayer()
   */
  public Layer getLayer()
  {
    return Layer.TEXT;
  }

  /**
   * @return The currently used field handler or <code>null</code> if none is set
   */
  InteractiveFieldHandler getHandler()
  {
    return mHandler;
  }

  /**
   * @param handler The new field handler to use or <code>null</code> if no field editing shall be done
   */
  void setHandler(InteractiveFieldHandler handler)
  {
    mHandler = handler;
  }

  /**
   * Return the bounding box of a form field if the component is really
   * a part of the FormFieldContentView. Used to check, if some click will
   * activate a form field.
   * 
   * @param x the absolute X-position (absolute means with respect to the parent element)
   * @param y the absolute Y-position
   * @param c the FormComponent, defining the offset of the field in relation to the element
   * @return the absolute bounding rectangle in twips when the field exists, otherwise <code>null</code>
   */
  public de.dorrevia.mtext.editor.device.Rectangle getFormFieldBounds(int x, int y, FormComponent c)
  {
    FormFieldImageData imageData = (FormFieldImageData)mImage.getImageData();
    FormFieldGroup formFieldGroup = imageData.getFormFieldGroup();
    List<FormComponent> fields = formFieldGroup.getFormFieldComponents();

    for (FormComponent c2 : fields)
    {
      // Matching uses identity, so an equal but distinct FormComponent yields null.
      if (c2 == c)
      {
        Dimension size = c2.getSize();

        // The result stays in twips and the size is not converted. The fraction is dropped after
        // adding x. For example, x=100 and getX()=50.7 give 150.
        return new de.dorrevia.mtext.editor.device.Rectangle((int)(x + c2.getX()), (int)(y + c2.getY()),
            size.width, size.height);
      }
    }

    return null;
  }

  //
  // Data members
  //
  
  private InteractiveFieldHandler mHandler;
}
