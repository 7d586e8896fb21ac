/*
 * Wraps a BitmapImageSyntax element, reached through getElement, as a form model object whose
 * accessors read and write its geometry, file name, frame, rotation and layout properties. Some
 * setters notify listeners through fireSetBounds and firePropertyChange. A file name starting with
 * "barcode:" marks an inline barcode. In that case getBounds, setBounds, getOriginalImageSize and
 * getImage work from a BarcodeSyntax with the matching id, found by searching the element's syntax
 * tree, instead of an image file. Other names are loaded through BitmapImageData, whose resolver
 * provider supplies this object's image path resolver and the current project's folder as base.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.BitmapImageResolverProvider;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapImageSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.parts.UrlBitmapEditorPart;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * Bitmap based on a URL.
 */
public class UrlBitmapObject extends AbstractBitmapObject
{
   /**
    * Each BitmapImageData built in getOriginalImageSize and getImage gets this provider. The
    * resolver and base are therefore looked up on this object at load time, not when the provider
    * is created.
    */
   private BitmapImageResolverProvider mBitmapImageResolverProvider = new BitmapImageResolverProvider()
   {
      public BitmapImageResolver getBitmapResolver()
      {
         return UrlBitmapObject.this.getImagePathResolver();
      }

      public FolderName getBase()
      {
         IProject project = UrlBitmapObject.this.getCurrentProject();
         if (project != null) {
            return FolderName.fromProjectName(project.getName(), true);
         }
         // With no current project there is no base folder, and the provider reports null.
         return null;
      }
   };

   public UrlBitmapObject()
   {
      this(null);
   }

   UrlBitmapObject(BitmapImageSyntax syntax)
   {
      super(syntax);
   }

   /**
    * Supplies an empty BitmapImageSyntax as the default element for a new object.
    */
   ISyntaxElement createDefaultData()
   {
      return new BitmapImageSyntax();
   }

