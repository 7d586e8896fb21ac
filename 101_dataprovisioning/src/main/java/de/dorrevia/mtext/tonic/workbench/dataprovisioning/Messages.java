package de.dorrevia.mtext.tonic.workbench.dataprovisioning;

import de.dorrevia.mtext.util.localization.Localizator;
import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class contains the constants to the resources defined in the messages.properties
 */
public class Messages extends PluginResources implements IPluginResources {

  private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.dataprovisioning.messages";

  private static final ResourceBundle RESOURCE_BUNDLE;

  static {
    // A loading failure is swallowed so class initialization never fails. RESOURCE_BUNDLE is then
    // left null.
    ResourceBundle bundle = null;
    try {
      bundle = ResourceBundle.getBundle(BUNDLE_NAME);
    } catch (Exception ignored) {
    }

    RESOURCE_BUNDLE = bundle;
  }

  /**
   * Checks, if the defined resource key is defined
   * 
   * @param key
   *          the resource key
   * @return true, if resource defined for key
   */
  public static boolean isDefined(String key) {
    boolean result;
    try {
      RESOURCE_BUNDLE.getString(key);
      result = true;
    } catch (MissingResourceException ignored) {
      result = false;
    }

    return result;
  }

  /**
   * Returns the translated resource defined for the key
   * 
   * @param key
   *          the resource key
   * @return the translated resource string

   */
  public static String getString(String key) {
    String result;
    try {
      result = RESOURCE_BUNDLE.getString(key);
      result = Localizator.stripTranslatePrefix(result);
    } catch (MissingResourceException ignored) {
      // A missing key yields the key itself, so callers get visible text instead of an exception.
      result = key;
    }
    return result;
  }

  /**
   * Returns the translated resource defined for the key. If the optional
   * parameter is set to true the ' and { } characters of the string will be escaped for the
   * MessageFormat processing.
   *
   * @param key
   *          the resource key
   * @param escapeForMessageFormat
   *          escapes the string for message format
   * @return the translated resource string escaped for MessageFormat processing
   */
  public static String getString(String key, boolean escapeForMessageFormat) {
    // Goes through getString, so the key fallback and prefix stripping happen before any escaping.
    String result = Messages.getString(key);
    if (escapeForMessageFormat) {
      result = Localizator.escapeForMessageFormat(result);
    }
    return result;
  }

  /**
   * Key dependend translation return the translated resource defined by key formatted with the
   * supplied arguments.
   *
   * @param key
   *          the resource key
   * @param parameters
   *          the format parameters
   * @return the key string formatted with given arguments
   */
  public static String format(String key, Object... parameters) {
    return MessageFormat.format(getString(key, true), parameters);
  }

  /**
   * @return the resource bundle of this plug-in
   */
  public static ResourceBundle getBundle() {
    return RESOURCE_BUNDLE;
  }

  /**
   * @return the plug-in id used for the resources
   */
  protected String _getPluginID() {
    return "de.dorrevia.tonic.workbench.dataprovisioning";
  }

  public ImageDescriptor getImageDescriptorForKey(String key) {
    return getImageDescriptor(getString(key));
  }

  /**
   * The base name is ignored; this plugin's bundle is always returned.
   */
  public ResourceBundle getResourceBundle(String _baseName) {
    return RESOURCE_BUNDLE;
  }

  @Override
  public ImageDescriptor getImageDescriptor(String imageFilePath) {
    // When the superclass finds no image, the path is resolved relative to the Messages class.
    ImageDescriptor result = super.getImageDescriptor(imageFilePath);
    if (result == null) {
      result = ImageDescriptor.createFromFile(Messages.class, imageFilePath);
    }
    return result;
  }
}
