package de.dorrevia.mtext.workbench.common.resource;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.DeviceResourceManager;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Helper class to create images, fonts and colors via resource managers held
 * per device. Resources acquired for a widget are released when the widget is
 * disposed.
 */
public final class ResourceHelper
{
  private ResourceHelper()
  {
    // Private constructor
  }

  /**
   * Serves the null device and the device of JFace's global registry. Resources created here are
   * released only by explicit destroy calls.
   */
  private static final ResourceManager mDefaultResourceManager;
  /** Map of resource managers by device */
  private static final Map<Device, ResourceManager> mResourceManagers;

  static
  {
    // JFaceResources.getResources() binds to the current display, so this class must first be
    // loaded on the UI thread.
    mDefaultResourceManager = new LocalResourceManager(
        JFaceResources.getResources());
    mResourceManagers = new HashMap<>();
  }

  /**
   * Create a resource manager with given control as owner. This simplifies the
   * destruction of resources: The resource manager will be automatically
   * destroyed when the control is disposed.
   * 
   * @param owner
   *          owner control
   * @return resource manager
   */
  public static ResourceManager createResourceManager(final Control owner)
  {
    // The LocalResourceManager releases everything it created when the owner control is disposed.
    ResourceManager resources = JFaceResources.getResources(owner.getDisplay());
    return new LocalResourceManager(resources, owner);
  }

  /**
   * Returns an image for the given descriptor on the default device. A default
   * image is returned if the descriptor cannot be loaded.
   * 
   * @param imageDescriptor
   *          image descriptor
   * @return image
   */
  static Image getImage(final ImageDescriptor imageDescriptor)
  {
    // A null device selects the default resource manager.
    return getImage((Device) null, imageDescriptor);
  }

  /**
   * Returns image instance created on a specific device.
   * 
   * @param device
   *          device, or null for the default device
   * @param imageDescriptor
   *          image descriptor
   * @return image
   */
  private static Image getImage(final Device device,
      final ImageDescriptor imageDescriptor)
  {
    // createImageWithDefault yields a default image instead of null when the descriptor fails to
    // load. The assertion guards against receiving a disposed shared image.
    Image image = getResourceManager(device).createImageWithDefault(
        imageDescriptor);
    Assert.isTrue(!image.isDisposed());
    return image;
  }

  /**
   * Returns an instance of image. The image belongs to the specified control.
   * 
   * @param control
   *          widget control
   * @param imageDescriptor
   *          image descriptor
   * @return image
   * @see #getImage(ImageDescriptor)
   */
  private static Image getImage(final Widget control,
      final ImageDescriptor imageDescriptor)
  {
    // Resource managers count references. This dispose listener releases exactly the one reference
    // taken by the call above.
    final Device device = control.getDisplay();
    final Image image = getImage(device, imageDescriptor);
    // the image is shared by the resource manager, so release it there
    control.addDisposeListener(e -> getResourceManager(device).destroyImage(
        imageDescriptor));
    return image;
  }

  /**
   * Returns a resource manager for the given device.
   * 
   * @param device
   *          instance of device
   */
  private synchronized static ResourceManager getResourceManager(
      final Device device)
  {
    // Synchronized because the map of managers is shared by all callers.
    if (device == null
        || device.equals(mDefaultResourceManager.getDevice()))
    {
      return mDefaultResourceManager;
    }
    // Each device gets one manager, created lazily on first use and reused afterwards.
    ResourceManager o = mResourceManagers.get(device);
    if (o == null) {
      if (device instanceof Display) {
        final Display display = (Display) device;
        final LocalResourceManager localResourceManager = new LocalResourceManager(
            JFaceResources.getResources(display));
        mResourceManagers.put(device, localResourceManager);
        // When the display is disposed, its manager releases all its resources and the entry is
        // removed, so a disposed display's manager is not handed out again.
        display.disposeExec(() -> {
          localResourceManager.dispose();
          mResourceManagers.remove(display);
        });
        o = localResourceManager;
      }
      else {
        // Other devices, such as printers, get a DeviceResourceManager that is never removed from
        // the map.
        o = new DeviceResourceManager(device);
        mResourceManagers.put(device, o);
      }
    }
    return o;
  }

