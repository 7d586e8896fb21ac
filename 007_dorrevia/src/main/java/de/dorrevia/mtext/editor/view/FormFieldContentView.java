/*
 * Draws one form field group from image data, either by placing live Swing components over a
 * screen device or by painting each field as a static image. Live components need a handler, a
 * device that is a Graphics2DDevice and not a printer. In that case reformat has the handler
 * create the components, and positionChanged and render move them into place by converting twip
 * positions to device pixels. Any field without a live component is drawn in render by the
 * Rendered class that matches its type.
 */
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
 * Contains the view for a single form field group.
 */
public class FormFieldContentView extends ImageContentView implements Renderable
{
   /**
    *  Handler providing Swing component used in a view.
    */
   private InteractiveFieldHandler mHandler;
   
   /**
    * With no handler, render always paints static images and reformat does nothing until
    * setHandler supplies one.
    */
   protected FormFieldContentView(ImageInfo image)
   {
      super(image);
   }

   protected FormFieldContentView(ImageInfo image, InteractiveFieldHandler handler)
   {
      super(image);
      mHandler = handler;
   }
   
   /**
    * The matrix is ignored. Field placement comes only from each component's own offset plus the
    * origin passed to positionChanged and render.
    */
   @Override
   public void transform(Geometry.Matrix2DHfloat matrix)
   {
   }


   @Override
   public void positionChanged(Device device, int x, int y)
   {
      FormFieldImageData imageData = (FormFieldImageData)mImage.getImageData();
      FormFieldGroup formFieldGroup = imageData.getFormFieldGroup();
      List<FormComponent> fields = formFieldGroup.getFormFieldComponents();
      
      // Live Swing components are used only on screen devices of type Graphics2DDevice. Printers
      // and other devices fall back to static drawing.
      boolean editMode = !device.isPrinter() && device instanceof Graphics2DDevice && mHandler != null;
      if (editMode)
      {
         // The handler is bound to the current device before any component is looked up or moved.
         mHandler.assignParent((Graphics2DDevice)device);

         for( FormComponent component : fields)
         {
            JComponent swingComponent = mHandler.get(component);
            if (swingComponent != null)
            {
               // The field's twip offset is added to the view origin before conversion. For
               // example, x=1440 and a field at 720 give 2160 twips, which is then converted to a
               // device position. Width and height use the Dif conversions because they are
               // extents, not positions.
               int deviceX = device.twipsToDeviceXInt(x + (int)component.getX());
               int deviceY = device.twipsToDeviceYInt(y + (int)component.getY());
               Dimension size = component.getSize();
               int deviceWidth = device.twipsToDeviceXDifInt((int)size.getWidth());
               int deviceHeight = device.twipsToDeviceYDifInt((int)size.getHeight());
               mHandler.setComponentLocation(swingComponent, deviceX, deviceY, deviceWidth, deviceHeight, device.getZoom());
            }
         }
      }      
   }   
   
