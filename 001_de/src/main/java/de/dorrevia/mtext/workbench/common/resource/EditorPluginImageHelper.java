package de.dorrevia.mtext.workbench.common.resource;

import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * There is one instance per plug-in ID. It caches descriptors by filename and images by resolved
 * URL, and its images come from ResourceHelper on the default device.
 */
public class EditorPluginImageHelper
{
  /**
   * Private constructor ensuring singleton pattern
   */
  private EditorPluginImageHelper(String plugin_id)
  {
    mPluginID = plugin_id;
  }

  // map of instances of this class used by the plug-ins, keyed by plug-in ID
  private static final Map<String, EditorPluginImageHelper> instanceMap = new HashMap<String, EditorPluginImageHelper>();

  // bundle id string
  private final String mPluginID;

  // registry of image descriptors created
  private final HashMap<String, ImageDescriptor> mImageDescRegistry = new HashMap<String, ImageDescriptor>();

  // ImageRegistry holding images created
  private final ImageRegistry mImageRegistry = new ImageRegistry();

  /**
   * Returns the singleton instance for specified plug-in ID, create if not
   * already existent
   * 
   * @param pluginID
   *          plug-in ID
   */
  public static synchronized EditorPluginImageHelper getInstance(
      String pluginID)
  {
    // Synchronized, so concurrent callers with the same ID get the same instance. Entries are
    // never removed from the map.
    EditorPluginImageHelper instance = instanceMap.get(pluginID);
    if (instance == null) {
      instance = new EditorPluginImageHelper(pluginID);
      instanceMap.put(pluginID, instance);
    }
    return instance;
  }

  /**
   * Convenience method. Returns the singleton instance for specified plug-in ID,
   * create if not already existent
   * 
   * @param plugin
   *          plug-in
   */
  public static synchronized EditorPluginImageHelper getInstance(
      AbstractUIPlugin plugin)
  {
    // The key is the bundle symbolic name, so this overload shares an instance with the String
    // overload when the ID equals that name.
    return getInstance(plugin.getBundle().getSymbolicName());
  }

  /**
   * Create and register new image
   * 
   * @param filename
   *          filename to descriptor
   * @param registryID
   *          registry key
   * @return image
   */
  private Image createImage(String filename, String registryID)
  {
    // A descriptor that cannot be found becomes the missing-image descriptor, so null is returned
    // here only if that lookup itself gives null.
    ImageDescriptor desc = getImageDescriptor(filename);
    if (desc == null) {
      return null;
    }
    // The image is taken from the shared default-device resource manager, which falls back to a
    // default image when loading fails.
    Image image = ResourceHelper.getImage(desc);
    if (image == null) {
      return null;
    }
    // The image is cached under the URL key. Later calls with the same resource skip creation.
    getImageRegistry().put(registryID, image);
    return image;
  }

  /**
   * Create and register new image descriptor
   * 
   * @param filename
   *          filename of image descriptor source image
   */
  private ImageDescriptor createImageDescriptor(String filename)
  {
    // A missing descriptor is not cached. Every later request for that filename repeats the bundle
    // lookup.
    ImageDescriptor imageDescriptor = getImageDescriptor(mPluginID, filename);
    if (imageDescriptor != null) {
      getImageDescriptorRegistry().put(filename, imageDescriptor);
    }
    else {
      // get "missing image" descriptor
      imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
    }
    return imageDescriptor;
  }

  /**
   * Returns a new resource image descriptor
   * 
   * @param pluginId
   *          plug-in id
   * @param filename
   *          filename
   */
  private static ImageDescriptor getImageDescriptor(String pluginId,
      String filename)
  {
    return AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, filename);
  }

  /**
   * Returns an Image instance for the specified location
   * 
   * @param resource
   *          relative resource reference, e.g. 'icons/obj16/image.gif'
   */
  public Image getImage(String resource)
  {
    if (resource == null) {
      return null;
    }
    // Images are keyed by the resolved resource URL string, while descriptors are keyed by the
    // relative filename as given.
    String imageRegistryKey = getImageRegistryKey(resource);
    Image image = getImageRegistry().get(imageRegistryKey);
    if (image == null) {
      // Created only on a cache miss. If creation yields null, nothing is cached and the next call
      // tries again.
      image = createImage(resource, imageRegistryKey);
    }
    return image;
  }

  /**
   * Returns an ImageDescriptor for the specified filename
   * 
   * @param resource
   *          relative resource reference, e.g. 'icons/obj16/image.gif'
   */
  public ImageDescriptor getImageDescriptor(String resource)
  {
    ImageDescriptor imageDescriptor = getImageDescriptorRegistry().get(
        resource);
    if (imageDescriptor == null) {
      imageDescriptor = createImageDescriptor(resource);
    }
    return imageDescriptor;
  }

  /**
   * Returns the image descriptor registry
   */
  private HashMap<String, ImageDescriptor> getImageDescriptorRegistry()
  {
    return mImageDescRegistry;
  }

  /**
   * Returns the image registry
   */
  private ImageRegistry getImageRegistry()
  {
    return mImageRegistry;
  }

  /**
   * Get image registry key
   * 
   * @param pluginResource
   *          plug-in resource string, e.g. 'icons/image.gif'
   */
  private String getImageRegistryKey(String pluginResource)
  {
    URL url = EclipseUtils.getResource(mPluginID, pluginResource);
    return url.toString();
  }
}