  /**
   * Returns a color for the given RGB value on the default device.
   * 
   * @param rgb
   *          RGB value
   * @return color
   */
  public static Color getColor(final RGB rgb)
  {
    // A color obtained without a widget is never released automatically; the caller must pass it
    // to destroyColor.
    return getColor((Device) null, rgb);
  }

  /**
   * Returns an instance of a color on the device specified by the given
   * widget. The color is released when the widget is disposed.
   * 
   * @param control
   *          widget control
   * @param rgb
   *          RGB value
   * @return color
   */
  public static Color getColor(final Widget control, final RGB rgb)
  {
    final Color color = getColor(control.getDisplay(), rgb);
    // Each call takes one reference and releases it on widget dispose. Calling twice for the same
    // widget takes two references, and both are released.
    control.addDisposeListener(e -> destroyColor(color));
    return color;
  }

  /**
   * Returns the color specified by three integer values.
   * 
   * @param r
   *          Red
   * @param g
   *          Green
   * @param b
   *          Blue
   * @return color
   */
  public static Color getColor(final int r, final int g, final int b)
  {
    // The SWT RGB constructor requires each component to be in 0..255. For example, (255, 128, 0)
    // is accepted, while 256 throws IllegalArgumentException.
    return getColor(new RGB(r, g, b));
  }

  /**
   * Returns the instance of a color on the device specified by the given
   * widget, reusing the same instance if there is already previously allocated
   * color for a given RGB.
   * 
   * @param control
   *          widget control
   * @param r
   *          Red
   * @param g
   *          Green
   * @param b
   *          Blue
   * @return color
   */
  public static Color getColor(final Widget control, final int r, final int g,
      final int b)
  {
    return getColor(control, new RGB(r, g, b));
  }

  /**
   * Returns the instance of a color on the default device.
   * 
   * @param colorDesc
   *          color descriptor
   * @return color
   */
  public static Color getColor(final ColorDescriptor colorDesc)
  {
    return getColor(/* device= */null, colorDesc);
  }

  /**
   * Destroys the instance of the specified <code>Color</code>.
   * 
   * @param color
   *          instance of color to be destroyed
   */
  public static void destroyColor(final Color color)
  {
    if (color == null) {
      return;
    }
    final Device device = color.getDevice();
    final ResourceManager resourceManager = getResourceManager(device);
    // The color is released by its RGB on the manager of the color's own device, which drops one
    // reference taken by a matching getColor on that device.
    resourceManager.destroyColor(color.getRGB());
  }

  /**
   * Returns a font for the given descriptor on the default device.
   * 
   * @param fontDesc
   *          font descriptor
   * @return font
   */
  public static Font getFont(final FontDescriptor fontDesc)
  {
    // A font obtained without a widget is never released automatically; the caller must pass it to
    // destroyFont.
    final Font font = getFont((Device) null, fontDesc);
    return font;
  }

  /**
   * Returns font that will be automatically disposed when the owning control
   * gets disposed.
   * 
   * @param control
   *          widget control
   * @param fontDesc
   *          font descriptor
   * @return font
   * @see #getFont(FontDescriptor)
   */
  public static Font getFont(final Widget control,
      final FontDescriptor fontDesc)
  {
    final Device device = control.getDisplay();
    final Font font = getFont(device, fontDesc);
    // As with colors, each call takes one reference, and that reference is released when the
    // widget is disposed.
    control.addDisposeListener(e -> getResourceManager(device).destroyFont(
        fontDesc));
    return font;
  }

  /**
   * Returns an instance of font.
   * 
   * @param fontData
   *          font data
   * @return font
   */
  public static Font getFont(final FontData fontData)
  {
    FontDescriptor descriptor = FontDescriptor.createFrom(fontData);
    return getFont(descriptor);
  }

