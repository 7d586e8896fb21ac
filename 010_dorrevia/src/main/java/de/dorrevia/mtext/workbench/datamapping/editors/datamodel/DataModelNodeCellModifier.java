package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import org.eclipse.jface.viewers.ICellModifier;

/**
 * A cell modifier whose editing can be switched on or off as a whole.
 */
public interface DataModelNodeCellModifier extends ICellModifier {
	
	/**
	 * Sets whether the data model node may be edited.
	 * @param value
	 */
	public void setModifiable(boolean value); 

}