   /**
    * Returns true only when the stored width and height are both -1. If only one of them is -1,
    * the result is false.
    */
   public boolean isFixedSize()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      Rectangle bounds = bitmap.getBounds();
      if (bounds.getWidth() == -1 && bounds.getHeight() == -1) {
         return true;
      }
      return false;
   }

   public org.eclipse.draw2d.geometry.Rectangle getBounds()
   {
      org.eclipse.draw2d.geometry.Rectangle urlBitmapBounds = super.getBounds();
      // For an inline barcode, the size comes from the barcode and the location from the bitmap.
      // For example, a bitmap at (100,200) with a 300x80 barcode yields (100,200,300,80). Each
      // getBarcodeObject call repeats the tree search and wraps the result in a new BarcodeObject.
      if (getBarcodeObject() != null) {
         org.eclipse.draw2d.geometry.Rectangle barcodeBounds = getBarcodeObject().getBounds();
         barcodeBounds.setLocation(urlBitmapBounds.getLocation());
         return barcodeBounds;
      }
      else {
         return urlBitmapBounds;
      }
   }

   /**
    * The width and height of position become x and y. A null size clears the stored size, while a
    * null position leaves the stored position as it was.
    */
   public void setBounds(Dimension position, Dimension size)
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();

      if (size != null) {
         bitmap.setSize(new de.dorrevia.mtext.editor.device.Point(size.width, size.height));
      }
      else {
         bitmap.setSize(null);
      }
      if (position != null) {
         bitmap.setPosition(new de.dorrevia.mtext.editor.device.Point(position.width, position.height));
      }
      fireSetBounds();
   }

   /**
    * When the position is relative, the stored location moves by the distance the view position
    * moved. For example, view position (50,50), stored top-left (10,20) and new location (70,40)
    * give a location of (30,10). That location is written back into the caller's rectangle, and
    * the view position becomes (70,40). Otherwise the rectangle is used as given.
    */
   public void setBounds(org.eclipse.draw2d.geometry.Rectangle bounds)
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();

      de.dorrevia.mtext.editor.device.Point newPosition =
         new de.dorrevia.mtext.editor.device.Point(bounds.getLocation().x, bounds.getLocation().y);
      // This must be read before setViewPosition overwrites it, because the shift above is
      // measured from the previous view position.
      de.dorrevia.mtext.editor.device.Point originalPosition = bitmap.getViewPosition();
      if (bitmap.isPositionRelative()) {
         de.dorrevia.mtext.editor.device.Rectangle currentBounds = bitmap.getBounds();
         // With no stored bounds, the shift starts from the origin.
         de.dorrevia.mtext.editor.device.Point current = currentBounds == null ? new de.dorrevia.mtext.editor.device.Point(0, 0)
            : new de.dorrevia.mtext.editor.device.Point(currentBounds.getLeft(), currentBounds.getTop());

         bounds.setLocation(
            newPosition.getX() - originalPosition.getX() + current.getX(),
            newPosition.getY() - originalPosition.getY() + current.getY());
         bitmap.setViewPosition(newPosition);
      }
      else {
         bitmap.setViewPosition(new de.dorrevia.mtext.editor.device.Point(newPosition.getX(), newPosition.getY()));
      }
      // For an inline barcode, the barcode takes the full rectangle and the bitmap keeps only the
      // position. Otherwise the bitmap stores the whole rectangle.
      if (getBarcodeObject() != null) {
         getBarcodeObject().setBounds(bounds);
         bitmap.setPosition(new de.dorrevia.mtext.editor.device.Point(bounds.x, bounds.y));
      }
      else {
         bitmap.setBounds(createDeviceRectangle(bounds.x, bounds.y, bounds.width, bounds.height));
      }
      fireSetBounds();
   }

   public String getFilename()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap.getFileName();
   }

   public void setFilename(String filename)
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      bitmap.setFileName(filename);
      // Switching to an inline barcode clears any stored size, so that getBounds takes the size
      // from the barcode.
      if (isInlineBarcode(filename)) {
         bitmap.setSize(null);
      }
      updateFile();
   }

   /**
    * Fires the bounds event first, then the property event.
    */
   public void updateFile()
   {
      fireSetBounds();
      firePropertyChange();
   }

   public boolean isFrame()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap.isBordered();
   }

   /**
    * The frame flag is stored as the element's bordered flag, and listeners are notified.
    */
   public void setFrame(boolean value)
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      bitmap.setBordered(value);
      firePropertyChange();
   }

   public String getDisplayName()
   {
      return Messages.getString("BitmapObject.DISPLAY_NAME");
   }

   /**
    * Sources are tried in order: barcode image data, then file metadata in twips, then a default
    * one-inch square in twips. For barcodes, any rotation other than 0 or 180 swaps the sides, so
    * 400x100 at rotation 90 gives 100x400. A barcode without image data falls through, and its
    * name is handed to BitmapImageData like a file name.
    */
   protected Dimension getOriginalImageSize()
   {
      String filename = getFilename();
      BarcodeObject barcode = getBarcodeObject();
      if (barcode != null) {
         BarcodeImageData imageData = barcode.getImageData();
         if (imageData != null) {
            int rotation = getRotation();
            if (rotation == 0 || rotation == 180) {
               return new Dimension(imageData.getWidth(), imageData.getHeight());
            }
            return new Dimension(imageData.getHeight(), imageData.getWidth());
         }
      }
      try {
         BitmapImageData bitmapData = new BitmapImageData(filename);
         bitmapData.setResolverProvider(mBitmapImageResolverProvider);

         BitmapImageMetadata metadata = bitmapData.getImageMetadata();
         if (metadata != null) {
            return new Dimension(metadata.getWidthInTwips(), metadata.getHeightInTwips());
         }
      }
      catch (RuntimeException ex) {
         // A runtime failure while loading is logged with the file name, and the default size is
         // used instead of the exception propagating.
         CommonPlugin.logError(UrlBitmapEditorPart.class, "Invalid image name: \"" + filename + "\"", ex);
      }

      return new Dimension(Constants.inchToTwipsI(1.0), Constants.inchToTwipsI(1.0));
   }

   public BarcodeObject getBarcodeObject()
   {
      String filename = getFilename();
      if (filename.startsWith("barcode:")) {
         String id = getBarcodeId(filename);
         return findBarcodeById(id);
      }

      return null;
   }

   /**
    * The search starts at the root of the element's tree, so a barcode anywhere in the same
    * document can be matched. A new wrapper is created on every successful lookup.
    */
   private BarcodeObject findBarcodeById(String id)
   {
      BarcodeSyntax barcodeSyntax = findBarcodeSyntaxById(getElement().getRoot(), id);
      if (barcodeSyntax != null) {
         return new BarcodeObject(barcodeSyntax);
      }

      return null;
   }

   /**
    * This is a depth-first search that checks the node before its children, in child order. It
    * returns the first match, or null for a null root or id or no match.
    */
   private BarcodeSyntax findBarcodeSyntaxById(ISyntaxElement root, String id)
   {
      if (root == null || id == null) {
         return null;
      }
      if (root instanceof BarcodeSyntax) {
         if (id.equals(((BarcodeSyntax)root).getId(false))) {
            return (BarcodeSyntax)root;
         }
      }
      // Children are searched in order, and the first subtree with a match ends the search.
      for (int i = 0; i < root.getChildCount(); ++i) {
         BarcodeSyntax result = findBarcodeSyntaxById(root.getChild(i), id);
         if (result != null) {
            return result;
         }
      }
      return null;
   }

   /**
    * Inline barcodes return the barcode's picture, or null when no barcode has that id. Files are
    * rendered at getPixelSize. The result is null when rendering yields nothing or a runtime
    * exception is logged.
    */
   public BufferedImage getImage()
   {
      String filename = getFilename();
      if (isInlineBarcode(filename)) {
         String id = getBarcodeId(filename);
         BarcodeObject barcode = findBarcodeById(id);
         return barcode == null ? null : barcode.getImage();
      }

      try {
         BitmapImageData bitmapData = new BitmapImageData(filename);
         bitmapData.setResolverProvider(mBitmapImageResolverProvider);

         Dimension pixelSize = getPixelSize();
         RenderedImage renderedImage = bitmapData.getImage(pixelSize.width, pixelSize.height);
         if (renderedImage == null) {
            return null;
         }

         // copyData(null) allocates a new raster holding the pixels, so the returned BufferedImage
         // does not share the rendered image's raster.
         WritableRaster raster = renderedImage.copyData(null);
         ColorModel colorModel = renderedImage.getColorModel();
         return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
      }
      catch (RuntimeException ex) {
         CommonPlugin.logError(UrlBitmapEditorPart.class, "Invalid image name: \"" + filename + "\"", ex);
         return null;
      }
   }

   private boolean isInlineBarcode(String filename)
   {
      return filename.startsWith("barcode:");
   }

   /**
    * The document resolves inline barcodes only as "barcode://" + id, so any other name has no id.
    */
   private String getBarcodeId(String filename)
   {
      return filename.startsWith("barcode://") ? filename.substring("barcode://".length()) : null;
   }

   /**
    * A missing rotation reads as 0.
    */
   public Integer getRotation()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      Integer rotation = bitmap.getRotation();
      if (rotation == null) {
         return 0;
      }
      return rotation;
   }

   public void setRotation(Integer rotation)
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      // Zero is stored as null, so the element carries no rotation for the unrotated case, and
      // getRotation maps it back to 0.
      if (rotation == 0) {
         rotation = null;
      }
      bitmap.setRotation(rotation);
      firePropertyChange();
   }

   /**
    * Unlike setFrame and setRotation, this setter and the layout setters below fire no change
    * event.
    */
   public void setAnchorX(Anchor.Horizontal value)
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      bitmap.setAnchorX(value);
   }

   /**
    * Returns null when no element is attached. The layout getters below behave the same way, while
    * their setters cast and call the element directly.
    */
   public Anchor.Horizontal getAnchorX()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getAnchorX() : null;
   }

   public void setAnchorY(Anchor.Vertical value)
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      bitmap.setAnchorY(value);
   }

   public Anchor.Vertical getAnchorY()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getAnchorY() : null;
   }

   /**
    * The hidden flag passes straight through to the element, null included.
    */
   public void setHidden(Boolean value)
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      bitmap.setHidden(value);
   }

   public Boolean getHidden()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getHidden() : null;
   }

   /**
    * The image layer is passed to the element without validation or notification.
    */
   public void setImageLayer(ImageLayer value)
   {
      ((BitmapImageSyntax)getElement()).setImageLayer(value);
   }

   public ImageLayer getImageLayer()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getImageLayer() : null;
   }

   /**
    * Break settings before and after the image are kept separately on the element.
    */
   public void setBreakBefore(BreakType value)
   {
      ((BitmapImageSyntax)getElement()).setBreakBefore(value);
   }

   public BreakType getBreakBefore()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getBreakBefore() : null;
   }

   public void setBreakAfter(BreakType value)
   {
      ((BitmapImageSyntax)getElement()).setBreakAfter(value);
   }

   public BreakType getBreakAfter()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getBreakAfter() : null;
   }

   /**
    * The keep-with-next and keep-with-previous flags are independent Boolean values; null is
    * passed through as given.
    */
   public void setKeepWithNext(Boolean value)
   {
      ((BitmapImageSyntax)getElement()).setKeepWithNext(value);
   }

   public Boolean getKeepWithNext()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getKeepWithNext() : null;
   }

   public void setKeepWithPrevious(Boolean value)
   {
      ((BitmapImageSyntax)getElement()).setKeepWithPrevious(value);
   }

   public Boolean getKeepWithPrevious()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getKeepWithPrevious() : null;
   }

   /**
    * The minimum space is a UnitValue stored as given on the element.
    */
   public UnitValue getMinSpace()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getMinSpace() : null;
   }

   public void setMinSpace(UnitValue value)
   {
      ((BitmapImageSyntax)getElement()).setMinSpace(value);
   }

   /**
    * The widow count is an Integer that may be null and is handed to the element unchanged.
    */
   public Integer getPrevWidows()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getPrevWidows() : null;
   }

   public void setPrevWidows(Integer value)
   {
      ((BitmapImageSyntax)getElement()).setPrevWidows(value);
   }

   /**
    * Space resolution before and after are held as separate SpaceResolution values.
    */
   public SpaceResolution getSpaceBeforeResolution()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getSpaceBeforeResolution() : null;
   }

   public void setSpaceBeforeResolution(SpaceResolution value)
   {
      ((BitmapImageSyntax)getElement()).setSpaceBeforeResolution(value);
   }

   public SpaceResolution getSpaceAfterResolution()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getSpaceAfterResolution() : null;
   }

   public void setSpaceAfterResolution(SpaceResolution value)
   {
      ((BitmapImageSyntax)getElement()).setSpaceAfterResolution(value);
   }

   /**
    * The wrap mode is read from the element, or null without one.
    */
   public ImageProperty.Wrap getWrap()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getWrap() : null;
   }

   public void setWrap(ImageProperty.Wrap value)
   {
      ((BitmapImageSyntax)getElement()).setWrap(value);
   }

   /**
    * The bottom value is a UnitValue stored as given on the element.
    */
   public UnitValue getBottom()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getBottom() : null;
   }

   public void setBottom(UnitValue value)
   {
      ((BitmapImageSyntax)getElement()).setBottom(value);
   }

   /**
    * The role, description and link are plain element properties with no side effects here.
    */
   public ElementRoleType getRole()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getRole() : null;
   }

   public void setRole(ElementRoleType value)
   {
      ((BitmapImageSyntax)getElement()).setRole(value);
   }

   public String getDescription()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getDescription() : null;
   }

   public void setDescription(String value)
   {
      ((BitmapImageSyntax)getElement()).setDescription(value);
   }

   /**
    * The link string goes to the element without checks.
    */
   public String getLink()
   {
      BitmapImageSyntax bitmap = (BitmapImageSyntax)getElement();
      return bitmap != null ? bitmap.getLink() : null;
   }

   public void setLink(String value)
   {
      ((BitmapImageSyntax)getElement()).setLink(value);
   }
}