  /**
   * Returns font that will be automatically disposed when the owning control
   * gets disposed.
   * 
   * @param control
   *          widget control
   * @param fontData
   *          font data
   * @return font
   */
  public static Font getFont(final Widget control, final FontData fontData)
  {
    // A single FontData is wrapped in an array so that the array overload's descriptor and
    // widget-bound release are reused.
    return getFont(control, new FontData[]
        { fontData });
  }

  /**
   * Returns font that will be automatically disposed when the owning control
   * gets disposed.
   * 
   * @param control
   *          widget control
   * @param fontData
   *          font data
   * @return font
   */
  public static Font getFont(final Widget control, final FontData[] fontData)
  {
    FontDescriptor descriptor = FontDescriptor.createFrom(fontData);
    return getFont(control, descriptor);
  }

  /**
   * Returns an instance of font.
   * 
   * @param fontData
   *          font data
   * @return font
   */
  public static Font getFont(final FontData[] fontData)
  {
    FontDescriptor descriptor = FontDescriptor.createFrom(fontData);
    return getFont(descriptor);
  }

  /**
   * Returns an instance of font.
   * 
   * @param name
   *          name of the font form
   * @param height
   *          font height
   * @param style
   *          font style
   * @return font
   */
  public static Font getFont(String name, int height, int style)
  {
    FontDescriptor descriptor = FontDescriptor.createFrom(name, height, style);
    return getFont(descriptor);
  }

  /**
   * Returns font that will be automatically disposed when the owning control
   * gets disposed.
   * 
   * @param control
   *          widget control
   * @param name
   *          name of the font form
   * @param height
   *          font height
   * @param style
   *          font style
   * @return font
   */
  public static Font getFont(final Widget control, String name, int height,
      int style)
  {
    final FontDescriptor fontDescriptor = FontDescriptor.createFrom(name,
        height, style);
    return getFont(control, fontDescriptor);
  }

  /**
   * Destroys the instance of the specified <code>Font</code>.
   * 
   * @param font
   *          instance of font to be destroyed
   */
  public static void destroyFont(final Font font)
  {
    if (font == null) {
      return;
    }
    // The release rebuilds a descriptor from the font's data. It reaches the cached font only if
    // that descriptor equals the one used to create it.
    final FontDescriptor fontDescriptor = FontDescriptor.createFrom(font
        .getFontData());
    final Device device = font.getDevice();
    final ResourceManager resourceManager = getResourceManager(device);
    resourceManager.destroyFont(fontDescriptor);
  }

  /**
   * Returns an image for the given URL on the default device.
   * 
   * @param url
   *          an absolute URL to the image; may in addition point to a jar
   *          archive or an archive file
   * @return image
   */
  public static Image getImage(final URL url)
  {
    ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
    return getImage(descriptor);
  }

  /**
   * Returns an image on the default device for the image file relative to the
   * given class.
   * 
   * @param location
   *          identifies source bundle/jar
   * @param imagePath
   *          identifies image resource file
   * @return image
   */
  public static Image getImage(final Class<?> location, final String imagePath)
  {
    // The path is resolved relative to the given class, in the same way as Class.getResource.
    ImageDescriptor descriptor = ImageDescriptor.createFromFile(location,
        imagePath);
    return getImage(descriptor);
  }

  /**
   * Returns an image. The image belongs to the specified control.
   * 
   * @param control
   *          control for which an image will be created
   * @param url
   *          an absolute URL to the image; may in addition point to a jar
   *          archive or an archive file
   * @return image
   */
  public static Image getImage(final Widget control, final URL url)
  {
    ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
    return getImage(control, descriptor);
  }

  /**
   * Returns an image. The image belongs to the specified control.
   * 
   * @param control
   *          control for which an image will be created
   * @param location
   *          identifies source bundle/jar
   * @param path
   *          identifies image resource file
   */
  public static Image getImage(final Widget control, final Class<?> location,
      final String path)
  {
    ImageDescriptor descriptor = ImageDescriptor.createFromFile(location,
        path);
    return getImage(control, descriptor);
  }

