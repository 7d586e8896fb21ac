/*
 * Activator for the search tree UI plugin. It keeps the running instance in a static field between
 * start and stop, and it loads a shared context on first demand. It logs errors to the JFace log,
 * caches image descriptors in the plugin's image registry, and gathers resource types contributed
 * through an extension point. getDefault returns null before start and after stop, so callers must
 * run while the bundle is active.
 */
package de.dorrevia.mtext.workbench.searchtree;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class SearchTreePlugin extends AbstractUIPlugin
{
  public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.searchtree";

  private static SearchTreePlugin plugin;

  private final Localizator mLocalizator = Localizator.getInstance(PluginResource.class.getName());
  private Context mContext;

  public SearchTreePlugin()
  {
    try
    {
      // Sets Swing's look and feel to the system one. Any exception is caught and ignored, so
      // construction does not fail because of it.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
    }

  }

  public Context getContext()
  {
    // The context is fetched on the first call. If loading throws ContextException, the error is
    // logged and null is returned, and the next call tries again because the field is still null.
    if (mContext == null)
    {
      try
      {
        mContext = SerieMContext.getInstance();
      }
      catch (ContextException e)
      {
        logError(getClass(), "Unable to load context serie_m.ini", e);
      }
    }
    return mContext;
  }

  @Override
  public void start(BundleContext context) throws Exception
  {
    super.start(context);
    // The instance is published only after super.start returns, so getDefault never hands out a
    // plugin whose start failed.
    plugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception
  {
    // The field is cleared before super.stop, so getDefault no longer returns a plugin that is
    // stopping.
    plugin = null;
    super.stop(context);
  }

  public static SearchTreePlugin getDefault()
  {
    return plugin;
  }

  public Localizator getLocalizator()
  {
    return mLocalizator;
  }

  public static void logError(String className, String message, Throwable ex)
  {
    // The message is prefixed with the given name and ": ". For example, ("Foo", "failed") is
    // logged as "Foo: failed".
    Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, className + ": " + message, ex));
  }

  /**
   * Class.toString() prefixes "class ", giving for example "class de.dorrevia.x.Foo: message".
   */
  public static void logError(Class className, String message, Throwable ex)
  {
    Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, className + ": " + message, ex));
  }

  /**
   * Immutable pair of an original and an updated key. Both values are stored as given, null
   * included.
   */
  public static class RemappedKey
  {
    private final String mOriginal;
    private final String mUpdated;

    public RemappedKey(String original, String updated)
    {
      super();
      mOriginal = original;
      mUpdated = updated;
    }

    public String getOriginal()
    {
      return mOriginal;
    }

    public String getUpdated()
    {
      return mUpdated;
    }

  }

  public ImageDescriptor getImageDescriptor(String path)
  {
    // The descriptor's toString serves as the registry key. It is registered only when that key is
    // still free, so a second call with the same path keeps the first entry. A null descriptor
    // from Messages throws NullPointerException at toString.
    ImageDescriptor result = Messages.getImageDescriptor(path);
    ImageRegistry imageRegistry = getImageRegistry();
    String imageKey = result.toString();
    if (imageRegistry.getDescriptor(imageKey) == null)
    {
      imageRegistry.put(imageKey, result);
    }
    return result;
  }

  public static Image getImage(String resource)
  {
    // Images come from the shared helper keyed by this plugin's ID, not from this plugin's own
    // image registry.
    EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance(PLUGIN_ID);
    Image result = editorPluginImageHelper.getImage(resource);
    return result;
  }

  /**
   * The model flag selects what each provider contributes: true asks for its model resource type,
   * false for its template resource type. Null results are left out of the list.
   */
  public static List<WorkbenchResourceType> getWorkbenchResourceTypes(boolean model)
  {
    List result = new ArrayList();
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint point =
      registry.getExtensionPoint("de.dorrevia.mtext.workbench.searchtree.searchtreeresourcetype");
    IExtension[] extensions = point.getExtensions();
    for (int i=0; i<extensions.length; i++)
    {
      IConfigurationElement[] elements = extensions[i].getConfigurationElements();
      for (int j=0; j<elements.length; j++)
      {
        try
        {
          // The resourceType attribute of each configuration element names the provider class to
          // instantiate.
          IResourceTypeProvider contributor =
            (IResourceTypeProvider)elements[j].createExecutableExtension("resourceType");
          WorkbenchResourceType res = model ? contributor.getModelResourceType()
            : contributor.getTemplateResourceType();
          if (res != null)
          {
            result.add(res);
          }
        }
        catch (CoreException e)
        {
          // A provider that cannot be created is logged with its contributor's name and skipped,
          // so the remaining contributions are still collected.
          String contributorName = elements[j].getContributor().getName();
          CommonPlugin.logError(SearchTreePlugin.class,
            "Failed to create search tree contributor for " + contributorName, e);
        }
      }
    }
    return result;
  }

}
