package de.dorrevia.mtext.workbench.searchtree;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

/**
 * IResourceTypeProvider
 *
 * Provides information about the resource types and names in the workbench
 */
public interface IResourceTypeProvider
{
   /**
    * Returns the resource type and name for model resources that is used by the provider
    * @return Model resource type
    */
   WorkbenchResourceType getModelResourceType();

   /**
    * Returns the resource type and name for template resources that is used by the provider
    * @return Template resource type
    */
   WorkbenchResourceType getTemplateResourceType();
}