  /**
   * Returns an instance of selected color on specific device.
   * 
   * @param device
   *          device of the color, or null for the default device
   * @param rgb
   *          RGB
   * @return color
   */
  public static Color getColor(final Device device, final RGB rgb)
  {
    // Every call adds a reference in the device's manager, and destroyColor must later drop it.
    // The assertion rejects a disposed cached color.
    Color color = getResourceManager(device).createColor(rgb);
    Assert.isTrue(!color.isDisposed());
    return color;
  }

  /**
   * Returns an instance of selected color on specific device.
   * 
   * @param device
   *          device of the color, or null for the default device
   * @param r
   *          red component
   * @param g
   *          green component
   * @param b
   *          blue component
   * @return color
   */
  public static Color getColor(final Device device, final int r, final int g,
      final int b)
  {
    return getColor(device, new RGB(r, g, b));
  }

  /**
   * Return an SWT specific color instance for the given M/Text color.
   * 
   * @param device
   *          device of the color, or null for the default device
   * @param mtextColor
   *          M/Text color
   * @return color
   */
  public static Color getColor(final Device device,
      final de.dorrevia.mtext.editor.device.Color mtextColor)
  {
    // Each M/Text component must be in 0..255, or the RGB constructor throws.
    return getColor(device, new RGB(mtextColor.r(), mtextColor.g(), mtextColor
        .b()));
  }

  /**
   * Return an SWT specific color instance for the given color descriptor.
   * 
   * @param device
   *          device of the color, or null for the default device
   * @param colorDesc
   *          color descriptor
   * @return color
   */
  public static Color getColor(final Device device,
      final ColorDescriptor colorDesc)
  {
    Color color = getResourceManager(device).createColor(colorDesc);
    Assert.isTrue(!color.isDisposed());
    return color;
  }

  /**
   * Return an SWT specific font instance for the given font descriptor.
   * 
   * @param device
   *          device of the font, or null for the default device
   * @param fontDesc
   *          font descriptor
   * @return font
   */
  public static Font getFont(final Device device,
      final FontDescriptor fontDesc)
  {
    Font font = getResourceManager(device).createFont(fontDesc);
    // The assertion rejects a disposed cached font before it reaches the caller.
    Assert.isTrue(!font.isDisposed());
    return font;
  }

  /**
   * Return an SWT specific font instance for the given font data.
   * 
   * @param device
   *          device of the font, or null for the default device
   * @param fontData
   *          font data object
   * @return font
   */
  public static Font getFont(final Device device, final FontData fontData)
  {
    FontDescriptor fontDescriptor = FontDescriptor.createFrom(fontData);
    return getFont(device, fontDescriptor);
  }

  /**
   * Return an SWT specific font instance for the given font data.
   * 
   * @param device
   *          device of the font, or null for the default device
   * @param fontData
   *          font data object
   * @return font
   */
  public static Font getFont(final Device device, final FontData[] fontData)
  {
    FontDescriptor fontDescriptor = FontDescriptor.createFrom(fontData);
    return getFont(device, fontDescriptor);
  }

  /**
   * Return an SWT specific font instance for the given font name, height and
   * style.
   * 
   * @param device
   *          device of the font, or null for the default device
   * @param name
   *          name of the font form
   * @param height
   *          font height
   * @param style
   *          font style
   * @return font
   */
  public static Font getFont(final Device device, final String name,
      final int height, final int style)
  {
    FontDescriptor fontDescriptor = FontDescriptor.createFrom(name, height,
        style);
    return getFont(device, fontDescriptor);
  }

  /**
   * Returns an SWT specific image instance for a given URL.
   * 
   * @param device
   *          device of the image, or null for the default device
   * @param url
   *          URL of the image resource file
   * @return image
   */
  public static Image getImage(final Device device, final URL url)
  {
    ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
    return getImage(device, descriptor);
  }

  /**
   * Returns an SWT specific image instance for a file relative to a class.
   * 
   * @param device
   *          device of the image, or null for the default device
   * @param location
   *          identifies source bundle/jar
   * @param path
   *          identifies image resource file
   * @return image
   */
  public static Image getImage(final Device device,
      final Class<?> location, final String path)
  {
    ImageDescriptor descriptor = ImageDescriptor.createFromFile(location,
        path);
    return getImage(device, descriptor);
  }
}
