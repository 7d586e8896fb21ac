package de.dorrevia.mtext.workbench.product;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.Policy;
import org.osgi.framework.BundleContext;

/**
 * EN: The activator class controls the plug-in life cycle
 * <p>
 * DE: Aktivator-Klasse steuert den Plugin-Lebenszyklus
 */
public class Product extends Plugin {

  // The plug-in ID
  public static final String    PLUGIN_ID = "de.dorrevia.mtext.workbench.product";

  /**
   * EN: Name of the environment argument that points to the VCS checkout configuration.
   */
  public static final String    ENVIROMENT_ARGUMENT_CHECKOUT_CONF = "dorrevia.env.checkout.conf";

  // The shared instance
  private static Product plugin;

  /**
   * The constructor
   */
  public Product() {
    // nothing
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set only after super.start succeeds and cleared before super.stop, so getDefault returns
    // null outside that window.
    plugin = this;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  /**
   * EN: Returns the shared instance
   * 
   * EN:
   * @return
   *         the shared instance
   */
  public static Product getDefault() {
    // Null before start and after stop; callers must check for it.
    return plugin;
  }

  /**
   * EN: Logs the specific message and throwable of this plug-in.
   * 
   * EN:
   * @param className
   *      source
   * @param message
   *      message
   * @param ex
   *      error
   */
  public static void logError(Class className, String message,
          Throwable ex) {
    // The class's toString is used as the prefix, e.g. "class a.B: text".
    Policy.getLog().log(new Status(Status.ERROR, Product.PLUGIN_ID, className + ": " + message, ex));
  }

}
