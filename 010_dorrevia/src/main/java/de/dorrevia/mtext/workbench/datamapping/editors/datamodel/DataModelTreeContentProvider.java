/*
 * Serves as both content and label provider for the data model tree. Every element is reduced to a
 * DataModelNode, whether it is a node holder or a node itself. The viewer input is a
 * DataModelInput whose holder becomes the single root. Reference nodes always report children.
 * Icons are chosen from reference validity, child count, the computed flag and errors. Labels add
 * a star for multiple nodes and the referenced file in brackets. Invalid references show their
 * message as a tooltip.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeRef;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class DataModelTreeContentProvider extends ColumnLabelProvider implements
		ITreeContentProvider, ILabelProvider, IFontProvider {

	@Override
	public Object[] getChildren(Object parentElement) {
		DataModelNode parentNode = unwrapNode(parentElement);
		Object[] result = parentNode.childrenToArray();
		return result; 
	}

	/**
	 * Returns null for any other type; the methods below use the result without a null check, so
	 * their elements must be one of these two types.
	 */
	protected DataModelNode unwrapNode(Object element) {
		if (element instanceof IDataModelNodeHolder) {
			return ((IDataModelNodeHolder)element).getNode();
		} else if (element instanceof DataModelNode) {			
			return (DataModelNode)element;
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		DataModelNode elementNode = unwrapNode(element);
		DataModelNode parent = elementNode.getParentNode();
		return parent;
	}

	@Override
	public boolean hasChildren(Object element) {
		DataModelNode elementNode = unwrapNode(element);
		// References report children without the count being checked; only other nodes need at
		// least one child.
		if (elementNode.isReference()) {
			return true;
		} else {
			int childLength = elementNode.getChildLength();
			if (childLength > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be a DataModelInput; the root passed on is its holder, not the unwrapped
		// node, which is why the other methods unwrap.
		return new Object[]{((DataModelInput)inputElement).getDataModel()};
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Image getImage(Object element) {
		if (element == null) {
			return null;
		}
		DataModelNode node = unwrapNode(element);
		boolean reference = node.isReference();
		// A valid, computed reference with errors gets folder_open_computed_error.gif, while an
		// invalid reference gets folder_open_ref_invalid.png whatever its other flags.
		if (reference) {
			if (node.isReferenceValid()) {
				if (node.isComputed()) {
					if (node.hasErrors()) {
						return DataMappingPlugin
								.getImage("icons/folder_open_computed_error.gif");
					}
					return DataMappingPlugin
							.getImage("icons/folder_open_ref_computed.gif");
				}
				return DataMappingPlugin
						.getImage("icons/folder_open_ref.png");
			}
			return DataMappingPlugin
					.getImage("icons/folder_open_ref_invalid.png");
		} else {
			// Non-reference nodes with children get folder icons and childless ones get public
			// icons, each with computed and computed-with-error variants.
			int length = node.getChildLength();
			if (length > 0) {
				if (node.isComputed()) {
					if (node.hasErrors()) {
						return DataMappingPlugin
								.getImage("icons/folder_open_computed_error.gif");
					}
					return DataMappingPlugin
							.getImage("icons/folder_open_computed.gif");
				}
				return DataMappingPlugin.getImage("icons/folder_open.gif");
			} else {
				if (node.isComputed()) {
					if (node.hasErrors()) {
						return DataMappingPlugin
								.getImage("icons/public_computed_error.gif");
					}
					return DataMappingPlugin
							.getImage("icons/public_computed.gif");
				}
				return DataMappingPlugin.getImage("icons/public.gif");
			}
		}
	}

	@Override
	public String getText(Object element) {
		DataModelNode elementItem = unwrapNode(element);
		
		String name = elementItem.getName();		
		// System metadata nodes get no star; a multiple node "item" that references file f is
		// shown as "item* [f]".
		if (elementItem.isMultiple()) {
			if (!(elementItem instanceof MetadataNode)
					|| !((MetadataNode) elementItem).isSystemNode()) {
				name = name + "*";
			}
		}
		if (elementItem.isReference()) {
			String refFile = elementItem.getRefFile();
			name = name + " [" + refFile + "]";
		}
		return name;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		
	}

	@Override
	public Font getFont(Object element) {
		return null;
	}
	
    public String getToolTipText(Object element) {    	
    	String result = null;    	 
    	// Only an invalid DataModelNodeRef with a non-empty message gets a custom tooltip; every
    	// other case falls back to the superclass.
    	if(element instanceof DataModelNodeRef && ((DataModelNodeRef) element).isReferenceValid() == false) {
    		DataModelNodeRef nodeRef = (DataModelNodeRef)element;
    		boolean referenceValid = nodeRef.isReferenceValid();
    		String refInvalidMessage = nodeRef.getRefInvalidMessage();
    		if(referenceValid == false && StringUtilities.isEmpty(refInvalidMessage) == false) {
    			result = refInvalidMessage;
    		}    		
    	}
    	if(result == null) {
    		result = super.getToolTipText(element);
    	}
        return result;
    }
}
