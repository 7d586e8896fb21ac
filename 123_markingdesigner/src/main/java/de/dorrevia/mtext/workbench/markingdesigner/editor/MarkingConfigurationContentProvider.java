/*
 * Supplies the children and parents for the marking designer's tree view. The tree goes from a
 * configuration handler to its configuration, then to the handler's extension owners, then to each
 * owner's configuration wrappers. Below those wrappers come markings, marking formats,
 * modifications or an overrides owner. getChildren and getParent mirror each other so the viewer
 * can walk the tree in both directions. Both rely on the handler passed to the constructor for the
 * configuration level.
 */
package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.AbstractTreeContentProvider;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionPackOverridesOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionPackReferenceWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.util.ArrayList;
import java.util.List;

public class MarkingConfigurationContentProvider extends AbstractTreeContentProvider {
	/**
	 * Handler given at construction. It supplies the extension owners below the configuration node
	 * and is returned as the configuration's parent. If it is null, the configuration node gets no
	 * children.
	 */
	MomsConfigurationHandler mMomsConfigurationHandler;
	
    public MarkingConfigurationContentProvider(MomsConfigurationHandler momsConfigurationHandler) {
    	mMomsConfigurationHandler = momsConfigurationHandler;
    }

    @Override
	public Object[] getChildren(Object parentElement) {
        // The checks run in order and the first matching type wins. An element that matches none,
        // such as a marking format or a modification, returns null and is shown as a leaf.
        if (parentElement instanceof MomsConfigurationHandler)
        {
        	/* Root object
        	 * => add configuration node
        	 */
        	
        	return new Object[] {((MomsConfigurationHandler)parentElement).getConfiguration() };
        }
        else if (parentElement instanceof Configuration && mMomsConfigurationHandler != null)
        {
        	/* Configuration node
        	 * =>
        	 * --> add stacks, extension packs, common configs owner
        	 */
        	 return mMomsConfigurationHandler.getExtensionOwners().toArray();
        }
        else if (parentElement instanceof AbstractExtensionOwner)
        {
        		// Copies the owner's wrapper map values into a list so they can be returned as an
        		// array. Their order is the map's value iteration order, and an empty map gives an
        		// empty array.
        		List<AbstractConfigurationWrapper> list = new ArrayList<>();
                for (AbstractConfigurationWrapper conf : ((AbstractExtensionOwner)parentElement).getConfigurationWrappers().values())
                {
                	list.add(conf);
                }
                return list.toArray();
        }
        else if (parentElement instanceof MarkingConfigurationWrapper) 
        {
            /* Marking configuration node
             * => add markings as childs
             */
            return ((MarkingConfigurationWrapper)parentElement).getMarkingWrappers().toArray();
        }
        else if (parentElement instanceof ModificationConfigurationWrapper) 
        {
            /* Document modifier configuration node
             * => add modifications as childs
             */
               return ((ModificationConfigurationWrapper)parentElement).getModificationWrappers().toArray();
        }
        else if (parentElement instanceof ExtensionPackReferenceWrapper) 
        {
            /* Extension pack reference wrapper
             * => extension pack overrides wrapper as child
             */
        	ExtensionPackOverridesOwner    owner = ((ExtensionPackReferenceWrapper)parentElement).getExtPackOverridesOwner();
        	// The overrides owner is shown as the only child only when it has stack extensions;
        	// otherwise null makes the reference a leaf.
        	return owner.hasStackExtensions() ? new Object[] {owner} : null;
        }
        else if (parentElement instanceof ExtensionPackReferenceWrapper) 
        {
            /* Unreachable: repeats the check above
             */
        	ExtensionPackOverridesOwner    owner = ((ExtensionPackReferenceWrapper)parentElement).getExtPackOverridesOwner();
        	return owner.hasStackExtensions() ? new Object[] {owner} : null;
        }
            
        else if (parentElement instanceof MarkingWrapper) 
        {
            /* Marking node
             * => add marking formats as a child
             */
               return ((MarkingWrapper)parentElement).getMarkingFormatWrappers().toArray();
        }
         
        return null;
	}

	@Override
	public Object getParent(Object element) 
	{ 
		// Each branch returns the node under which getChildren lists this element, so expanding
		// and revealing nodes stay consistent.
		if (element instanceof Configuration)
		{
			// The configuration's parent is the stored handler, not whatever object was used as
			// the tree input.
			return mMomsConfigurationHandler;
		}		
		else if (element instanceof ExtensionOwner && mMomsConfigurationHandler != null)
		{
			// Extension owners sit directly under the handler's configuration, matching the
			// Configuration branch of getChildren.
			return mMomsConfigurationHandler.getConfiguration();
		}
		else if (element instanceof AbstractConfigurationWrapper)
		{
			// A configuration wrapper reports the owner that holds it, the inverse of the
			// AbstractExtensionOwner branch in getChildren.
			return ((AbstractConfigurationWrapper)element).getOwner();
		}
		else if (element instanceof MarkingWrapper)
        {
        	/* Marking node
        	 * => marking configuration is parent
        	 */
        	return ((MarkingWrapper)element).getParent();     		
        }
        else if (element instanceof ModificationWrapper)
        {
        	/* Modification node
        	 * => modification configuration is parent
        	 */
        	return ((ModificationWrapper)element).getParent();     		
        }
        else if (element instanceof MarkingFormatWrapper) 
        {
            /* Marking format node
             * => marking node is parent
             */
            return ((MarkingFormatWrapper)element).getParent();     		
        }
		else if (element instanceof ExtensionPackOverridesOwner)
        {
        	/* Overrides node
				 * => extension pack reference is parent
				 */
				return ((ExtensionPackOverridesOwner)element).getExtensionPackReferenceWrapper();     		
			}
        
		// Unknown elements and the handler itself have no parent.
		return null;
	} 
	
}
