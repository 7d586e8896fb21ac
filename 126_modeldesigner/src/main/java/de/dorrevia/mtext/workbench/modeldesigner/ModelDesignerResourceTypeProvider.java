/*
 * Tells the search tree which workbench resource types the model designer handles: models map to
 * the model type, and no template type is offered.
 */
package de.dorrevia.mtext.workbench.modeldesigner;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.searchtree.IResourceTypeProvider;

/** 
 * Resource-Type-Provider-Implementierung fuer den Model-Designer. 
 */
public class ModelDesignerResourceTypeProvider implements IResourceTypeProvider {

    /** 
     * @see de.dorrevia.mtext.workbench.searchtree.IResourceTypeProvider#getModelResourceType()
     */
    public WorkbenchResourceType getModelResourceType() 
    {
        return WorkbenchResourceType.MODEL;
    }
    
    /** 
     * @see de.dorrevia.mtext.workbench.searchtree.IResourceTypeProvider#getTemplateResourceType()
     */
    public WorkbenchResourceType getTemplateResourceType() 
    {
        // Returning null means this provider declares no template resource type.
        return null;
    }

}
