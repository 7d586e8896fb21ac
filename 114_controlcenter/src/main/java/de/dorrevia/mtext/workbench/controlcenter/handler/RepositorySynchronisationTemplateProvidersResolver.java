package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;
import de.dorrevia.tools.util.extension.AbstractExtensionResolverWithSimpleKey;

import java.net.URL;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * <p>
 * 
 * A extension resolver for external repository synchronisation templates of mtext server instances.
 * 
 * The located templates will be used when creating a new repository synchronisation template for an
 * server instance.
 */
public class RepositorySynchronisationTemplateProvidersResolver extends
    AbstractExtensionResolverWithSimpleKey<URL>
{
  /**
   * Each contribution is keyed by its displayName attribute and resolves to the URL in its
   * templateResource attribute.
   */
  private static final String ATTRIBUTE_KEY = "displayName";

  public static final String EXTENSION_POINT_ID =
      "de.dorrevia.mtext.workbench.controlcenter.repositorySynchronisationTemplateProvider";

  private static final String ATTRIBUTE_VALUE = "templateResource";

  /* inheritDoc */
  @Override
  protected String getExtensionPointID()
  {
    return EXTENSION_POINT_ID;
  }

  /* inheritDoc */
  @Override
  protected URL createExtensionElement(IConfigurationElement aConfigurationElement)
  {
    // The URL is built from the templateResource attribute of the contributing configuration
    // element.
    return ExtensionPointUtils.getURLByElement(aConfigurationElement, ATTRIBUTE_VALUE);
  }

  /* inheritDoc */
  @Override
  protected String getAttributeKeyName()
  {
    return ATTRIBUTE_KEY;
  }
}