   /**
    * Renders the form field components.
    */
   @Override
   public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
   {
      // Every field drawn below, static or live, is clipped to the area being repainted.
      device.setClipRect(clipRect.getLeft(), clipRect.getTop(), clipRect.getWidth(), clipRect.getHeight());

      FormFieldImageData imageData = (FormFieldImageData)mImage.getImageData();
      FormFieldGroup formFieldGroup = imageData.getFormFieldGroup();
      List<FormComponent> fields = formFieldGroup.getFormFieldComponents();
      
      boolean editMode = !device.isPrinter() && device instanceof Graphics2DDevice && mHandler != null;
      if (editMode)
         mHandler.assignParent((Graphics2DDevice)device);

      for( FormComponent component : fields)
      {
         // Outside edit mode no lookup is made, so every field goes through the static drawing
         // below.
         JComponent swingComponent = editMode ? mHandler.get(component) : null;
         if (swingComponent != null)
         {
            int deviceX = device.twipsToDeviceXInt(x + (int)component.getX());
            int deviceY = device.twipsToDeviceYInt(y + (int)component.getY());
            Dimension size = component.getSize();
            int deviceWidth = device.twipsToDeviceXDifInt((int)size.getWidth());
            int deviceHeight = device.twipsToDeviceYDifInt((int)size.getHeight());
            Rectangle update = mHandler.setComponentLocation(swingComponent, deviceX, deviceY, deviceWidth, 
                  deviceHeight, device.getZoom());
            // The rectangle returned by the handler is in device units. It is converted back to
            // twips because repaint is called here with twip values.
            if (update != null)
            {
               int updateX = device.deviceToTwipsX(update.getLeft());
               int updateY = device.deviceToTwipsY(update.getTop());
               int updateWidth = device.deviceToTwipsXDif(update.getWidth());
               int updateHeight = device.deviceToTwipsYDif(update.getHeight());
               device.repaint(updateX, updateY, updateWidth, updateHeight);
            }
            // A field shown as a live component is skipped here so it is not also painted as a
            // static image underneath.
            continue;
         }
         
         // Fields are dispatched by type. A component matching none of these types is not drawn.
         if (component instanceof Checkbox)
         {
            RenderedCheckbox img = new RenderedCheckbox((Checkbox)component, imageData.getFontManager(), 
                  x, y, true, true);
            img.draw(device);
         }
         else
         if (component instanceof Textfield)
         {
            RenderedTextfield img = new RenderedTextfield((Textfield)component, imageData.getFontManager(), 
                  x, y, true, true);
            img.draw(device); 
         }
         else
         if (component instanceof RadioButton)
         {
            // Radio buttons are the only type that is also given the whole group.
            RenderedRadioButton img = new RenderedRadioButton(formFieldGroup, (RadioButton)component, 
                  imageData.getFontManager(), x, y, true, true);
            img.draw(device);
         }
         else
         if (component instanceof Combobox)
         {
            RenderedCombobox img = new RenderedCombobox((Combobox)component, 
                  imageData.getFontManager(), x, y, true, true, false);
            img.draw(device);
         }
         else
         if (component instanceof Button)
         {
            RenderedButton img = new RenderedButton((Button)component, 
                  imageData.getFontManager(), x, y, true, true);
            img.draw(device);
         }
         else
         if (component instanceof FormSignature)
         {
            RenderedSignature img = new RenderedSignature((FormSignature)component, 
                  imageData.getFontManager(), x, y, true, true);
            img.draw(device);
         }
      }
   }

   @Override
   public void reformat(FormattedState state)
   {
      // Without a handler there are no Swing components to create, so reformatting leaves
      // everything as is.
      if (mHandler != null)
      {
         FormFieldImageData imageData = (FormFieldImageData)mImage.getImageData();
         List<FormComponent> fields = imageData.getFormFieldGroup().getFormFieldComponents();
         mHandler.createSwingComponents(fields);
      }
   }

   @Override
   public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable)
   {
   }

   @Override
   public Layer getLayer()
   {
      // The group is drawn on the text layer.
      return Layer.TEXT;
   }
   
   InteractiveFieldHandler getHandler()
   {
      return mHandler;
   }
   
   void setHandler(InteractiveFieldHandler handler)
   {
      mHandler = handler;
   }


   /**
    * Finds c by identity within this group and returns null if it is not part of the group. The
    * position is the given origin plus the field offset, and the size comes straight from getSize,
    * both in the twip units used in render.
    */
   public Rectangle getFormFieldBounds(int x, int y, FormComponent c)
   {
      FormFieldImageData imageData = (FormFieldImageData)mImage.getImageData();
      FormFieldGroup formFieldGroup = imageData.getFormFieldGroup();
      List<FormComponent> fields = formFieldGroup.getFormFieldComponents();
      
      for (FormComponent component : fields)
      {
         if (component == c)
         {
            Dimension size = component.getSize();
            // Fractional coordinates are truncated by the int casts, so a field at 100.7 twips is
            // placed at 100 plus the origin.
            return new Rectangle((int)(x+c.getX()), (int)(y+c.getY()), size.width, size.height);
         }
      }
      
      return null;
   }   
}
