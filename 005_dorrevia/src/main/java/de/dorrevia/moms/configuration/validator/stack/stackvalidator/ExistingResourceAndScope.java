package de.dorrevia.moms.configuration.validator.stack.stackvalidator;

import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.model.stack.ExistingResource;

/**
 * Mutable pair with public fields. The constructor stores both arguments exactly as given and
 * never checks them for null.
 */
public class ExistingResourceAndScope
{
  /** Resource specified in the MOMS configuration */
  public ExistingResource existingResource;
  /** Scope of the resource at runtime */
  public ResourceScope resourceScope;

  public ExistingResourceAndScope(ExistingResource existingResource, ResourceScope resourceScope)
  {
    this.existingResource = existingResource;
    this.resourceScope = resourceScope;
  }
}
