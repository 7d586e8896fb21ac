/*
 * Turns objects shown in a metadata tree into labels and icons. It handles workspace resources,
 * storages, data model nodes, data providers and VirtualDataModelNode entries, matching the first
 * type that applies in a fixed order. Nodes, and providers that wrap a node, share getImageForNode
 * for their icon. That method picks folder, reference and computed variants. Icons come from one
 * image helper set up in the constructor. Unmatched objects fall back to toString and the
 * workbench's decorating label provider.
 */
package de.dorrevia.mtext.workbench.datamapping.views;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class MetadataLabelProvider extends LabelProvider
{	
	/**
	 * Fetched once in the constructor and shared by every icon lookup.
	 */
	private EditorPluginImageHelper mImageHelper;
	
	/**
	 * Constructor.
	 */
	public MetadataLabelProvider()
	{
		mImageHelper = EditorPluginImageHelper.getInstance("de.dorrevia.mtext.workbench.datamapping"); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */	
	@Override
	public String getText(Object obj)
	{
	    // Because this test comes before IStorage, workspace files follow the resource rules
	    // instead of the plain storage-name branch.
	    if(obj instanceof IResource)
	    {
	        String name = ((IResource)obj).getName();
	        
            // Matched without regard to case. The metadata file is then shown under the localized
            // label, with no extension stripping.
            if(name.equalsIgnoreCase(MetadataBuilder.METADATAFILENAME))
            {
                name = Messages.getString("DataModelLabelProvider.Metadata"); //$NON-NLS-1$
            }
            else
            {
                if(obj instanceof IFile)
                {
                    // Files drop everything from their last dot: "orders.xml" gives "orders" and
                    // "a.b.c" gives "a.b". When the only dot is at index 0 the name stays whole,
                    // as with ".project". Folders and projects keep their full names.
                    int idx = name.lastIndexOf('.');
                    
                    return(idx > 0 ? name.substring(0, idx) : name);
                }
            }
	        
	        return(name);
	    }
	    else if(obj instanceof IStorage)
	    {
	        return(((IStorage)obj).getName());
	    }
		else if(obj instanceof DataModelNode)
		{
			String hint = ((DataModelNode)obj).getDescription();
			String name = ((DataModelNode)obj).getName();
			
			// The description is appended only when it is non-empty: "Customer" with "main record"
			// becomes "Customer - main record".
			if(hint != null && hint.length() > 0)
				return(name + " - " + hint); //$NON-NLS-1$
			else
				return(name);
		}
		else if(obj instanceof DataProvider)
		{
			DataProvider p = (DataProvider)obj;
			// The label has the shape name, then " - description" for providers that wrap a node,
			// then "=value" when the value is non-empty. For example "total - sum=42".
			StringBuffer result = new StringBuffer(p.getName());
			
			if(p instanceof DataModelNodeInstance)
			{
				String hint = ((DataModelNodeInstance)p).getNode().getDescription();

				if(hint != null && hint.length() > 0)
				{
					result.append(" - "); //$NON-NLS-1$
					result.append(hint);
				}
			}
			
			String value = p.getValue();
			
			if(value != null && value.length() > 0)
			{
				result.append("="); //$NON-NLS-1$
				result.append(value);
			}
			
			return(result.toString());
		}
		else if(obj instanceof VirtualDataModelNode)
		{
			return(((VirtualDataModelNode)obj).getTitle());
		}
		else
			return(obj.toString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Image getImage(Object obj)
	{
	    // VirtualDataModelNode is checked first and always gets the open folder icon.
	    if(obj instanceof VirtualDataModelNode)
	    {
            return(mImageHelper.getImage("icons/folder_open.gif")); //$NON-NLS-1$
	    }
	    else
		if(obj instanceof DataModelNode)
		{
			return(getImageForNode((DataModelNode)obj));
		}
		else if(obj instanceof DataProvider)
		{
			DataProvider p = (DataProvider)obj;

			if(p instanceof DataModelNodeInstance)
			{
				return(getImageForNode(((DataModelNodeInstance)p).getNode()));
			}
			else
			{
				// A provider without a node is shown as a folder when its iterator has a first
				// element, and as a leaf otherwise.
				if(p.iterator().hasNext())
				{
					return(mImageHelper.getImage("icons/folder_open.gif")); //$NON-NLS-1$
				}
				else
				{
					return(mImageHelper.getImage("icons/public.gif")); //$NON-NLS-1$
				}
			}
		}
		else
		{
			return(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getImage(obj));
		}
	}

	/**
	 * Returns the image for the data model node.
	 * 
	 * @param node the node
	 * @return the image
	 */
	private Image getImageForNode(DataModelNode node)
	{
		// Captured outside the try so the catch block can still pick the computed or plain
		// variant.
		boolean computed = node.isComputed();
		
		try
		{
			// A RuntimeException from getChildLength or isReference sends the node to the catch
			// below, which shows the reference folder icon.
			if(node.getChildLength() > 0)
			{
				if(node.isReference())
				{
					return(computed ? mImageHelper.getImage("icons/folder_open_ref_computed.gif") : mImageHelper.getImage("icons/folder_open_ref.png")); //$NON-NLS-1$
				}
				else
				{
					return(computed ? mImageHelper.getImage("icons/folder_open_computed.gif") : mImageHelper.getImage("icons/folder_open.gif")); //$NON-NLS-1$
				}
			}
		}
		catch(RuntimeException e)
		{
			return(computed ? mImageHelper.getImage("icons/folder_open_ref_computed.gif") : mImageHelper.getImage("icons/folder_open_ref.png")); //$NON-NLS-1$
		}
		
		// The leaf icon, in its computed or plain variant, is used for nodes with no children.
		return(computed ? mImageHelper.getImage("icons/public_computed.gif") : mImageHelper.getImage("icons/public.gif")); //$NON-NLS-1$
	}
}
